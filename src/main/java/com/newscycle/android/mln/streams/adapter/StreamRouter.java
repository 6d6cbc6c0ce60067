package com.newscycle.android.mln.streams.adapter;

/** Routes what users do in stream cells to the screen hosting the stream. */
public interface StreamRouter {

    /** Told when the user accepts what a cell offers (e.g. a tutorial). */
    interface Acceptor {
        /**
         * Gets the item of the cell whose offer the user accepted.
         */
        void accept(StreamData data);
    }
}

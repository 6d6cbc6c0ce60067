package com.newscycle.android.mln.streams.adapter.preparable;

/** A presenter whose item is shown only once it is prepared. */
public interface Preparable {

    /**
     * The listener is told when the item can be shown; StreamAdapter inserts it only then.
     */
    void prepare(PrepListener listener);

    /**
     * StreamAdapter calls this only for items not yet shown.
     */
    void cancelPrepare();

    interface PrepListener {
        /** The item is ready and can be shown. */
        void onPrepComplete();

        /** Preparation goes on in the background; the stream does not wait for it. */
        void onPrepBackgrounded();
    }
}

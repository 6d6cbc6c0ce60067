package com.newscycle.android.mln.streams.adapter;

/** An adapter over a list of stream data. */
public interface StreamDataListAdapter {

    /** Removes the item shown at this position and returns it. */
    StreamData removeData(int position);
}

package com.newscycle.android.mln.streams.adapter;

/**
 * An item of a stream. The adapter it was added to is remembered so the item can take itself out.
 */
public abstract class StreamData {

    /** Data holding resources that must be freed when its stream's view is destroyed. */
    public interface Destroyable {
        void destroy();
    }

    /**
     * Set by StreamAdapter when the item is accepted, cleared on release; null while in no
     * adapter.
     */
    StreamAdapter adapter;

    /** Removes this item from its adapter; does nothing once it is removed. */
    public void removeSelf() {
        if (adapter != null) {
            adapter.remove(this);
        }
    }
}

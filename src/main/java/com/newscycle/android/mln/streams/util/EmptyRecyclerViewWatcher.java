package com.newscycle.android.mln.streams.util;

import androidx.recyclerview.widget.RecyclerView;

/** Shows a container's empty state whenever the watched adapter has no items. */
public class EmptyRecyclerViewWatcher extends RecyclerView.AdapterDataObserver {

    private final EmptiableListContainer container;
    private RecyclerView.Adapter<?> adapter;

    public EmptyRecyclerViewWatcher(EmptiableListContainer container) {
        this.container = container;
    }

    /** Watches this adapter instead of the previous one; null counts as empty. */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        // Unregistered so the old adapter's changes no longer reach the container.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this);
        }
        // Applies the state at once, as registering reports nothing about current contents.
        onChanged();
    }

    @Override public void onChanged() {
        container.onEmpty(adapter == null || adapter.getItemCount() == 0);
    }

    /**
     * Inserts and removes can change emptiness; item changes and moves cannot, so those are not
     * overridden.
     */
    @Override public void onItemRangeInserted(int positionStart, int itemCount) {
        onChanged();
    }

    @Override public void onItemRangeRemoved(int positionStart, int itemCount) {
        onChanged();
    }
}

/*
 * Items live in two lists: all holds every accepted item in insertion order, and visible holds the
 * ones shown, in the same relative order, so adapter positions index visible. addData picks an
 * extension and either shows the item at once or starts its preparation, whose completion calls
 * show through the item acting as listener. A view type is the extension's index in the list,
 * which lets onCreateViewHolder reach that extension's factory. Each item remembers the holder its
 * presenter is attached to, and binding, recycling and removal detach presenters through that
 * link.
 */
package com.newscycle.android.mln.streams.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.newscycle.android.mln.streams.adapter.preparable.Preparable;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Shows stream data through extensions. Each item gets the first extension registered for its
 * exact class whose presenter factory accepts it; the extension's presenter is attached to a view
 * holder of the extension's factory, which must implement the presenter's view type. A Preparable
 * presenter's item is shown once its preparation completes; a stream at its top when an item
 * shows above the others stays at its top.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class StreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StreamDataListAdapter {

    /** The presenter contract: one presenter per item, attached to a view while it is bound. */
    public interface Presenter<V> {
        void attachView(V view);

        void detach();

        /**
         * onBindViewHolder casts the holder to this type before attachView, so a holder factory
         * whose holders do not implement it fails with ClassCastException.
         */
        Class<V> getViewType();
    }

    // addData calls canCreate first and calls createPresenter only when it returns true.
    public interface PresenterFactory<D extends StreamData, V, P extends Presenter<V>> {
        P createPresenter(D data);

        boolean canCreate(D data);
    }

    /** Creates view holders implementing V. */
    public interface ViewHolderFactory<V> {
        RecyclerView.ViewHolder createViewHolder(ViewGroup parent);
    }

    // The extension's index in the adapter's list doubles as the RecyclerView view type of its
    // items.
    public static class Extension<D extends StreamData, V, P extends Presenter<V>> {
        private final Class<D> dataClass;
        private final PresenterFactory<? super D, V, P> presenterFactory;
        private final ViewHolderFactory<? extends V> viewHolderFactory;

        public Extension(Class<D> dataClass, PresenterFactory<? super D, V, P> presenterFactory,
                         ViewHolderFactory<? extends V> viewHolderFactory) {
            this.dataClass = dataClass;
            this.presenterFactory = presenterFactory;
            this.viewHolderFactory = viewHolderFactory;
        }
    }

    // holder is the holder the presenter is attached to, or null while detached; shown turns true
    // once, in show.
    private class Item implements Preparable.PrepListener {
        final StreamData data;
        final int viewType;
        final Presenter presenter;
        boolean shown;
        RecyclerView.ViewHolder holder;

        Item(StreamData data, int viewType, Presenter presenter) {
            this.data = data;
            this.viewType = viewType;
            this.presenter = presenter;
        }

        @Override public void onPrepComplete() {
            // A completion after the item was removed, or after setData replaced everything, is
            // ignored because the item is no longer in all; the shown check keeps a second
            // completion from inserting it twice.
            if (!shown && all.contains(this)) {
                show(this);
            }
        }

        /**
         * Nothing is done here, so the item stays hidden until onPrepComplete.
         */
        @Override public void onPrepBackgrounded() {
        }
    }

    private final List<Extension> extensions;
    // Every accepted item, including those still preparing; its order decides where each item
    // lands in visible.
    private final List<Item> all = new ArrayList<>();
    private final List<Item> visible = new ArrayList<>();
    @Nullable
    private RecyclerView view;

    public StreamAdapter(List<Extension> extensions) {
        this.extensions = extensions;
    }

    /** Replaces every item. */
    public void setData(List<? extends StreamData> data) {
        // Releasing before clearing cancels pending preparations and detaches presenters of the
        // old items; notifyDataSetChanged runs before the new items are added, so the inserts made
        // by show apply to an empty list.
        for (Item item : all) {
            release(item);
        }
        all.clear();
        visible.clear();
        notifyDataSetChanged();
        for (StreamData d : data) {
            addData(d);
        }
    }

    /** Appends an item; an item no extension accepts is left out. */
    public void addData(StreamData data) {
        addData(all.size(), data);
    }

    /** Inserts an item before the index-th one (or last); an item no extension accepts is left out. */
    public void addData(int index, StreamData data) {
        // The first extension in list order that matches wins; the class must match exactly, so a
        // subclass of dataClass is not accepted.
        for (int i = 0; i < extensions.size(); i++) {
            Extension ext = extensions.get(i);
            if (ext.dataClass == data.getClass() && ext.presenterFactory.canCreate(data)) {
                Item item = new Item(data, i, ext.presenterFactory.createPresenter(data));
                // Lets StreamData.removeSelf find this adapter later; release sets it back to
                // null.
                data.adapter = this;
                // The index counts entries of all, hidden ones included, not visible positions; it
                // is clamped, so index 10 with 3 items appends at 3.
                all.add(Math.min(index, all.size()), item);
                // The item is already in all here, so a preparation that completes inside prepare
                // still passes the all.contains check in onPrepComplete.
                if (item.presenter instanceof Preparable) {
                    ((Preparable) item.presenter).prepare(item);
                } else {
                    show(item);
                }
                return;
            }
        }
        // The data is not added and its adapter field is left untouched.
        Timber.w("No stream extension for %s", data);
    }

    // The position is a visible position, so hidden items cannot be reached here.
    public StreamData getData(int position) {
        return visible.get(position).data;
    }

    @Override public StreamData removeData(int position) {
        StreamData data = getData(position);
        remove(data);
        return data;
    }

    void remove(StreamData data) {
        // Matches by identity and removes only the first match; returning right after the removal
        // keeps the loop from going on over the changed list.
        for (Item item : all) {
            if (item.data == data) {
                all.remove(item);
                int position = visible.indexOf(item);
                // An item still preparing is not in visible, so its removal sends no notification.
                if (position >= 0) {
                    visible.remove(position);
                    notifyItemRemoved(position);
                }
                release(item);
                return;
            }
        }
    }

    private void show(Item item) {
        // The new position is the count of shown items before this one in all; with all = [A
        // shown, B hidden, C shown], showing B gives position 1, between A and C.
        int position = 0;
        for (Item i : all) {
            if (i == item) break;
            if (i.shown) position++;
        }
        item.shown = true;
        visible.add(position, item);
        notifyItemInserted(position);
        // canScrollVertically(-1) false means the list is at its top, so it is scrolled to take in
        // the item just inserted above the others.
        if (position == 0 && view != null && !view.canScrollVertically(-1)) {
            view.scrollToPosition(0);
        }
    }

    private void release(Item item) {
        item.data.adapter = null;
        // Only an unshown Preparable item can have a preparation still running.
        if (!item.shown && item.presenter instanceof Preparable) {
            ((Preparable) item.presenter).cancelPrepare();
        }
        detach(item);
    }

    private void detach(Item item) {
        // The null check makes detach safe to repeat, so each attachView is matched by at most one
        // presenter.detach.
        if (item.holder != null) {
            item.holder = null;
            item.presenter.detach();
        }
    }

    // Scans all because the holder may still be linked to an item other than the one now bound at
    // its position.
    private void unbind(RecyclerView.ViewHolder holder) {
        for (Item item : all) {
            if (item.holder == holder) {
                detach(item);
            }
        }
    }

    @Override public int getItemCount() {
        return visible.size();
    }

    @Override public int getItemViewType(int position) {
        return visible.get(position).viewType;
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the extension index set in addData.
        return extensions.get(viewType).viewHolderFactory.createViewHolder(parent);
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Item item = visible.get(position);
        // First unlinks whichever item held this holder, then this item's earlier holder, so one
        // holder and one item stay paired before attaching.
        unbind(holder);
        detach(item);
        item.holder = holder;
        item.presenter.attachView(item.presenter.getViewType().cast(holder));
    }

    @Override public void onAttachedToRecyclerView(@NonNull RecyclerView view) {
        // Kept only so show can check the scroll position; null while detached from a
        // RecyclerView.
        this.view = view;
    }

    @Override public void onDetachedFromRecyclerView(@NonNull RecyclerView view) {
        this.view = null;
    }

    // Detaches the presenter of the item that held this holder so it does not keep driving a
    // reused view.
    @Override public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        unbind(holder);
    }
}

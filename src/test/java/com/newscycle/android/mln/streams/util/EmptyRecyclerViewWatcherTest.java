/*
 * Checks that EmptyRecyclerViewWatcher hides a container's content view while the watched adapter
 * is null or empty and shows it once that adapter has items. Switching adapters stops it reacting
 * to the previous one, so changes to a replaced adapter leave the content as it is.
 */
package com.newscycle.android.mln.streams.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.newscycle.android.mln.streams.adapter.StreamAdapter;
import com.newscycle.android.mln.streams.adapter.StreamData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EmptyRecyclerViewWatcherTest {

    static class Item extends StreamData {}

    static class Presenter implements StreamAdapter.Presenter<Object> {
        @Override public void attachView(Object view) {}
        @Override public void detach() {}
        @Override public Class<Object> getViewType() {
            return Object.class;
        }
    }

    /**
     * Builds an adapter with a single extension that accepts every Item. Its holder factory
     * returns null because these tests only add and remove data and never create views.
     */
    static StreamAdapter adapter() {
        StreamAdapter.PresenterFactory<Item, Object, Presenter> factory = new StreamAdapter.PresenterFactory<Item, Object, Presenter>() {
            @Override public Presenter createPresenter(Item data) {
                return new Presenter();
            }

            @Override public boolean canCreate(Item data) {
                return true;
            }
        };
        return new StreamAdapter(Collections.<StreamAdapter.Extension>singletonList(
                new StreamAdapter.Extension<>(Item.class, factory, parent -> null)));
    }

    @Test
    public void showsTheEmptyStateWhileTheWatchedAdapterHasNoItems() {
        Context context = RuntimeEnvironment.getApplication();
        EmptiableListContainer container = new EmptiableListContainer(context, null);
        View content = new View(context);
        container.setContentView(content);
        EmptyRecyclerViewWatcher watcher = new EmptyRecyclerViewWatcher(container);
        StreamAdapter first = adapter();

        // A null adapter counts as empty, so the content starts hidden.
        watcher.setAdapter(null);
        assertEquals(View.GONE, content.getVisibility());
        watcher.setAdapter(first);
        first.addData(new Item());
        assertEquals(View.VISIBLE, content.getVisibility());
        first.removeData(0);
        assertEquals(View.GONE, content.getVisibility());

        // From here the new, empty adapter decides visibility, so adding to the old one must not
        // show the content.
        watcher.setAdapter(adapter());
        first.addData(new Item());
        assertEquals(View.GONE, content.getVisibility());
    }
}

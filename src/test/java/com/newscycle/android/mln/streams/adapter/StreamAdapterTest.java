/*
 * Exercises how StreamAdapter turns a data list into presenters and view types. Each item goes to
 * the first extension registered for its exact class whose factory accepts it, that extension's
 * index becomes the view type, and items no extension takes are left out. Binding attaches a
 * presenter to a holder, while rebinding, recycling or removal detaches it. An item whose
 * presenter is also Preparable stays out of the count until preparation completes, and removing it
 * first cancels the preparation.
 */
package com.newscycle.android.mln.streams.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.newscycle.android.mln.streams.adapter.preparable.Preparable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamAdapterTest {

    /**
     * Marker view type for the presenters; Holder implements it, so the adapter can pass the
     * holder itself to attachView, as the assertSame checks show.
     */
    interface Cell {}

    static class Holder extends RecyclerView.ViewHolder implements Cell {
        Holder() {
            super(new View(RuntimeEnvironment.getApplication()));
        }
    }

    static class Item extends StreamData {
        final boolean flag;

        Item(boolean flag) {
            this.flag = flag;
        }
    }

    /**
     * Always flagged true, so by flag alone the first Item extension would accept it; the
     * preparing test shows it goes to the SubItem extension, which follows from matching on exact
     * class.
     */
    static class SubItem extends Item {
        SubItem() {
            super(true);
        }
    }

    /**
     * Records the attached view and counts detaches. When preparable, it keeps the listener so a
     * test can finish preparation later; otherwise it reports completion at once.
     */
    static class Presenter implements StreamAdapter.Presenter<Cell>, Preparable {
        final boolean flag;
        final boolean preparable;
        Cell view;
        int detaches;
        PrepListener listener;
        boolean cancelled;

        Presenter(boolean flag, boolean preparable) {
            this.flag = flag;
            this.preparable = preparable;
        }

        @Override public void attachView(Cell view) {
            this.view = view;
        }

        @Override public void detach() {
            view = null;
            detaches++;
        }

        @Override public Class<Cell> getViewType() {
            return Cell.class;
        }

        @Override public void prepare(PrepListener listener) {
            if (preparable) {
                this.listener = listener;
                // Going to the background leaves the item pending until the test calls
                // onPrepComplete on the kept listener.
                listener.onPrepBackgrounded();
            } else {
                listener.onPrepComplete();
            }
        }

        @Override public void cancelPrepare() {
            cancelled = true;
        }
    }

    /**
     * Accepts only items whose flag equals its own and keeps every presenter it creates, so tests
     * can reach them in creation order.
     */
    static class Factory implements StreamAdapter.PresenterFactory<Item, Cell, Presenter> {
        final boolean flag;
        final boolean preparable;
        final List<Presenter> created = new ArrayList<>();

        Factory(boolean flag, boolean preparable) {
            this.flag = flag;
            this.preparable = preparable;
        }

        @Override public Presenter createPresenter(Item data) {
            Presenter p = new Presenter(flag, preparable);
            created.add(p);
            return p;
        }

        @Override public boolean canCreate(Item data) {
            return data.flag == flag;
        }
    }

    private final Factory trueFactory = new Factory(true, false);
    private final Factory falseFactory = new Factory(false, false);
    private final Factory preparing = new Factory(true, true);
    private final StreamAdapter.ViewHolderFactory<Cell> holders = parent -> new Holder();
    /**
     * Order matters: the true and false Item extensions come first and second, giving view types 0
     * and 1, and the SubItem one is third.
     */
    private final StreamAdapter adapter = new StreamAdapter(Arrays.<StreamAdapter.Extension>asList(
            new StreamAdapter.Extension<>(Item.class, trueFactory, holders),
            new StreamAdapter.Extension<>(Item.class, falseFactory, holders),
            new StreamAdapter.Extension<>(SubItem.class, preparing, holders)));

    @Test
    public void picksTheFirstExtensionOfTheExactClassWhoseFactoryAccepts() {
        // Item(false) is refused by the true factory and lands on the false one (type 1),
        // Item(true) takes the first (type 0), and the bare StreamData matches no class, so two
        // items remain.
        adapter.setData(Arrays.asList(new Item(false), new Item(true), new StreamData() {}));

        assertEquals(2, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(0, adapter.getItemViewType(1));
        assertEquals(1, falseFactory.created.size());
        assertEquals(1, trueFactory.created.size());
    }

    @Test
    public void bindingAttachesAndRebindingOrRecyclingDetaches() {
        Item firstItem = new Item(true);
        adapter.setData(Arrays.asList(firstItem, new Item(false)));
        Presenter first = trueFactory.created.get(0);
        Presenter second = falseFactory.created.get(0);
        // View type 0 yields a Holder; the same holder is then bound to both positions to watch
        // the presenters swap on it.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);

        adapter.onBindViewHolder(holder, 0);
        assertSame(holder, first.view);
        // Binding a holder that already carries the first presenter detaches that presenter before
        // the second attaches.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(1, first.detaches);
        assertSame(holder, second.view);
        adapter.onViewRecycled(holder);
        assertEquals(1, second.detaches);

        // Rebinding position 0 reattaches the first presenter, so removing its item must detach it
        // again, bringing its count to 2.
        adapter.onBindViewHolder(holder, 0);
        assertSame(firstItem, adapter.removeData(0));
        assertEquals(2, first.detaches);
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void preparingItemShowsOnCompletionInItsPlaceAndRemovalCancelsIt() {
        SubItem late = new SubItem();
        Item later = new Item(true);
        adapter.setData(Arrays.asList(late, later));
        Presenter prep = preparing.created.get(0);
        // The SubItem's preparation is still in the background, so only the later item counts;
        // once it completes, the SubItem shows at index 0, ahead of the item listed after it.
        assertEquals(1, adapter.getItemCount());

        prep.listener.onPrepComplete();
        assertEquals(2, adapter.getItemCount());
        assertSame(late, adapter.getData(0));

        SubItem removed = new SubItem();
        adapter.setData(Arrays.asList(removed));
        Presenter pending = preparing.created.get(1);
        // Removing twice is tolerated, and a completion arriving after removal adds nothing back;
        // the pending preparation is cancelled instead.
        removed.removeSelf();
        removed.removeSelf();
        pending.listener.onPrepComplete();
        assertEquals(0, adapter.getItemCount());
        assertTrue(pending.cancelled);
    }
}

/*
 * Checks how a subcategory page reports and recovers from failed loads, and how its cells are laid
 * out from each article's media. Pages are opened through the router by deep link. They are
 * refreshed by calling the refresh layout's own listener, with the host run long enough for the
 * reload to end. One test rewrites a feed file under the local stub backend between pulls and
 * deletes it afterwards. Another holds pages at CREATED so that their loads finish before any view
 * exists.
 */
package com.obdaro.android.mln.articles;

import static com.obdaro.android.mln.articles.ArticleStreamTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity;
import com.obdaro.android.mln.categoryviewer.MixedStreamFragment;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.mlndata.content.uri.MlnNavUri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A feed that fails or is missing shows its state and a pull recovers; cells follow the article's media. */
@RunWith(RobolectricTestRunner.class)
public class RefreshableSubcategoryBaseFragmentTest {

    private final AppHost host = new AppHost();

    /**
     * Starts the router for the URI and returns the view of the resumed pager fragment, the page
     * on screen; it throws an AssertionError if no page is resumed.
     */
    private View open(String uri) throws InterruptedException {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 1_000);
        for (Fragment f : category.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.pager && f.isResumed()) return f.getView();
        }
        throw new AssertionError("no page");
    }

    private void pull(View page) throws InterruptedException {
        SwipeRefreshLayout refresh = page.findViewById(R.id.refreshLayout);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        host.run(800);
        // Each pull must end with the spinner cleared, whether the reload worked or failed.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void failedFeedsShowTheirStateAndAPullRecovers() throws Exception {
        // news/wire.json is cut off: a parse error is an update error.
        View wire = open("mln://content/news/wire");
        String internet = "Unable to update. Check your internet connection.";
        assertTrue(withText(wire, internet).isShown());
        // Pulling the same broken file fails the same way, and the message stays.
        pull(wire);
        assertTrue(withText(wire, internet).isShown());

        // news/archive.json is not on the server (404): no content, until it is published.
        View archive = open("mln://content/news/archive");
        assertTrue(withText(archive, "No content available").isShown());
        // The path is relative to the working directory of the test run; the finally block deletes
        // the file so the 404 case holds again afterwards.
        File feed = new File("stubs/backend/data/2136/feeds/news/archive.json");
        String mill = "{\"id\": \"archive-1\", \"title\": \"Mill opened in 1902\", \"published\": \"2024-05-05T10:00:00Z\"}";
        try {
            publish(feed, "[" + mill + "]");
            pull(archive);
            assertTrue(withText(archive, "Mill opened in 1902").isShown());
            assertFalse(withText(archive, "No content available").isShown());
            // A pull adds what is newer; a pull that fails keeps the list.
            publish(feed, "[{\"id\": \"archive-2\", \"title\": \"Tannery closed\", \"published\": \"2024-05-06T10:00:00Z\"}, " + mill + "]");
            pull(archive);
            assertTrue(withText(archive, "Tannery closed").isShown());
            // Broken JSON fails the reload, yet both earlier items stay and no internet message is
            // shown.
            publish(feed, "[{");
            pull(archive);
            assertTrue(withText(archive, "Tannery closed").isShown());
            assertFalse(withText(archive, internet).isShown());
        } finally {
            feed.delete();
        }
    }

    /** An update that ends before the page has a view is shown when the view is created. */
    @Test
    public void anUpdateEndedBeforeTheViewIsShownWithIt() throws Exception {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("mln://content/news")).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
        FragmentManager fm = host.runUntil(ViewCategoryActivity.class, 300).getSupportFragmentManager();
        Fragment top = MixedStreamFragment.newInstance(new MlnNavUri("news", "top"));
        Fragment wire = MixedStreamFragment.newInstance(new MlnNavUri("news", "wire"));
        // Both pages are capped at CREATED, so they load without creating views; the run lets both
        // loads end first.
        fm.beginTransaction().add(android.R.id.content, top).setMaxLifecycle(top, Lifecycle.State.CREATED)
                .add(android.R.id.content, wire).setMaxLifecycle(wire, Lifecycle.State.CREATED).commitNow();
        host.run(1_000);
        // Raising both pages to RESUMED creates their views, which must show the results that
        // already came in: a list for one, an error for the other, and no spinner on either.
        fm.beginTransaction().setMaxLifecycle(top, Lifecycle.State.RESUMED).setMaxLifecycle(wire, Lifecycle.State.RESUMED).commitNow();
        host.run(300);
        assertTrue(withText(top.requireView(), "Legislature passes budget").isShown());
        assertTrue(withText(wire.requireView(), "Unable to update. Check your internet connection.").isShown());
        for (Fragment page : new Fragment[] {top, wire}) {
            assertFalse(page.requireView().<SwipeRefreshLayout>findViewById(R.id.refreshLayout).isRefreshing());
        }
    }

    /**
     * Overwrites the feed file with the JSON as UTF-8, creating the file when it is absent.
     */
    private static void publish(File feed, String json) throws IOException {
        Files.write(feed.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Climbs from the title text to the RecyclerView's direct child, the whole cell.
     */
    private static View cell(View page, String title) {
        View cell = withText(page, title);
        while (!(cell.getParent() instanceof RecyclerView)) cell = (View) cell.getParent();
        return cell;
    }

    /**
     * Returns the resource id the badge drawable was built from, or 0 when the badge has no
     * drawable, so it can be compared with android.R.drawable ids.
     */
    private static int badge(View cell) {
        ImageView badge = cell.findViewById(R.id.tease_badge);
        return badge.getDrawable() == null ? 0 : shadowOf(badge.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cellsFollowTheFirstMediaAndAGalleryTeaseOpensTheGallery() throws Exception {
        View top = open("mln://content/news/top");
        // The newest is large; its audio is badged.
        View audio = cell(top, "Legislature passes budget");
        // The large tease stacks its parts vertically; the smaller ones are horizontal rows.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) audio).getOrientation());
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, badge(audio));
        View picture = cell(top, "City council approves new park");
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) picture).getOrientation());
        assertEquals(0, badge(picture));
        // An article with a picture keeps its image container visible.
        assertEquals(View.VISIBLE, ((View) picture.findViewById(R.id.tease_image).getParent()).getVisibility());
        RecyclerView stream = (RecyclerView) picture.getParent(); // below the stream's ad
        // Scrolling to the last item binds the text-only cell, which sits below the ad.
        stream.scrollToPosition(stream.getAdapter().getItemCount() - 1);
        host.run(300);
        View text = cell(top, "Road work on Main Street");
        // With no media the image container is gone, not just empty.
        assertEquals(View.GONE, ((View) text.findViewById(R.id.tease_image).getParent()).getVisibility());

        View galleries = open("mln://content/news/galleries");
        View gallery = cell(galleries, "Spring parade");
        // A gallery article is badged, and a tap opens the gallery with the article's URI under
        // the subcategory path.
        assertEquals(android.R.drawable.ic_menu_gallery, badge(gallery));
        gallery.performClick();
        GalleryActivity opened = host.runUntil(GalleryActivity.class, 300);
        assertEquals("mln://content/news/galleries/gallery-1", opened.getIntent().getSerializableExtra("GalleryActivity.EXTRA_URI").toString());
    }
}

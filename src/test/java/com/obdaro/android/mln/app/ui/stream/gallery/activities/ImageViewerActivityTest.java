/*
 * Tests the full-screen image viewer under Robolectric: it opens the viewer from a slideshow cell,
 * pages it with a synthetic swipe, opens a gallery from another cell, and checks that links to a
 * missing gallery or subcategory close the viewer. list finds a shown RecyclerView in a view tree
 * and page reads which item the viewer shows, so both tests work from the view structure and not
 * from ids inside the viewer.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.uri.MlnUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    static RecyclerView list(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        // The loop condition also ends the search at leaf views; a nested RecyclerView that is not
        // shown is skipped, but the view passed in is returned even when it is hidden.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null && found.isShown()) return found;
        }
        return null;
    }

    static int page(Activity viewer) {
        // The first item fully on screen counts as the current page, and the call gives -1 while
        // no item is fully visible.
        return ((LinearLayoutManager) list(viewer.getWindow().getDecorView()).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** A slideshow's picture opens the viewer at it, a swipe shows the next; the gallery's title opens it alone. */
    @Test
    public void picturesOpenFullScreenAndSwipe() throws Exception {
        AppHost host = new AppHost();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("mln://content/weather/photos"))
                .setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 1_000);
        RecyclerView photos = list(category.findViewById(com.obdaro.android.mln.R.id.pager));
        // The photos category's list holds three cells.
        assertEquals(3, photos.getAdapter().getItemCount());
        // The second cell opens the viewer, and the first cell, clicked later, opens the gallery.
        photos.getChildAt(1).performClick();
        Activity viewer = host.runUntil(ImageViewerActivity.class, 1_000);
        assertEquals("Spring parade", viewer.getTitle().toString());
        assertEquals(0, page(viewer));

        View pages = list(viewer.getWindow().getDecorView());
        // Down at x=280, then five moves of 50 px each to x=30, then up at x=30 within 60 ms: a
        // fast 250 px leftward swipe that should land on the next page.
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
        for (int i = 1; i <= 5; i++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 280 - i * 50, 200, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 30, 200, 0));
        // Gives the list time to settle on the page after the swipe.
        host.run(500);
        assertEquals(1, page(viewer));

        viewer.onBackPressed();
        host.runUntil(ViewCategoryActivity.class, 200);
        photos.getChildAt(0).performClick();
        Activity gallery = host.runUntil(GalleryActivity.class, 1_000);
        // The gallery opened on its own holds two pictures.
        assertEquals(2, list(gallery.getWindow().getDecorView()).getAdapter().getItemCount());
    }

    /** A push or link to a gallery that is gone (or a subcategory that is) closes the viewer. */
    @Test
    public void missingGalleryClosesTheViewer() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        host.runUntil(HomeScreenActivity.class, 200);
        // The first link names a missing gallery in an existing subcategory, the second a missing
        // subcategory, and each must end on the home screen again.
        for (String uri : new String[] {"mln://content/weather/photos/gone", "mln://content/weather/gone/gallery-1"}) {
            // tryParseUri returns an Optional, and get relies on both strings parsing.
            host.start(MlnUriIntents.forImageViewer(RuntimeEnvironment.getApplication(), MlnUris.tryParseUri(uri).get()));
            assertTrue(host.runUntil(HomeScreenActivity.class, 500) != null);
        }
    }
}

package com.obdaro.android.mln.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.ads.networks.AdCellViewHolder;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.HomeScreenActivityTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On start the app-open placement falls through DFP (no fill) to the house ad server and shows
 * over the front page; a tap opens the ad's page, its Close button closes it; the front page's
 * stream holds the house ad cell; the banner's network rotates it after its delay, while the
 * screen is on top, with the content staying above it.
 */
@RunWith(RobolectricTestRunner.class)
public class FrontPageAdsTest {

    @Test
    public void houseAdsOnFrontPage() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 3_000);
        View root = home.getWindow().getDecorView();

        // The app-open overlay is recognised by its 0xCC000000 background, which is black at alpha
        // 204 of 255.
        ViewGroup overlay = find(root, ViewGroup.class, v -> v.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) v.getBackground()).getColor() == 0xCC000000);
        assertNotNull("app-open ad", overlay);
        // The first RecyclerView in the tree is taken as the front-page stream.
        RecyclerView stream = find(root, RecyclerView.class, v -> true);
        boolean adCell = false;
        // Only attached cells are checked, so the ad cell must be among those laid out.
        for (int i = 0; i < stream.getChildCount(); i++) {
            adCell |= stream.getChildViewHolder(stream.getChildAt(i)) instanceof AdCellViewHolder;
        }
        assertTrue("front-page ad cell", adCell);

        ((ImageView) overlay.getChildAt(0)).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://localhost/content/house_ads/2136/landing.html", page.getDataString());
        find(overlay, Button.class, b -> "Close".contentEquals(((Button) b).getText())).performClick();
        // Close detaches the overlay from the window.
        assertEquals(null, overlay.getParent());

        // At the stream's end, a rotation leaves the last cell where it was, above the new banner.
        stream.scrollToPosition(stream.getAdapter().getItemCount() - 1);
        host.run(300);
        // The bottom is in window coordinates, so a shift caused by the banner would show.
        int lastBottom = bottomOnScreen(stream.getChildAt(stream.getChildCount() - 1));
        View banner = HomeScreenActivityTest.banner(home);
        rotate(host);
        assertNotSame(banner, HomeScreenActivityTest.banner(home));
        assertNotNull(HomeScreenActivityTest.banner(home));
        assertEquals(lastBottom, bottomOnScreen(stream.getChildAt(stream.getChildCount() - 1)));
        // The content stays above the new banner and is never covered by it.
        assertTrue(lastBottom <= HomeScreenActivityTest.banner(home).getTop());

        // A reply that arrives after the user opened a tile starts no wait on the covered screen;
        // it rotates again once it is on top.
        banner = HomeScreenActivityTest.banner(home);
        // Thirty seconds pass so the rotation's request is out. The tile click then covers the
        // home screen before the reply arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        stream.getChildAt(stream.getChildCount() - 1).performClick();
        // The host does not follow startActivityForResult on its own, so the category is started
        // here.
        Activity category = host.start(shadowOf(home).getNextStartedActivityForResult().intent);
        host.run(2_000);
        // The late reply still replaces the banner.
        assertNotSame(banner, HomeScreenActivityTest.banner(home));
        banner = HomeScreenActivityTest.banner(home);
        rotate(host);
        // While covered, no new wait starts, so the banner stays the same.
        assertSame(banner, HomeScreenActivityTest.banner(home));
        category.finish();
        host.run(300);
        rotate(host);
        // Once the home screen is back on top, rotation resumes.
        assertNotSame(banner, HomeScreenActivityTest.banner(home));
    }

    private static void rotate(AppHost host) throws InterruptedException {
        // Thirty seconds of main-looper time cover the banner's delay, and one second of host run
        // lets the new ad arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.run(1_000);
    }

    private static int bottomOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1] + view.getHeight();
    }

    interface Test1 { boolean ok(View v); }

    /**
     * Depth-first search, parent before children: the first match is returned, or null if there is
     * none.
     */
    static <T extends View> T find(View view, Class<T> type, Test1 test) {
        if (type.isInstance(view) && test.ok(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }
}

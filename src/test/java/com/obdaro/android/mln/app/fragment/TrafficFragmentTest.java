package com.obdaro.android.mln.app.fragment;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrafficFragmentTest {

    /**
     * The text comes from the resumed traffic page's map, from the first child of its first child.
     * The result is null if no traffic page is resumed, and then the caller's contains throws.
     */
    static String mapNotice(ViewCategoryActivity category) {
        for (Fragment f : category.getSupportFragmentManager().getFragments()) {
            // The pager keeps neighbouring pages created, so only the resumed one is the page on
            // screen.
            if (f instanceof TrafficFragment && f.isResumed()) {
                ViewGroup map = f.getView().findViewById(R.id.mapview);
                return ((TextView) ((ViewGroup) map.getChildAt(0)).getChildAt(0)).getText().toString();
            }
        }
        return null;
    }

    /**
     * The traffic page holds the map; with no Play services here the map says so. Left and shown
     * again, it keeps and restores its map state.
     */
    @Test
    public void trafficPageHoldsTheMap() throws Exception {
        AppHost host = new AppHost();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("mln://content/weather/traffic"))
                .setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 1_000);
        assertTrue(mapNotice(category).contains("won't run without Google Play services"));

        // The host draws nothing, so a tab's smooth scroll never ends; a finished swipe lands as this jump does.
        ViewPager pager = category.findViewById(R.id.pager);
        // Jumping away to page 0 and back to 7 leaves and shows again the traffic page that the
        // link opened.
        pager.setCurrentItem(0, false);
        host.run(300);
        pager.setCurrentItem(7, false);
        host.run(300);
        assertTrue(mapNotice(category).contains("won't run without Google Play services"));
    }
}

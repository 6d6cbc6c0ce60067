/*
 * Drives the category viewer through deep links sent to RouterActivity. It checks which fragment
 * each subcategory tab shows, that an empty pager builds nothing, and that an unknown category or
 * subcategory falls back to home. link and shownPage are shared with the other viewer tests, and
 * pagesByTab uses shownPage to read the page behind every tab.
 */
package com.obdaro.android.mln.categoryviewer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each subcategory type opens its page in the category's pager; missing content closes the viewer. */
@RunWith(RobolectricTestRunner.class)
public class CategoryViewerTest {

    /**
     * Explicit VIEW intent for RouterActivity carrying the parsed URI, so a test enters the app
     * the way an outside deep link would.
     */
    public static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class);
    }

    /**
     * The first resumed fragment whose container is the pager counts as the visible page; null
     * when none qualifies.
     */
    public static Fragment shownPage(ViewCategoryActivity category) {
        for (Fragment f : category.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.pager && f.isResumed()) return f;
        }
        return null;
    }

    /**
     * Entry i of the result is the simple class name of the page shown after tab i is selected, or
     * null if none is resumed. The host runs between selecting and looking so the new page can
     * resume.
     */
    static List<String> pagesByTab(AppHost host, ViewCategoryActivity category) throws InterruptedException {
        TabLayout tabs = category.findViewById(R.id.navigation_tabs);
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            host.run(400);
            Fragment page = shownPage(category);
            pages.add(page == null ? null : page.getClass().getSimpleName());
        }
        return pages;
    }

    @Test
    public void everySubcategoryTypeOpensItsPage() throws Exception {
        AppHost host = new AppHost();
        host.start(link("mln://content/weather"));
        ViewCategoryActivity weather = host.runUntil(ViewCategoryActivity.class, 1_000);
        // The weather category has subcategories, so its tab strip is shown.
        assertEquals(View.VISIBLE, weather.findViewById(R.id.navigation_tabs).getVisibility());
        // Without Play services (none in Robolectric) the radar page is the placeholder.
        assertEquals(Arrays.asList("WeatherForecastFragment", "UnsupportedFragment", "VideoStreamFragment", "UGCFragment",
                "GalleryStreamFragment", "LiveVideoFragment", "StreamingAudioFragment", "TrafficFragment",
                "WebViewFragment"),
                pagesByTab(host, weather));

        host.start(link("mln://content/news"));
        ViewCategoryActivity news = host.runUntil(ViewCategoryActivity.class, 1_000);
        assertEquals(Arrays.asList("MixedStreamFragment", "MixedStreamFragment", "NotificationStreamFragment", "UnsupportedFragment",
                "MixedStreamFragment", "MixedStreamFragment", "MixedStreamFragment"),
                pagesByTab(host, news));
        // Tab 3 is the fourth entry above, the UnsupportedFragment, whose root view is a TextView
        // naming the type.
        news.<TabLayout>findViewById(R.id.navigation_tabs).getTabAt(3).select();
        host.run(400);
        assertEquals("Unsupported puzzles", ((TextView) shownPage(news).getView()).getText().toString());
    }

    /** A pager given a category without subcategories lays out no page. */
    @Test
    public void aPagerWithoutPagesStaysEmpty() throws Exception {
        AppHost host = new AppHost();
        host.start(link("mln://content/news"));
        ViewCategoryActivity news = host.runUntil(ViewCategoryActivity.class, 300);
        // Built by hand with no attributes and attached to the content view so it can lay out.
        // Given an empty subcategory list, zero children means no page was made.
        SubcategoryViewPager pager = new SubcategoryViewPager(news, null);
        news.<ViewGroup>findViewById(android.R.id.content).addView(pager);
        pager.setAdapter(new SubcategoryPagerAdapter(news, news.getSupportFragmentManager(), "news", Collections.emptyList()));
        host.run(300);
        assertEquals(0, pager.getChildCount());
    }

    @Test
    public void missingCategoryOrSubcategoryClosesTheViewer() throws Exception {
        AppHost host = new AppHost();
        // An unknown subcategory in a known category, then an unknown category, each end on
        // HomeScreenActivity.
        host.start(link("mln://content/news/nope"));
        host.runUntil(HomeScreenActivity.class, 1_000);
        host.start(link("mln://content/nope"));
        host.runUntil(HomeScreenActivity.class, 1_000);
    }
}

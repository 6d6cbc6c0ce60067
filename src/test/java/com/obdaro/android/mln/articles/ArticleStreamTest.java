/*
 * Opens subcategory streams through deep links and inspects their cells: which items show, what a
 * pull to refresh does, where a tapped cell leads, and where the house feed ad sits in an
 * ad-enabled stream. Views are found by their text with withText, which other test classes import.
 * A cell is reached by climbing from its title view up to the RecyclerView's direct child.
 */
package com.obdaro.android.mln.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.networks.AdCellViewHolder;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnStreamData;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.articles.web.ArticleStreamActivity;
import com.obdaro.android.mln.categoryviewer.CategoryViewerTest;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.android.material.tabs.TabLayout;
import com.newscycle.android.mln.streams.adapter.StreamAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A subcategory's feed shows as cells, a tap opens the article, and pull to refresh loads again. */
@RunWith(RobolectricTestRunner.class)
public class ArticleStreamTest {

    /**
     * Depth-first search that returns the first TextView, the root included, whose text equals the
     * given string, or null when none does. contentEquals compares against the CharSequence, so
     * styled text still matches. Only views that are children in the tree count, so cells a
     * RecyclerView has not bound are not found.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void feedShowsAndATapOpensTheArticle() throws Exception {
        AppHost host = new AppHost();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("mln://content/news/local"))
                .setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 2_000);
        Fragment page = null;
        // Fragments in the pager carry its id; the resumed one is the page on screen.
        for (Fragment f : category.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.pager && f.isResumed()) page = f;
        }
        View list = page.getView();
        SwipeRefreshLayout refresh = list.findViewById(R.id.refreshLayout);
        assertFalse(refresh.isRefreshing());
        assertTrue(withText(list, "Road work on Main Street") != null);
        // An item past its display end is dropped.
        assertEquals(null, withText(list, "Storm warning until noon"));

        // The spinner is set and the fragment's listener is called directly, as a swipe would do;
        // refreshing must be cleared once the reload ends.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
        host.run(1_000);
        assertFalse(refresh.isRefreshing());

        // The climb stops at the RecyclerView's direct child, the whole cell, which is what gets
        // clicked.
        View cell = withText(list, "City council approves new park");
        while (!(cell.getParent() instanceof RecyclerView)) cell = (View) cell.getParent();
        cell.performClick();
        ArticleStreamActivity article = host.runUntil(ArticleStreamActivity.class, 1_000);
        // The tapped item's id comes through as the article filter of the URI extra.
        assertEquals("local-1", ((MlnUri) article.getIntent().getSerializableExtra("ArticleStreamActivity.EXTRA_URI")).getArticleFilter());
    }

    /** An ad-enabled subcategory's stream holds the house feed ad, which opens its link; one without ads has none. */
    @Test
    public void adEnabledStreamShowsTheFeedAd() throws Exception {
        AppHost host = new AppHost();
        host.start(CategoryViewerTest.link("mln://content/news/local"));
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 2_000);
        RecyclerView local = streamOf(category);
        int ad = local.getAdapter().getItemCount() - 1; // after the first three items, or last
        // That slot holds house feed ad data, not an article.
        assertTrue(((StreamAdapter) local.getAdapter()).getData(ad) instanceof MlnStreamData.Feed);
        // Scrolling binds the ad's view holder, which is null while it is off screen.
        local.scrollToPosition(ad);
        host.run(300);
        AdCellViewHolder cell = (AdCellViewHolder) local.findViewHolderForAdapterPosition(ad);
        ((ViewGroup) cell.itemView).getChildAt(0).performClick();
        Intent link = shadowOf(category).getNextStartedActivity();
        assertEquals("https://localhost/content/house_ads/2136/landing.html", link.getDataString());

        // The Galleries subcategory has no ads, so none of its items may be MlnStreamData.
        TabLayout tabs = category.findViewById(R.id.navigation_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Galleries".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        host.run(1_000);
        StreamAdapter galleries = (StreamAdapter) streamOf(category).getAdapter();
        assertTrue(galleries.getItemCount() > 0);
        for (int i = 0; i < galleries.getItemCount(); i++) {
            assertFalse(galleries.getData(i) instanceof MlnStreamData);
        }
    }

    /**
     * The stream is the first child of the shown page's empty-list container.
     */
    private static RecyclerView streamOf(ViewCategoryActivity category) {
        return (RecyclerView) ((ViewGroup) CategoryViewerTest.shownPage(category).getView()
                .findViewById(R.id.emptyListContainer)).getChildAt(0);
    }
}

package com.obdaro.android.mln.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.articles.web.ArticleStreamActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.mlndata.content.uri.MlnUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A subcategory's feed shows as cells, a tap opens the article, and pull to refresh loads again. */
@RunWith(RobolectricTestRunner.class)
public class ArticleStreamTest {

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
        for (Fragment f : category.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.pager && f.isResumed()) page = f;
        }
        View list = page.getView();
        SwipeRefreshLayout refresh = list.findViewById(R.id.refreshLayout);
        assertFalse(refresh.isRefreshing());
        assertTrue(withText(list, "Road work on Main Street") != null);
        // An item past its display end is dropped.
        assertEquals(null, withText(list, "Storm warning until noon"));

        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
        host.run(1_000);
        assertFalse(refresh.isRefreshing());

        View cell = withText(list, "City council approves new park");
        while (!(cell.getParent() instanceof RecyclerView)) cell = (View) cell.getParent();
        cell.performClick();
        ArticleStreamActivity article = host.runUntil(ArticleStreamActivity.class, 1_000);
        assertEquals("local-1", ((MlnUri) article.getIntent().getSerializableExtra("ArticleStreamActivity.EXTRA_URI")).getArticleFilter());
    }
}

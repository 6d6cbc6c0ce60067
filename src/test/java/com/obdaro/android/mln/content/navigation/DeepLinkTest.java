/*
 * Sends deep links and a push tap through RouterActivity. It checks that each lands on the right
 * category, tab or article, and that up and finishing reveal the screen below. It also checks that
 * sharing an article fills subject and link, and that a repeated push tap opens home instead.
 * ScreenIntentsTest also uses selectedTab.
 */
package com.obdaro.android.mln.content.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.articles.web.ArticleStreamActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.mlndata.content.uri.MlnUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.Instant;

import static org.robolectric.Shadows.shadowOf;

/** Deep links and push taps go through the router to their screen, with home below it; sharing. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * The same explicit router intent that the category viewer tests build, kept here for this
     * package.
     */
    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class);
    }

    /**
     * Text of the selected tab, which tells a test which subcategory the viewer landed on.
     */
    static String selectedTab(ViewCategoryActivity category) {
        TabLayout tabs = category.findViewById(R.id.navigation_tabs);
        return tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString();
    }

    @Test
    public void linksAndPushTapsOpenTheirScreenAboveHome() throws Exception {
        AppHost host = new AppHost();
        host.start(link("mln://content/news/top"));
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 1_000);
        assertEquals("News", ((TextView) category.findViewById(R.id._title)).getText().toString());
        assertEquals("Top Stories", selectedTab(category));
        // Up from the category viewer must reach the home screen, so home sits below it.
        shadowOf(category).clickMenuItem(android.R.id.home);
        host.runUntil(HomeScreenActivity.class, 300);

        // A jump link opens the first subcategory of its type.
        host.start(link("mln://jump/PUSH"));
        assertEquals("Alerts", selectedTab(host.runUntil(ViewCategoryActivity.class, 1_000)));

        host.start(link("mln://content/news/local/local-2"));
        ArticleStreamActivity article = host.runUntil(ArticleStreamActivity.class, 1_000);
        // Clicking the menu item with id 3 shares the article. The started intent wraps the share
        // intent in EXTRA_INTENT, which is checked below.
        shadowOf(article).clickMenuItem(3);
        Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Road work on Main Street", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://localhost/news/local-2.html"));
        // Closing the article reveals the viewer it was started over, at the article's Local
        // subcategory.
        article.finish();
        assertEquals("Local", selectedTab(host.runUntil(ViewCategoryActivity.class, 300)));

        // A push opens its article once; the same tap again opens the front page.
        RouterActivity.IntentBuilder push = new RouterActivity.IntentBuilder(Instant.now());
        MlnUri pushed = new MlnUri("news", "local", "local-1");
        push.setUri(pushed, "City council approves new park", null, PushType.NEWS, null, null);
        // The push id is tied to this URI. Starting the very same intent twice presents the same
        // id both times.
        push.setPushId(pushed, 7);
        Intent tap = push.createIntent(RuntimeEnvironment.getApplication());
        host.start(tap);
        host.runUntil(ArticleStreamActivity.class, 1_000);
        host.start(tap);
        host.runUntil(HomeScreenActivity.class, 1_000);
    }
}

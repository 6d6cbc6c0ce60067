/*
 * Opens an article through a deep link and checks the page the web view gets from the article
 * template, the paywall meter count, moving to the next article, and sharing. Its static helpers
 * open, shown and findWebView are also used by other tests.
 */
package com.obdaro.android.mln.articles.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.session.MLNSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArticleStreamActivityTest {

    /** Opens a deep link; the host starts as a new process, with a new session. */
    public static ArticleStreamActivity open(AppHost host, String uri) throws Exception {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setClassName(RuntimeEnvironment.getApplication(), RouterActivity.class.getName()));
        return host.runUntil(ArticleStreamActivity.class, 2_000);
    }

    /**
     * Returns the HTML passed in the last loadDataWithBaseURL call on the web view, which is the
     * article rendered through the template.
     */
    public static String shown(ArticleStreamActivity activity) {
        return shadowOf(findWebView(activity)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Looks only at direct children of the content frame, and fails the test if none of them is a
     * WebView.
     */
    public static WebView findWebView(ArticleStreamActivity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        throw new AssertionError("no web view");
    }

    @Test
    public void deepLinkShowsArticleThroughTemplateMovesAndShares() throws Exception {
        AppHost host = new AppHost();
        ArticleStreamActivity activity = open(host, "mln://content/news/local/local-1");
        String page = shown(activity);
        // The template page gets an application JSON object holding the theme colour and the app
        // name, followed by the article text.
        assertTrue(page, page.contains("var application={\"color\":\"#"));
        assertTrue(page, page.contains("\"appName\":\"Sample Gazette\""));
        assertTrue(page, page.contains("City council approves new park"));
        assertEquals("https://localhost/content/2136/templates/",
                shadowOf(findWebView(activity)).getLastLoadDataWithBaseURL().baseUrl);
        // the metered subcategory counted the article
        assertEquals(1, MLNSession.getExistingInstance(activity).getPaywall().getStatus().getMeterStatus().getCount());

        // Menu item 2 moves to the next article, which the meter counts as the second read.
        shadowOf(activity).clickMenuItem(2);
        assertTrue(shown(activity).contains("Road work on Main Street"));
        assertEquals(2, MLNSession.getExistingInstance(activity).getPaywall().getStatus().getMeterStatus().getCount());

        // Menu item 3 shares: a chooser wraps an ACTION_SEND whose text carries the web URL of the
        // article now shown.
        shadowOf(activity).clickMenuItem(3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://localhost/news/local-2.html"));
    }
}

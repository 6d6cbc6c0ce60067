/*
 * Checks how the tester paywall override, stored in shared preferences before an article opens,
 * shapes the session's paywall. Each test goes through openWith, which writes the override, opens
 * one local article through the shared host, checks that its headline is shown, and returns the
 * paywall of that article's session. The tests then read the meter status and the sign-in state
 * from that paywall.
 */
package com.obdaro.android.mln.session;

import static com.obdaro.android.mln.articles.web.ArticleStreamActivityTest.open;
import static com.obdaro.android.mln.articles.web.ArticleStreamActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.paywall.PaywallLoginActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.web.ArticleStreamActivity;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.paywall.Paywall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaywallOverrideTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own host. In the
     * DEBUG test the login screen starts on the same host whose top activity is the article opened
     * in openWith.
     */
    private final AppHost host = new AppHost();

    private Paywall openWith(String override) throws Exception {
        // commit, unlike apply, writes synchronously, so the override is stored before open is
        // called.
        MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AdvancedSettingsFragment.PREFS_TESTER_OVERRIDE_PAYWALL, override).commit();
        ArticleStreamActivity article = open(host, "mln://content/news/local/local-1");
        assertTrue(shown(article).contains("City council approves new park"));
        return MLNSession.getExistingInstance(article).getPaywall();
    }

    @Test
    public void offLetsEverythingThroughUncounted() throws Exception {
        Paywall paywall = openWith("OFF");
        assertFalse(paywall.getStatus().isPaywallEnabled());
        // With OFF, opening the article left the meter count at zero.
        assertEquals(0, paywall.getStatus().getMeterStatus().getCount());
    }

    @Test
    public void debugMetersThreeAndLetsNoSubscriberIn() throws Exception {
        Paywall paywall = openWith("DEBUG");
        assertEquals(3, paywall.getStatus().getMeterStatus().getLimit());
        // One view so far: opening local-1 in openWith counted once against the limit of three.
        assertEquals(1, paywall.getStatus().getMeterStatus().getCount());
        host.start(PaywallLoginActivity.newIntent(host.top()));
        assertEquals(View.GONE, host.top().findViewById(R.id.paywall_sign_in).getVisibility());
        assertFalse(paywall.isActiveUserAuthorized());
    }
}

/*
 * Walks a reader through the metered paywall: spend the meter, meet the prompt, sign in, read on,
 * then log out. The meter is used up by opening one article through ArticleStreamActivityTest.open
 * and requesting four other items. Sign-in first fails and only succeeds after registerSubscriber
 * adds the account on the local test server.
 */
package com.obdaro.android.mln.articles.paywall;

import static com.obdaro.android.mln.articles.web.ArticleStreamActivityTest.open;
import static com.obdaro.android.mln.articles.web.ArticleStreamActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.web.ArticleStreamActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.paywall.Paywall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class PaywallFragmentTest {

    /**
     * Posts the username and password as a JSON body to the local test server and closes the
     * response to release the connection; the reply is not checked.
     */
    public static void registerSubscriber(String username, String password) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url("https://localhost/test/subscribers")
                .post(RequestBody.create(MediaType.parse("application/json"),
                        "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}"))
                .build()).execute().close();
    }

    /**
     * Fills both fields with a fixed username and the given password, taps sign in, and runs the
     * host long enough for the request to come back.
     */
    private static void signIn(AppHost host, PaywallLoginActivity login, String password) throws Exception {
        ((EditText) login.findViewById(R.id.paywall_username)).setText("reader@localhost");
        ((EditText) login.findViewById(R.id.paywall_password)).setText(password);
        login.findViewById(R.id.paywall_sign_in).performClick();
        host.run(3_000);
    }

    @Test
    public void usedUpMeterPromptsAndSignedInSubscriberReadsOn() throws Exception {
        AppHost host = new AppHost();
        ArticleStreamActivity article = open(host, "mln://content/news/local/local-1");
        Paywall paywall = MLNSession.getExistingInstance(article).getPaywall();
        // The opened article counted one, and four distinct items bring the count to five, the
        // meter limit asserted below.
        for (int i = 0; i < 4; i++) {
            paywall.requestItemAccess("read-elsewhere-" + i);
        }
        assertEquals(5, paywall.getStatus().getMeterStatus().getLimit());

        // Moving to the next article with the meter spent puts up the paywall prompt fragment.
        shadowOf(article).clickMenuItem(2);
        host.run(500);
        PaywallFragment prompt = (PaywallFragment) article.getSupportFragmentManager()
                .findFragmentByTag("ArticleStreamActivity.PAYWALL");
        View view = prompt.requireView();
        assertEquals("You have read your free articles",
                ((TextView) view.findViewById(R.id.meter_title)).getText().toString());

        view.findViewById(R.id.action_button).performClick();
        host.run(500);
        PaywallLoginActivity login = (PaywallLoginActivity) host.top();
        signIn(host, login, "secret");
        // The account does not exist yet, so sign-in fails and the form stays.
        assertFalse(paywall.isActiveUserAuthorized());
        assertEquals(View.VISIBLE, login.findViewById(R.id.paywall_sign_in).getVisibility());

        registerSubscriber("reader@localhost", "secret");
        signIn(host, login, "secret");
        assertTrue(paywall.isActiveUserAuthorized());
        assertEquals(View.VISIBLE, login.findViewById(R.id.paywall_logout).getVisibility());
        // Closing the login screen removes the prompt, and the next article is shown.
        login.finish();
        host.run(500);
        assertNull(article.getSupportFragmentManager().findFragmentByTag("ArticleStreamActivity.PAYWALL"));
        assertTrue(shown(article).contains("Road work on Main Street"));

        // A new login screen for the signed-in user offers logout, which removes the authorization
        // and brings the form back.
        host.start(PaywallLoginActivity.newIntent(article));
        host.top().findViewById(R.id.paywall_logout).performClick();
        assertFalse(paywall.isActiveUserAuthorized());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.paywall_sign_in).getVisibility());
    }
}

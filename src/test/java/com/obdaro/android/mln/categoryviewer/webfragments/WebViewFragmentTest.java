/*
 * Opens the weather category's web subcategory through the router and checks the page's load URL.
 * It then checks how the WebViewClient treats signal links and ordinary links, and how the
 * WebChromeClient handles file picking, full-screen video and location prompts. openWebPage must
 * run first in every test: it fills activity and web, which opened and the assertions read. opened
 * hands a URL to the client and reports which screen, if any, it started.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.articles.web.ArticleStreamActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.android.mln.weather.WeatherFragmentActivity;
import com.obdaro.android.mln.weather.location.ChannelSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * The web subcategory's page without its query. It serves as the prefix of the loaded URL and
     * as the finished or asking page.
     */
    private static final String PAGE = "https://localhost/content/2136/pages/web.html";

    /**
     * JUnit makes a new test instance for each method, so every test gets its own host, activity
     * and web view.
     */
    private final AppHost host = new AppHost();
    private ViewCategoryActivity activity;
    private WebView web;

    private void openWebPage() throws InterruptedException {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("mln://content/weather/web"))
                .setClassName(RuntimeEnvironment.getApplication(), RouterActivity.class.getName()));
        activity = host.runUntil(ViewCategoryActivity.class, 2_000);
        // Keeps the WebView of the web page whose view exists; if none is found, web stays null
        // and later steps fail.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WebViewFragment && fragment.getView() != null) {
                web = fragment.requireView().findViewById(R.id.webView);
            }
        }
    }

    private Class<?> opened(String url) {
        // Peeking leaves the intent in place, so comparing the object before and after the call
        // shows whether the URL started a screen.
        Intent before = shadowOf(activity).peekNextStartedActivity();
        // Every URL given here must be consumed by the client (true); the message names the URL
        // that was not.
        assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // A new intent is popped so it cannot linger for the next call. For example, the
        // poll-voted event is consumed but starts nothing, giving null.
        return next == before ? null : classOf(shadowOf(activity).getNextStartedActivity());
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // A class that cannot be loaded becomes an AssertionError, failing the test here.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pageLoadsWithPlaceholdersFilledAndItsSignalsOpenScreens() throws Exception {
        openWebPage();
        String url = shadowOf(web).getLastLoadedUrl();
        // The query carries latitude, longitude, zip, units, and a run value equal to the live
        // session id. startsWith allows anything after that.
        assertTrue(url, url.startsWith(PAGE + "?lat=39.7817&lon=-89.6501&zip=_POSTAL_CODE_&units=us&run="
                + MLNSession.getExistingInstance(activity).getSessionId()));

        assertEquals(WeatherFragmentActivity.class, opened("mlnsignal://open/weather?channel=wx-springfield&type=forecast"));
        // A weather signal whose type is not forecast is consumed but opens no screen.
        assertNull(opened("mlnsignal://open/weather?channel=wx-springfield&type=snow"));
        assertEquals(ChannelSelectionActivity.class, opened("mlnsignal://open/weatherselector"));
        assertEquals(ArticleStreamActivity.class,
                opened("mlnsignal://navigate?uri=" + Uri.encode("mln://content/news/local/local-1")));
        assertNull(opened("mlnsignal://event?name=poll-voted"));
    }

    @Test
    public void linkModesKeepOrSendLinksOut() throws Exception {
        openWebPage();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Once the page has finished, a link on the same site stays in the web view (false). A
        // link to another host is sent out as an intent with that URL as its data.
        client.onPageFinished(web, PAGE);
        assertFalse(client.shouldOverrideUrlLoading(web, "https://localhost/content/2136/pages/other.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/"));
        assertEquals(Uri.parse("https://example.org/"), shadowOf(activity).getNextStartedActivity().getData());

        SubcategoryBaseWebViewFragment.InternalJSInterface js = (SubcategoryBaseWebViewFragment.InternalJSInterface)
                shadowOf(web).getJavascriptInterface("obdaro_internal");
        // Each call replaces the previous mode. Internal keeps even outside links, external sends
        // out even same-site links, and normal restores the first behaviour.
        js.forceInternalLoad();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/"));
        js.forceExternalLoad();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://localhost/content/2136/pages/other.html"));
        js.forceNormalLoad();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://localhost/content/2136/pages/other.html"));
    }

    @Test
    public void fileChooserOpensThePickerAndVideoPlaysFullScreen() throws Exception {
        openWebPage();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The chooser must accept the request and start the intent from createIntent for a result,
        // using the client's file request code.
        assertTrue(chrome.onShowFileChooser(web, uris -> { }, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        }));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(DefaultChromeClient.REQUEST_SELECT_FILE, picker.requestCode);

        View theater = activity.findViewById(R.id.theater_fragment);
        boolean[] hidden = new boolean[2];
        // The first custom view fills the theater and lets the orientation follow the sensor.
        chrome.onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertEquals(View.VISIBLE, theater.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        // While one custom view is shown, a second is refused at once through its own callback,
        // and the first stays up.
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(hidden[0]);
        // Back closes the full-screen view through the first callback and hides the theater,
        // without finishing the activity.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, theater.getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** A page that asks for the device's location does not get it. */
    @Test
    public void pagesAreNotGivenTheLocation() throws Exception {
        openWebPage();
        // Because it starts at true, the check fails unless the callback is called and called with
        // false.
        boolean[] allowed = {true};
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }
}

/*
 * Shows a subcategory page in a WebView, using an address template that each subclass supplies
 * through getTargetUrl. onCreateView sets up the view, attaches a page-finish client with a signal
 * extension, adds a JavaScript bridge bound to that same client and adds a chrome client. It then
 * resolves the template by filling in location or postal code, temperature unit and session id
 * placeholders. The resolved address is stored and loaded in onResume whenever the view is not
 * already on it. Signals raised by the page come back to this fragment: navigation and open
 * signals start activities, and the first finished page makes the view visible and records a
 * page-view event.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.mlndata.network.ModifiableURL;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public abstract class SubcategoryBaseWebViewFragment extends SubcategoryBaseFragment
        implements FirstPageFinishWebClient.FirstPageCallback, SignalReceiver {
    /**
     * Name under which the InternalJSInterface bridge is visible to page JavaScript, so page
     * script calls it as obdaro_internal.forceNormalLoad() and so on.
     */
    private static final String DOAPP_INTERNAL_KEY = "obdaro_internal";
    private static final String DOAPP_INFO_KEY = "obdaro_info";

    private String mWeatherPostalCode;
    private String defaultPostalCode;

    private WebView mWebView = null;
    /**
     * Resolved address set in onCreateView; it is null when the subclass returns a null template.
     * onResume compares it with the view's current URL to decide whether to load.
     */
    private String mTargetUrl = null;
    private InternalJSInterface mJsInterface = null;

    /**
     * Returns null for a null template, or the template with its placeholders filled. It must run
     * after mWebView is assigned, because it changes that view's background and zoom settings;
     * built-in zoom is turned on even when there is no address.
     */
    private String convertToTargetUrl(Context context, String targetUrl) {
        String convertedURL = null;

        if (targetUrl != null) {
            MLNSession session = MLNSession.getExistingInstance(context);
            String sessionId = session.getSessionId();

            convertedURL = getUrlWithReplacements(
                    MobileLocalNews.getSharedPreferences(context),
                    targetUrl,
                    sessionId);

            // Only the exact lowercase suffixes match: ".../map.png" gets the fixed background
            // color, while ".../map.PNG" does not.
            if (convertedURL.endsWith("gif")
                    || convertedURL.endsWith("jpg")
                    || convertedURL.endsWith("png")) {
                mWebView.setBackgroundColor(0xffe9e9e9);
            }
        }
        mWebView.getSettings().setBuiltInZoomControls(true);
        return convertedURL;
    }

    protected InternalJSInterface getJavascriptInterface() {
        return mJsInterface;
    }

    /**
     * Fills placeholders through ModifiableURL, where each call replaces only the first match. If
     * the template cannot be parsed, it is returned untouched with every placeholder still in
     * place.
     */
    private String getUrlWithReplacements(SharedPreferences sharedPreferences, String targetUrlTemplate, String sessionId) {
        ModifiableURL targetUrl = ModifiableURL.parse(targetUrlTemplate);

        if (targetUrl == null) {
            return targetUrlTemplate;
        }

        // There are three cases. With device location on, real coordinates are used; otherwise an
        // override postal code fills only _POSTAL_CODE_; otherwise the coordinates become -999 and
        // the postal code becomes the _DEFAULT_POSTAL_CODE_ token. For example, a detected
        // 40.5,-80.25 gives "40.5" and "-80.25".
        if (Persistence.shouldUseDeviceLocation(sharedPreferences)) {
            Location location = MobileLocalNews.getDetectedLocation();
            targetUrl.replaceFirstMatchingValue(
                    "_LATITUDE_", Double.toString(location.getLatitude()));
            targetUrl.replaceFirstMatchingValue(
                    "_LONGITUDE_", Double.toString(location.getLongitude()));
        } else {
            Optional<String> overridePostalCode = Persistence.getOverridePostalCode(sharedPreferences);
            // In the override branch the _LATITUDE_ and _LONGITUDE_ placeholders are left as they
            // are in the address.
            if (overridePostalCode.isPresent()) {
                targetUrl.replaceFirstMatchingValue(
                        "_POSTAL_CODE_", overridePostalCode.get());
            } else {
                targetUrl.replaceFirstMatchingValue(
                        "_LATITUDE_", "-999");
                targetUrl.replaceFirstMatchingValue(
                        "_LONGITUDE_", "-999");
                targetUrl.replaceFirstMatchingValue(
                        "_POSTAL_CODE_", "_DEFAULT_POSTAL_CODE_");
            }
        }

        WeatherService.Units unit = MobileLocalNews.getWeatherModule().getState().getTemperatureUnit();

        // Any unit other than IMPERIAL maps to "metric". The value matched here is the bare text
        // "units", not an underscore-wrapped token.
        String unitVal = unit.equals(WeatherService.Units.IMPERIAL) ? "us" : "metric";
        targetUrl.replaceFirstMatchingValue(
                "units", unitVal);

        // With no session id, the _RUN_ID_ placeholder stays in the address as written.
        if (sessionId != null) {
            targetUrl.replaceFirstMatchingValue(
                    "_RUN_ID_", sessionId);
        }
        return targetUrl.toString();
    }

    /**
     * Gives the activity to DefaultChromeClient as its support callback only when it implements
     * that interface; otherwise the client gets null. A subclass may override this, and
     * onCreateView skips setting a chrome client if the override returns null.
     */
    protected WebChromeClient getWebChromeClient(Context context) {
        if (context instanceof DefaultChromeClient.WebChromeDefaultSupportCallback) {
            Timber.e("ACTIVITY IS SUPPORT CALBACK THING");
            return new DefaultChromeClient((DefaultChromeClient.WebChromeDefaultSupportCallback) context);
        }
        Timber.e("ACTIVITY IS NOT SUPPORT CALBACK THING");
        return new DefaultChromeClient(null);
    }

    /**
     * Subclasses may override this to supply another client, which onCreateView then fits with the
     * signal extension and the JS bridge. By default this fragment is the first-page callback.
     */
    protected FirstPageFinishWebClient getWebViewClient(FirstPageFinishWebClient.FirstPageCallback callback) {
        return new FirstPageFinishWebClient(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the view's processing, then loads the target only when the view is not already
        // on it, so coming back to the fragment does not reload the page. The first resume after
        // onCreateView does the first load, because getUrl is null before anything has loaded.
        if (mWebView != null) {
            mWebView.onResume();

            String currentUrl = mWebView.getUrl();
            if (mTargetUrl != null && !Objects.equal(currentUrl, mTargetUrl)) {
                mWebView.loadUrl(mTargetUrl);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is no place for UI, so no WebView is built and mWebView stays
        // null; the lifecycle methods check for that.
        if (container == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.web_view_fragment, container, false);

        mWebView = rootView.findViewById(R.id.webView);
        Context context = container.getContext();

        // The order matters: settings first, then the client and its extension, then the bridge
        // bound to that client, then the chrome client. URL resolution comes last because it
        // changes mWebView settings. No load happens here; onResume starts it.
        onWebViewCreated(mWebView);
        FirstPageFinishWebClient webViewClient = getWebViewClient(this);
        webViewClient.addExtension(new MLNSignalExtension(this));
        // The bridge holds the client weakly, while the view holds it strongly once
        // setWebViewClient runs.
        mJsInterface = new InternalJSInterface(webViewClient);
        mWebView.addJavascriptInterface(mJsInterface, DOAPP_INTERNAL_KEY);
        mWebView.setWebViewClient(webViewClient);

        // The hosting activity is passed here, not the container's context, because
        // getWebChromeClient checks the activity for the support-callback interface.
        WebChromeClient webChromeClient = getWebChromeClient(getActivity());
        if (webChromeClient != null) {
            mWebView.setWebChromeClient(webChromeClient);
        }
        mTargetUrl = convertToTargetUrl(context, getTargetUrl());
        Timber.d("Using URL: %s", mTargetUrl);
        return rootView;
    }

    protected abstract String getTargetUrl();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The web view goes with its view; a recreated view builds a new one.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mWebView != null) {
            // Zoom support is turned off in landscape and on in any other orientation.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mWebView.getSettings().setSupportZoom(false);

            } else {
                mWebView.getSettings().setSupportZoom(true);
            }
        }
    }

    /**
     * Called by FirstPageFinishWebClient. Only a GONE view is made visible; an INVISIBLE one stays
     * hidden. Each call records one page-view event for the given url in the current session.
     */
    @Override
    public void onPageLoaded(WebView view, String url) {
        if (mWebView.getVisibility() == View.GONE) {
            mWebView.setVisibility(View.VISIBLE);
        }

        MLNSession session = MLNSession.getExistingInstance(view.getContext());
        session.recordEvent(
                session.getEventFactory().createWebPageViewedEvent(url)
        );
    }

    /**
     * Height changes from the page are ignored here.
     */
    @Override
    public void onHeightChangeSignal(float newContainerHeightPx) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // placeholder entry so the saved state is never empty
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Default setup: focusable, JavaScript, DOM storage, database and an app cache in the internal
     * "webview" cache directory, with no HTTP cache, and a wide viewport with overview mode so
     * pages fit the width. An override that skips super loses all of this, and the touch listener
     * too.
     */
    protected void onWebViewCreated(WebView webView) {
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAppCachePath(CacheUtils
                .getInternalCacheDir(mWebView.getContext(), "webview")
                .getAbsolutePath());
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.requestFocus(View.FOCUS_DOWN);

        // Asks for focus on touch down or up when the view does not have it. Returning false
        // leaves the event to the WebView's own handling, such as scrolling and clicks.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * App-event and ready signals are ignored in this class.
     */
    @Override
    public void onAppEventSignal(AppEventSignal signal) {

    }

    @Override
    public void onReadySignal() {

    }

    @Override
    public void onNavigationSignal(NavigationSignal navigationSignal) {
        // The context is null while the fragment is detached, and then the navigation signal is
        // dropped.
        final Context context = getContext();
        if (context != null) {
            context.startActivity(navigationSignal.getIntent(context));
        }
    }

    @Override
    public void onOpenSignal(OpenSignal openSignal) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // The three extra arguments are passed as null, and nothing happens when the signal
            // yields no intent.
            final Optional<Intent> intent = openSignal.getIntent(activity, null, null, null);
            if (intent.isPresent()) {
                openSignal.handleIntent(activity, intent.get());
            }
        }
    }

    /**
     * Bridge exposed to page script. It keeps only a weak reference to the client, so the bridge
     * alone does not keep the client alive. Calls from JavaScript arrive on a WebView background
     * thread, not the main thread.
     */
    public static class InternalJSInterface {
        private final WeakReference<FirstPageFinishWebClient> wClient;

        public InternalJSInterface(FirstPageFinishWebClient client) {
            wClient = new WeakReference<>(client);
        }

        /**
         * These methods are callable from page JavaScript under the obdaro_internal name; each is
         * a no-op once the client has been collected.
         */
        @JavascriptInterface
        public void forceNormalLoad() {
            FirstPageFinishWebClient client = wClient.get();
            if (client != null) {
                client.setLoadMode(0);
            }
        }

        @JavascriptInterface
        public void forceInternalLoad() {
            FirstPageFinishWebClient client = wClient.get();
            if (client != null) {
                // The mode numbers do not follow the order of the methods: internal load sets 2
                // and external load sets 1.
                client.setLoadMode(2);
            }
        }

        @JavascriptInterface
        public void forceExternalLoad() {
            FirstPageFinishWebClient client = wClient.get();
            if (client != null) {
                client.setLoadMode(1);
            }
        }
    }
}

/*
 * Shows a web-view subcategory by giving the base web fragment the url from its arguments. When
 * the context implements Host, that host supplies the chrome client; any other context gets the
 * base class's client.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebChromeClient;

import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnUri;

/** A WEB_VIEW subcategory's page; full-screen video goes to the host's chrome client. */
public class WebViewFragment extends SubcategoryBaseWebViewFragment {
    private static final String EXTRA_URL = "WebViewFragment.EXTRA_URL";

    public static WebViewFragment newInstance(MlnUri uri, String url) {
        final WebViewFragment fragment = new WebViewFragment();
        final Bundle args = createArguments(uri);
        args.putString(EXTRA_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTargetUrl() {
        // Null if the arguments hold no url.
        return requireArguments().getString(EXTRA_URL);
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.WEB_VIEW;
    }

    @Override
    protected WebChromeClient getWebChromeClient(Context context) {
        if (context instanceof Host) {
            return ((Host) context).getChromeClient();
        }
        return super.getWebChromeClient(context);
    }

    public interface Host {
        DefaultChromeClient getChromeClient();
    }
}

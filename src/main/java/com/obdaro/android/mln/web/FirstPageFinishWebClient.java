package com.obdaro.android.mln.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Tells its callback when the first page finishes. Extensions see each link first; then, in the
 * normal mode, web links stay in the view until the first page finishes and afterwards only on
 * that page's host; external mode sends every link to another app, internal keeps web links in
 * the view. Other schemes (mailto:, tel: ...) always go to another app.
 */
public class FirstPageFinishWebClient extends WebViewClient {
    /**
     * These are values for setLoadMode. Any other value sends web links to another app, as
     * external does.
     */
    private static final int LOAD_NORMAL = 0;
    private static final int LOAD_EXTERNAL = 1;
    private static final int LOAD_INTERNAL = 2;

    private final FirstPageCallback callback;
    private final List<Extension> extensions = new ArrayList<>();
    // set from the page's JavaScript thread
    private volatile int loadMode = LOAD_NORMAL;
    private boolean firstPageFinished;
    private String firstHost;

    public FirstPageFinishWebClient(FirstPageCallback callback) {
        this.callback = callback;
    }

    public void addExtension(Extension extension) {
        extensions.add(extension);
    }

    public void setLoadMode(int loadMode) {
        this.loadMode = loadMode;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Uri uri = Uri.parse(url);
        // Extensions run in the order added, and the first that returns true ends the handling.
        for (Extension extension : extensions) {
            if (extension.shouldOverrideUrlLoading(view, uri)) {
                return true;
            }
        }
        final boolean web = "http".equalsIgnoreCase(uri.getScheme())
                || "https".equalsIgnoreCase(uri.getScheme());
        // The mode is read once, so a change from JavaScript during the check cannot mix two
        // modes.
        final int mode = loadMode;
        if (web && (mode == LOAD_INTERNAL || mode == LOAD_NORMAL
                && (!firstPageFinished || uri.getHost() != null && uri.getHost().equalsIgnoreCase(firstHost)))) {
            return false;
        }
        try {
            // NEW_TASK is set because the view's context need not be an activity.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "No app opens %s", url);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!firstPageFinished) {
            firstPageFinished = true;
            // The first page's host fixes which links stay in normal mode; later pages never
            // change it.
            firstHost = url == null ? null : Uri.parse(url).getHost();
            // This is called once per client, however many pages finish later.
            callback.onPageLoaded(view, url);
        }
    }

    /** Sees every link before the client; true when it handled the link. */
    public interface Extension {
        boolean shouldOverrideUrlLoading(WebView view, Uri uri);
    }

    public interface FirstPageCallback {
        void onPageLoaded(WebView view, String url);
    }
}

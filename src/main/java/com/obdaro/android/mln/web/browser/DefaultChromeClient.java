/*
 * Bridges a WebView's chrome events to a host implementing the nested callback interface, held
 * only through a weak reference so this client never keeps that host alive. Full-screen video, the
 * video poster and the loading view are forwarded while the host still exists. Once it has been
 * collected, they fall back to null or do nothing. File chooser requests are both reported to the
 * host and handled here, by launching the system picker from the WebView's Activity with request
 * code REQUEST_SELECT_FILE.
 */
package com.obdaro.android.mln.web.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * {@link WebChromeClient} that forwards video and file chooser handling to a
 * {@link WebChromeDefaultSupportCallback}.
 */
public class DefaultChromeClient extends WebChromeClient {

    /**
     * Weak, so a WebView that outlives its screen does not hold on to it; each forwarder re-reads
     * it and checks for null.
     */
    private WeakReference<WebChromeDefaultSupportCallback> mActivity;

    /**
     * Passed to startActivityForResult so the Activity's result handling can tell the picker's
     * reply apart from its other requests.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Latest file callback handed over by the WebView; replaced on each request and cleared when
     * the picker cannot be launched.
     */
    private ValueCallback<Uri[]> uploadMessage;

    public DefaultChromeClient(WebChromeDefaultSupportCallback activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Pages are not given the device's location.
        callback.invoke(origin, false, false);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        WebChromeDefaultSupportCallback supportCallback = mActivity.get();
        if (supportCallback != null) {
            return supportCallback.getDefaultVideoPoster();
        }
        return null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        WebChromeDefaultSupportCallback supportCallback = mActivity.get();
        if (supportCallback != null) {
            return supportCallback.getVideoLoadingProgressView();
        }
        return null;
    }

    @Override
    public void onHideCustomView() {
        WebChromeDefaultSupportCallback supportCallback = mActivity.get();
        if (supportCallback != null) {
            supportCallback.onHideCustomView();
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        WebChromeDefaultSupportCallback supportCallback = mActivity.get();
        if (supportCallback != null) {
            supportCallback.onShowCustomView(view, callback);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        Timber.e("onShowFileChooser called (%s)", filePathCallback);

        final WebChromeDefaultSupportCallback supportCallback = this.mActivity.get();

        if (uploadMessage != null) {
            uploadMessage = null;
        }

        if (supportCallback != null) {
            supportCallback.onPickFileRequested(filePathCallback, fileChooserParams.getAcceptTypes());
        }

        uploadMessage = filePathCallback;

        // Picker intent built by the WebView from the page's file input parameters.
        Intent intent = fileChooserParams.createIntent();
        try {
            // The cast throws if the WebView was created with a non-Activity context, and the
            // launch throws if no app handles the intent; both cases land in the catch below.
            ActivityCompat.startActivityForResult((Activity) webView.getContext(), intent, REQUEST_SELECT_FILE, null);
        } catch (Exception e) {
            uploadMessage = null;
            Timber.e(e, "Unable to open file picker from webview.");
            Toast.makeText(webView.getContext().getApplicationContext(), "Cannot Open File Chooser",
                    Toast.LENGTH_LONG).show();
            // Returning false tells the WebView the request was not taken, so the page's callback
            // is not to be invoked later; returning true below promises a later invocation.
            return false;
        }
        return true;
    }

    public interface WebChromeDefaultSupportCallback {
        void onShowCustomView(View view, CustomViewCallback callback);
        void onHideCustomView();
        Bitmap getDefaultVideoPoster();
        View getVideoLoadingProgressView();
        void onPickFileRequested(ValueCallback<Uri[]> filePathCallback, String[] acceptTypes);
    }
}

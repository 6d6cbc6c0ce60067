/*
 * Serves as the chrome client's support callback and shows a web page's full-screen custom view,
 * such as video, inside the fragment's own FrameLayout. onShowCustomView adds the view and marks
 * the show running. onHideCustomView, which also runs on a tap on the root and in onStop, removes
 * the view and tells the WebView through the stored callback. Only one custom view is shown at a
 * time, and each change of state is reported to the activity if it implements Listener. The
 * default video poster is decoded on first use and recycled on stop.
 */
package com.obdaro.android.mln.app.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.google.common.base.Preconditions;

public class TheaterFragment extends Fragment implements DefaultChromeClient.WebChromeDefaultSupportCallback {
    /**
     * Decoded on first request and reused until onStop recycles it.
     */
    private Bitmap posterBitmap;
    private View      customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * True exactly while customView and customViewCallback are both set.
     */
    private boolean   showIsRunning = false;
    private FrameLayout.LayoutParams centeringLayoutParams;
    private FrameLayout rootView;

    public boolean getShowIsRunning() {
        return showIsRunning;
    }

    public TheaterFragment() {
    }

    /**
     * Each call returns a new client that reports to this fragment.
     */
    public DefaultChromeClient getChromeClient() {
        return new DefaultChromeClient(this);
    }

    /**
     * Implemented by the activity to learn when a show starts or ends.
     */
    public static interface Listener {
        void onShowStateChanged(boolean showIsRunning);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The show ends whenever the fragment stops, so the WebView doesn't keep playing in the
        // background.
        if (customViewCallback != null) {
            onHideCustomView();
        }
        if (posterBitmap != null) {
            // Frees the bitmap's pixels, and clearing the field makes getDefaultVideoPoster decode
            // a fresh one next time.
            posterBitmap.recycle();
            posterBitmap = null;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        rootView = (FrameLayout)inflater.inflate(R.layout.fragment_theater_layout, container, false);
        // A tap on the theater ends the show.
        rootView.setOnClickListener(view -> onHideCustomView());
        // Lets the custom view fill the root, centered.
        centeringLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Decodes only while attached, because getResources needs the activity; when detached with
        // no cached bitmap it returns null.
        if (posterBitmap == null && getActivity() != null) {
            posterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
        }
        return posterBitmap;
    }

    @Override
    public View getVideoLoadingProgressView() {
        return null;
    }

    @Override
    public void onHideCustomView() {
        if (showIsRunning) {
            // Keeps the invariant that a running show always has both a view and a callback.
            Preconditions.checkState(customView != null && customViewCallback != null);
            // The view is removed from the layout before the WebView is told it is hidden.
            rootView.removeAllViews();
            customViewCallback.onCustomViewHidden();
            customView = null;
            customViewCallback = null;
            setShowRunning(false);
        }
    }

    @Override
    public void onShowCustomView(final View callbackView, final WebChromeClient.CustomViewCallback callback) {
        if (showIsRunning) {
            // A second request while a show runs is declined at once, so the first view stays.
            callback.onCustomViewHidden();
        } else {
            customView = callbackView;
            customViewCallback = callback;

            rootView.setVisibility(View.VISIBLE);
            rootView.addView(customView, centeringLayoutParams);
            setShowRunning(true);
        }
    }

    @Override
    public void onPickFileRequested(final ValueCallback<Uri[]> filePathCallback,
                                    final String[] acceptTypes) {
        // Passed on only when the activity handles file picking itself.
        if (getActivity() instanceof DefaultChromeClient.WebChromeDefaultSupportCallback) {
            ((DefaultChromeClient.WebChromeDefaultSupportCallback)getActivity()).onPickFileRequested(filePathCallback, acceptTypes);
        }
    }

    private void setShowRunning(final boolean showIsRunning) {
        // The flag is stored before the activity is notified.
        this.showIsRunning = showIsRunning;
        final FragmentActivity activity = getActivity();
        if (activity instanceof Listener) {
            ((Listener)activity).onShowStateChanged(showIsRunning);
        }
    }
}

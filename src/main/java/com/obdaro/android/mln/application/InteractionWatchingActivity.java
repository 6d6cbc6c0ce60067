package com.obdaro.android.mln.application;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.PlacementId;
import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.ads.mediation.AdTargeting;
import com.obdaro.android.mln.app.injection.AdModule;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;
import timber.log.Timber;

/** A content screen: it shows ads in its container and may host the audio dash. */
public abstract class InteractionWatchingActivity extends MLNBaseActivity {

    private Subscription adSubscription = Subscriptions.unsubscribed();
    @Nullable
    private View adBar;
    private boolean darkMode;

    public abstract CoordinatorLayout findAdContainerView();

    /** The frame the audio dash goes in, or null for none. */
    @Nullable
    public Integer getAudioFrameId() {
        return null;
    }

    /**
     * Replaces the screen's banner with the context's banner placement, if a network fills it; on
     * the front page the app-open ad, if one was loaded, shows over the screen first, once.
     */
    protected void configureAdRequest(ContextId contextId, AdTargeting targeting) {
        AdModule module = MobileLocalNews.getAdModule();
        adSubscription.unsubscribe();
        removeAdBar();
        AdResponse.AppOpen appOpen = contextId == ContextId.FRONT_PAGE ? module.consumeAppOpen() : null;
        if (appOpen != null) {
            LinearLayout overlay = adFrame(Gravity.CENTER, appOpen.getCreateView().invoke(this));
            overlay.setBackgroundColor(0xCC000000);
            overlay.setOnClickListener(v -> findAdContainerView().removeView(v));
            findAdContainerView().addView(overlay, new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        adSubscription = module.getManager().request(contextId, PlacementId.BANNER, targeting)
                .ofType(AdResponse.Banner.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showBanner, e -> Timber.w(e, "Banner request failed"));
    }

    private void showBanner(AdResponse.Banner banner) {
        removeAdBar();
        adBar = adFrame(Gravity.CENTER_HORIZONTAL, banner.getCreateView().invoke(this));
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        params.insetEdge = Gravity.BOTTOM;
        findAdContainerView().addView(adBar, params);
        setDarkMode(darkMode);
        refreshDodging();
    }

    private LinearLayout adFrame(int gravity, View ad) {
        LinearLayout frame = new LinearLayout(this);
        frame.setGravity(gravity);
        frame.addView(ad);
        return frame;
    }

    private void removeAdBar() {
        if (adBar != null) {
            findAdContainerView().removeView(adBar);
            adBar = null;
        }
    }

    /** Moves the container's other bottom views (e.g. the meter bar) up out of the banner's way. */
    protected void refreshDodging() {
        CoordinatorLayout container = findAdContainerView();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            if (child != adBar && (params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                params.dodgeInsetEdges = Gravity.BOTTOM;
            }
        }
        container.requestLayout();
    }

    /** Dark screens show their banner on a dark background. */
    protected void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
        if (adBar != null) {
            adBar.setBackgroundColor(darkMode ? Color.BLACK : Color.WHITE);
        }
    }

    @Override
    protected void onDestroy() {
        adSubscription.unsubscribe();
        super.onDestroy();
    }
}

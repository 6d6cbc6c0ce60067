package com.obdaro.android.mln.application;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Lifecycle;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.PlacementId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.ads.mediation.AdTargeting;
import com.obdaro.android.mln.app.interactor.DelayInteractor;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.google.android.material.appbar.AppBarLayout;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;
import timber.log.Timber;

/** A content screen: it shows ads in its container and may host the audio dash. */
public abstract class InteractionWatchingActivity extends MLNBaseActivity {

    /**
     * Starts unsubscribed, so the first request can unsubscribe it without a null check.
     */
    private Subscription adSubscription = Subscriptions.unsubscribed();
    private final DelayInteractor<Runnable> rotation = new DelayInteractor.Impl<>();
    /** Requests the shown banner's placement again, when its network rotates banners. */
    @Nullable
    private Runnable rotate;
    /**
     * In seconds, taken from the last banner shown.
     */
    private int rotationDelay;
    @Nullable
    private View adBar;
    /**
     * Kept so that a banner shown later gets the screen's dark or light background.
     */
    private boolean darkMode;

    public abstract CoordinatorLayout findAdContainerView();

    /** The frame the audio dash goes in, or null for none. */
    @Nullable
    public Integer getAudioFrameId() {
        return null;
    }

    /**
     * Replaces the screen's banner with the context's banner placement, if a network fills it; on
     * the front page the app-open ad, if one was loaded, shows over the screen first, once, until
     * its close button or the dim around it is tapped.
     */
    protected void configureAdRequest(ContextId contextId, AdTargeting targeting) {
        AdModule module = MobileLocalNews.getAdModule();
        // The old banner goes first and the content loses its banner margin until a new banner is
        // laid out.
        removeAdBar();
        // Only the front page asks for the app-open ad.
        AdResponse.AppOpen appOpen = contextId == ContextId.FRONT_PAGE ? module.consumeAppOpen() : null;
        if (appOpen != null) {
            LinearLayout overlay = adFrame(Gravity.CENTER, appOpen.getCreateView().invoke(this));
            overlay.setOrientation(LinearLayout.VERTICAL);
            // Black at 80% opacity: alpha 0xCC is 204 of 255.
            overlay.setBackgroundColor(0xCC000000);
            // v is the overlay itself, so a tap on the dim around the ad removes it.
            overlay.setOnClickListener(v -> findAdContainerView().removeView(v));
            Button close = new Button(this);
            close.setText(R.string.ad_close);
            // Removes the whole overlay, not just the button.
            close.setOnClickListener(v -> findAdContainerView().removeView(overlay));
            overlay.addView(close, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Added last to the container at full size, so it is drawn over the content and the
            // banner.
            findAdContainerView().addView(overlay, new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The banner is requested even while the app-open ad covers the screen.
        requestBanner(contextId, targeting);
    }

    /**
     * Shows the placement's banner; a network's rotation delay (or a tester's override delay, -1
     * for none) requests it again after that many seconds.
     */
    private void requestBanner(ContextId contextId, AdTargeting targeting) {
        // Dropping the earlier request and rotation first means a late response for an old context
        // cannot replace this banner, and at most one rotation is queued.
        adSubscription.unsubscribe();
        rotation.cancel();
        rotate = null;
        adSubscription = MobileLocalNews.getAdModule().getManager().request(contextId, PlacementId.BANNER, targeting)
                .ofType(AdResponse.Banner.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(banner -> {
                    showBanner(banner);
                    // Each banner brings its own delay, so the next rotation uses the latest one.
                    rotationDelay = banner.getRotationDelay();
                    // Requests again with the same context and targeting. Each banner so schedules
                    // the next, as a chain.
                    rotate = () -> requestBanner(contextId, targeting);
                    // A banner that arrives while paused waits for onResume to schedule its
                    // rotation.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        scheduleRotation();
                    }
                }, e -> Timber.w(e, "Banner request failed"));
    }

    /** Banners rotate while the screen shows: the wait starts only while resumed, stops on pause. */
    private void scheduleRotation() {
        rotation.cancel();
        Integer override = AdvancedSettingsFragment.getOverrideDelay(this);
        // A delay of 0 or below, override or not, means no rotation.
        int delay = override != null ? override : rotationDelay;
        if (rotate != null && delay > 0) {
            rotation.startDelay(Runnable::run, rotate, delay, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming starts the whole wait again, not what was left of it.
        scheduleRotation();
    }

    @Override
    protected void onPause() {
        // Cancelled on pause, so a paused screen never requests banners.
        rotation.cancel();
        super.onPause();
    }

    /** A banner that replaces another keeps the content's margin until its own layout. */
    private void showBanner(AdResponse.Banner banner) {
        if (adBar != null) {
            // The old banner goes, but the content keeps its margin until the new banner's layout
            // calls fitContent.
            findAdContainerView().removeView(adBar);
        }
        adBar = adFrame(Gravity.CENTER_HORIZONTAL, banner.getCreateView().invoke(this));
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // Lets siblings that dodge bottom insets move above the banner; see refreshDodging.
        params.insetEdge = Gravity.BOTTOM;
        // The content margin follows the banner's laid-out height: a 50px banner gives the content
        // a 50px bottom margin, redone on each relayout.
        adBar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                fitContent(bottom - top));
        findAdContainerView().addView(adBar, params);
        // Gives the new banner view the background the screen last chose.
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
            // Without a banner the content reaches the bottom again.
            fitContent(0);
        }
    }

    /** The screen's content (what scrolls under its app bar) ends above the banner. */
    private void fitContent(int bannerHeight) {
        CoordinatorLayout container = findAdContainerView();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            // Only scrolling content is moved, and only a changed margin asks for layout, so the
            // banner's layout listener does not keep requesting layouts.
            if (params.getBehavior() instanceof AppBarLayout.ScrollingViewBehavior && params.bottomMargin != bannerHeight) {
                params.bottomMargin = bannerHeight;
                // Posted because this can run during a layout pass, where a new layout request
                // would not apply in that pass.
                container.post(child::requestLayout);
            }
        }
    }

    /** Moves the container's other bottom views (e.g. the meter bar) up out of the banner's way. */
    protected void refreshDodging() {
        CoordinatorLayout container = findAdContainerView();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            // The banner itself is skipped; only views with bottom gravity dodge it.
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
        // The pending request and rotation are dropped so that neither touches this screen's views
        // after it is destroyed.
        adSubscription.unsubscribe();
        rotation.cancel();
        super.onDestroy();
    }
}

package com.obdaro.android.mln.application;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.android.mln.ads.mediation.AdTargeting;

/** A content screen: it shows ads in its container and may host the audio dash. */
public abstract class InteractionWatchingActivity extends MLNBaseActivity {

    public abstract CoordinatorLayout findAdContainerView();

    /** The frame the audio dash goes in, or null for none. */
    @Nullable
    public Integer getAudioFrameId() {
        return null;
    }

    /** Requests the screen's ads for the context; the ad work comes with the ads issue. */
    protected void configureAdRequest(ContextId contextId, AdTargeting targeting) {
    }

    /** Moves content out of the shown ad's way (ads issue). */
    protected void refreshDodging() {
    }

    /** Dark screens show their ads on a dark background (ads issue). */
    protected void setDarkMode(boolean darkMode) {
    }
}

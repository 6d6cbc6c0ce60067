package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.mln.app.injection.AdModule;

import rx.Observable;

/** Requests the app-open and front-page ads into the ad module; the ad work comes with the ads issue. */
public class AdRequestLoader {
    public static final String TAG = AdRequestLoader.class.getSimpleName();

    public static Observable<LoadingResult> create(Context context, Location location, AdModule adModule) {
        return Observable.fromCallable(() -> new LoadingResult(TAG, AppLoadingActivity.getElapsedMs(),
                activity -> AdModule.AdUpdater.EMPTY.INSTANCE.apply(adModule)));
    }
}

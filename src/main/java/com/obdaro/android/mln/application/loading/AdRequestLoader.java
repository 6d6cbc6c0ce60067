/*
 * Two ad requests become one loading result. Each request's responses are narrowed to the kind it
 * expects and wrapped as updaters. The result's applier later runs those updaters against the ad
 * module on the loading screen, and nothing touches the module before that.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.location.Location;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.PlacementId;
import com.obdaro.android.mln.ads.mediation.AdManager;
import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.ads.mediation.AdTargeting;
import com.obdaro.android.mln.app.injection.AdModule;

import rx.Observable;

/** Requests the app-open and the front-page stream ads into the ad module; no fill leaves them as they are. */
public class AdRequestLoader {
    public static final String TAG = AdRequestLoader.class.getSimpleName();

    public static Observable<LoadingResult> create(Context context, Location location, AdModule adModule) {
        // Taken when create is called, not when the chain is subscribed, so the reported time
        // includes any wait before subscription.
        long startMs = AppLoadingActivity.getElapsedMs();
        AdManager manager = adModule.getManager();
        AdTargeting targeting = AdTargeting.frontpage(location);
        // merge passes on responses from both requests, and ofType drops any response of another
        // kind. An error from either request ends the whole chain with that error. defaultIfEmpty
        // inserts EMPTY when neither request yields a response, so toList emits exactly one
        // non-empty list once both requests complete.
        return Observable.merge(
                manager.request(ContextId.APP_OPEN, PlacementId.APP_OPEN, targeting)
                        .ofType(AdResponse.AppOpen.class).<AdModule.AdUpdater>map(AdModule.AdUpdater.AppOpen::new),
                manager.request(ContextId.FRONT_PAGE, PlacementId.STREAM, targeting)
                        .ofType(AdResponse.Stream.class).<AdModule.AdUpdater>map(AdModule.AdUpdater.FrontPage::new))
                .defaultIfEmpty(AdModule.AdUpdater.EMPTY.INSTANCE)
                .toList()
                .map(updaters -> new LoadingResult(TAG, startMs, activity -> {
                    for (AdModule.AdUpdater updater : updaters) {
                        updater.apply(adModule);
                    }
                }));
    }
}

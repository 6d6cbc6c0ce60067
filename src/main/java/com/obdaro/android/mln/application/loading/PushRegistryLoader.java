/*
 * Runs at subscription, once per subscriber, and compares the push module's current token with the
 * registration id saved in preferences. The result's applier does nothing.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.content.SettingRetriever;

import rx.Observable;

/** Records the device's push token as the push registration when it has changed. */
public class PushRegistryLoader {
    public static final String TAG = PushRegistryLoader.class.getSimpleName();

    public static Observable<LoadingResult> create(Context context, SharedPreferences prefs,
                                                   SettingRetriever settings) {
        return Observable.fromCallable(() -> {
            long startMs = AppLoadingActivity.getElapsedMs();
            // The push module must already be set, because this reads the static field directly.
            PushModule pushModule = MobileLocalNews.getPushModule();
            String token = pushModule.getFcmPushToken().orNull();
            // A missing token, or one equal to the saved id, writes nothing, so the saved time
            // stays that of the last change.
            if (token != null && !token.equals(Persistence.getPushRegistrationId(prefs))) {
                Persistence.setPushRegistration(prefs, token, System.currentTimeMillis());
            }
            return new LoadingResult(TAG, startMs, activity -> { });
        });
    }
}

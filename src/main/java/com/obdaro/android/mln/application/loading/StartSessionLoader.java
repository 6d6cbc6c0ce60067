/*
 * Runs at subscription. The session calls do all the work through their side effects, so the
 * result's applier does nothing.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.android.mln.session.MLNSession;

import rx.Observable;

/** With the settings loaded: configures crash reports and starts a session unless one is live. */
public class StartSessionLoader {
    public static final String TAG = StartSessionLoader.class.getSimpleName();

    public static Observable<LoadingResult> create(Context context) {
        // The application context is kept, so the deferred work holds no reference to the calling
        // activity.
        final Context appContext = context.getApplicationContext();
        return Observable.fromCallable(() -> {
            long startMs = AppLoadingActivity.getElapsedMs();
            MLNSession.configureSentry(appContext);
            // Only an expired session is replaced; getNewInstance is called for its effect, and
            // its return value is dropped.
            if (MLNSession.getExistingInstance(appContext).isExpired(MLNSession.APP_TIMEOUT_LENGTH)) {
                MLNSession.getNewInstance(appContext);
            }
            return new LoadingResult(TAG, startMs, activity -> { });
        });
    }
}

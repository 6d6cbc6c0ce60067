/*
 * Asks the alert service for the app's live tile alert and reports either that alert or that none
 * was found. Impl keeps one request: each new request or cancelRequest unsubscribes the last one.
 * Only the latest receiver hears back, and it does so on the main thread.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.LiveTileAlert;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

/** Fetches the app's live tile. */
public interface LiveTileAlertInteractor {

    void requestLiveTileAlert(AlertReceiver receiver);

    void cancelRequest();

    interface AlertReceiver {
        void onLiveTileAlert(LiveTileAlert alert);

        void onNoAlertFound();
    }

    /** Answers on the main thread; a new request replaces a pending one. */
    class Impl implements LiveTileAlertInteractor {
        private final AppAlertService service;
        private Subscription request = Subscriptions.unsubscribed();

        public Impl(AppAlertService service) {
            this.service = service;
        }

        @Override public void requestLiveTileAlert(AlertReceiver receiver) {
            cancelRequest();
            // firstOrDefault(null) takes only the first alert emitted and turns an empty answer
            // into null. An empty stream, a null first item and an error all end in
            // onNoAlertFound.
            request = service.getLiveTileAlert()
                    .firstOrDefault(null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(alert -> {
                        if (alert == null) {
                            receiver.onNoAlertFound();
                        } else {
                            receiver.onLiveTileAlert(alert);
                        }
                    }, error -> receiver.onNoAlertFound());
        }

        @Override public void cancelRequest() {
            request.unsubscribe();
        }
    }
}

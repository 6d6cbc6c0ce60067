package com.obdaro.android.mln.app.interactor;

import android.content.SharedPreferences;

import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.content.uri.MlnUri;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.threeten.bp.ZonedDateTime;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

/** Fetches the alerts of a piece of content that are still to be seen. */
public interface ContentAlertInteractor {

    void requestAlerts(MlnUri contentUri, Receiver receiver);

    void markAlertAccessed(MlnUri contentUri);

    void cancelRequest();

    interface Receiver {
        /** Never empty. */
        void onAlerts(List<ContentAlert> alerts);

        void onNoAlertsVisible();
    }

    /**
     * An alert is visible until it ends or is opened; the ids of opened alerts are kept in the
     * preferences per content. Answers on the main thread; a new request replaces a pending one.
     */
    class Impl implements ContentAlertInteractor {
        private static final String PREFS_ACCESSED = "ContentAlertInteractor.ACCESSED-";

        private final ContentAlertService service;
        private final SharedPreferences prefs;
        private Subscription request = Subscriptions.unsubscribed();
        /**
         * The id of the first alert of the last non-empty answer; null until one arrives.
         */
        private String shownId;

        public Impl(ContentAlertService service, SharedPreferences prefs) {
            this.service = service;
            this.prefs = prefs;
        }

        @Override public void requestAlerts(MlnUri contentUri, Receiver receiver) {
            cancelRequest();
            // Read once before the request, so alerts marked opened while it runs still pass this
            // filter.
            Set<String> accessed = accessed(contentUri);
            // An alert with no end time stays visible; the current time is read for each alert.
            request = service.getAlerts(contentUri)
                    .filter(alert -> !accessed.contains(alert.getId())
                            && alert.getEndAlertDisplay().transform(end -> end.isAfter(ZonedDateTime.now())).or(true))
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(alerts -> {
                        if (alerts.isEmpty()) {
                            receiver.onNoAlertsVisible();
                        } else {
                            // The first alert is the one shown, so it is the one markAlertAccessed
                            // records.
                            shownId = alerts.get(0).getId();
                            receiver.onAlerts(alerts);
                        }
                    }, error -> receiver.onNoAlertsVisible());
        }

        /** Marks the alert last handed out (the one shown) as opened. */
        @Override public void markAlertAccessed(MlnUri contentUri) {
            // Does nothing before an alert has been handed out.
            if (shownId != null) {
                // The set from getStringSet must not be modified, so a copy is changed and stored.
                Set<String> ids = new HashSet<>(accessed(contentUri));
                ids.add(shownId);
                // The key is the prefix plus the content URI's string form, so each content keeps
                // its own set.
                prefs.edit().putStringSet(PREFS_ACCESSED + contentUri, ids).apply();
            }
        }

        @Override public void cancelRequest() {
            request.unsubscribe();
        }

        private Set<String> accessed(MlnUri contentUri) {
            // Empty when nothing was stored for this content.
            return prefs.getStringSet(PREFS_ACCESSED + contentUri, new HashSet<>());
        }
    }
}

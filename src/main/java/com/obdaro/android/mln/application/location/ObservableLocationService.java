/*
 * Wraps a single location request in an observable. Each subscription registers its own listener
 * for one update, delivered on the main looper. The emitter's cancellation removes that listener
 * when the subscription is cancelled. timeout turns a missing fix into a TimeoutException error
 * after the given time.
 */
package com.obdaro.android.mln.application.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import rx.Emitter;
import rx.Observable;

/** The device's location. The caller holds the location permissions. */
public class ObservableLocationService {
    private final Context context;

    public ObservableLocationService(Context context) {
        // Keeps the application context, so a service can outlive the activity that built it.
        this.context = context.getApplicationContext();
    }

    /** One fix, or an error: no provider, no permission, or no fix within the timeout. */
    public Observable<Location> getLocation(long timeout, TimeUnit unit) {
        return Observable.create((Emitter<Location> emitter) -> {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The first fix emitted also ends the stream.
                    emitter.onNext(location);
                    emitter.onCompleted();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Set before the request is made, so a subscription cancelled at any point after this
            // removes the listener from the manager.
            emitter.setCancellation(() -> manager.removeUpdates(listener));
            try {
                // new Criteria() sets no requirements. A missing permission raises
                // SecurityException, which is a RuntimeException, so it arrives as onError rather
                // than escaping the create call.
                manager.requestSingleUpdate(new Criteria(), listener, Looper.getMainLooper());
            } catch (RuntimeException e) {
                emitter.onError(e);
            }
        }, Emitter.BackpressureMode.LATEST).timeout(timeout, unit);
    }
}

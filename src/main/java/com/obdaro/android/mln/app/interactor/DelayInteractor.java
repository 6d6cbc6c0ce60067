/*
 * Delivers a value to a receiver once a timer fires on the main thread. Impl holds at most one
 * pending timer. Starting a new delay or calling cancel unsubscribes the old one, so that receiver
 * is never called.
 */
package com.obdaro.android.mln.app.interactor;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

/** Hands data back after a delay, on the main thread. */
public interface DelayInteractor<T> {

    /** Replaces any pending delay. */
    void startDelay(Receiver<T> receiver, T data, long delay, TimeUnit unit);

    void cancel();

    interface Receiver<T> {
        void onDelayComplete(T data);
    }

    class Impl<T> implements DelayInteractor<T> {
        private Subscription pending = Subscriptions.unsubscribed();

        @Override public void startDelay(Receiver<T> receiver, T data, long delay, TimeUnit unit) {
            cancel();
            // Because the timer runs on the main thread scheduler, onDelayComplete runs there.
            // Even a zero delay fires later rather than inside startDelay.
            pending = Observable.timer(delay, unit, AndroidSchedulers.mainThread())
                    .subscribe(tick -> receiver.onDelayComplete(data));
        }

        @Override public void cancel() {
            pending.unsubscribe();
        }
    }
}

/*
 * Presents a live tile alert in a stream row, taking it from LiveTileStreamData and refreshing it
 * through LiveTileAlertInteractor. During preparation, an alert whose start time is still ahead is
 * held back by DelayInteractor and shown when the delay ends, while expired or absent alerts clear
 * the data and remove the row. Preparation either completes immediately from a showable cached
 * alert or backgrounds until onLiveTileAlert or onDelayComplete completes it. While a view is
 * attached, each refresh emission requests a fresh alert; detach and cancelPrepare cancel both the
 * pending request and any running delay.
 */
package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import com.obdaro.android.mln.app.interactor.DelayInteractor;
import com.obdaro.android.mln.app.interactor.LiveTileAlertInteractor;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.Optional;
import com.newscycle.android.mln.streams.adapter.StreamAdapter;
import com.newscycle.android.mln.streams.adapter.preparable.Preparable;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

import static org.threeten.bp.ZonedDateTime.now;

public class LiveTilePresenter implements AlertPresenter, Preparable, LiveTileAlertInteractor.AlertReceiver, DelayInteractor.Receiver<LiveTileAlert> {

  private final LiveTileAlertInteractor alertInteractor;
  private final DelayInteractor<LiveTileAlert> delayInteractor;
  private final Observable<String> refreshObservable;

  private WeakReference<AppAlertView> viewRef = new WeakReference<>(null);
  /**
   * Non-null only while preparation is backgrounded; its presence also decides whether a
   * not-yet-started alert is delayed or cleared in onLiveTileAlert.
   */
  private Preparable.PrepListener prepListener;
  private Subscription refreshSubscription;
  private LiveTileStreamData streamData;

  public LiveTilePresenter(LiveTileStreamData streamData, Observable<String> refreshObservable, LiveTileAlertInteractor alertInteractor, DelayInteractor<LiveTileAlert> delayInteractor) {
    this.streamData = streamData;
    this.refreshObservable = refreshObservable;
    this.alertInteractor = alertInteractor;
    this.delayInteractor = delayInteractor;
  }

  /**
   * Opens the target URI only when an alert, its target and a live view all exist; unlike the
   * content alert presenter, the row is left in place afterwards.
   */
  @Override public void launchAlert() {
    LiveTileAlert alert = streamData.getAlert();
    MlnUri targetUri = alert != null ? alert.getTargetUri() : null;

    AppAlertView view = viewRef.get();
    if (targetUri != null && view != null) {
      view.launchUri(targetUri);
    }
  }

  /**
   * Live tiles have no dismissal path, so any caller reaching this gets an IllegalStateException.
   */
  @Override public void dismissAlert() {
    throw new IllegalStateException("Live Tile Alerts aren't dismissible");
  }

  /**
   * A cached alert that is missing or not showable at the current time is cleared before
   * backgrounding; the update request follows in both branches, so even a showable cached alert is
   * refreshed.
   */
  @Override public void prepare(PrepListener prepListener) {
    LiveTileAlert alert = streamData.getAlert();
    if ((alert == null) || (!AppAlerts.shouldShowAlert(alert, now()))) {
      streamData.setAlert(null);
      this.prepListener = prepListener;
      prepListener.onPrepBackgrounded();
    } else {
      showAlert(alert);
      prepListener.onPrepComplete();
    }
    requestAlertUpdate();
  }

  @Override public void cancelPrepare() {
    prepListener = null;
    alertInteractor.cancelRequest();
    delayInteractor.cancel();
  }

  @Override public void attachView(final AppAlertView view) {
    // Detaching first unsubscribes the earlier refresh subscription and cancels pending work
    // before a second view is registered.
    if (viewRef.get() != null) {
      // in case we're double registered somehow
      detach();
    }
    viewRef = new WeakReference<>(view);
    view.setPresenter(this);

    LiveTileAlert alert = streamData.getAlert();
    if ((alert != null) && (AppAlerts.shouldShowAlert(alert, now()))) {
      showAlert(alert);
    } else {
      requestAlertUpdate();
    }

    // Unlike the content presenter there is no retry: an error is logged and ends the
    // subscription, so refreshes stop until the next attach.
    refreshSubscription = refreshObservable.subscribe(new Action1<String>() {
      @Override public void call(String topic) {
        requestAlertUpdate();
      }
    }, new Action1<Throwable>() {
      @Override public void call(Throwable throwable) {
        Timber.e(throwable, "Refresh subscription in live tile alert failed");
      }
    });
  }

  @Override public void detach() {
    viewRef = new WeakReference<>(null);

    if (refreshSubscription != null) {
      refreshSubscription.unsubscribe();
      // Nulling the subscription makes repeated detach calls, including the one attachView may
      // issue, skip the unsubscribe.
      refreshSubscription = null;
    }

    delayInteractor.cancel();
    alertInteractor.cancelRequest();
  }

  @Override public Class<AppAlertView> getViewType() {
    return AppAlertView.class;
  }

  /**
   * The alert is stored before the check, but clearAlert resets it to null and removes the row if
   * it is still not showable after the delay.
   */
  @Override public void onDelayComplete(LiveTileAlert delayData) {
    streamData.setAlert(delayData);
    if (!AppAlerts.shouldShowAlert(delayData, now())) {
      Timber.d("tile alert shouldn't be show after delay alert = %s , now = %s",delayData.getStartDisplay().get(),now());
      clearAlert();
    } else {
      Timber.d("showing delayed alert and telling the prepListener we are ready");
      showAlert(delayData);
      completePrepListener();
    }
  }

  @Override public void onLiveTileAlert(LiveTileAlert alert) {
    ZonedDateTime currentTime = now();
    ZonedDateTime startTime = alert.getStartDisplay().orNull();
    ZonedDateTime endTime = alert.getEndDisplay().orNull();

    // The test uses !isAfter, so an end time exactly equal to now already counts as expired.
    if (endTime != null && !endTime.isAfter(currentTime)) {
      Timber.d("Clearing expired live tile alert");
      clearAlert();

    } else if ((startTime != null) && (startTime.isAfter(currentTime))) {
      if (prepListener != null) {
        // If we are in the middle of preparing, delay the alert appearance until its start time.
        streamData.setAlert(null);
        // The delay is whole seconds plus one: a start 30.4 s away gives getSeconds 30 and a
        // 31-second delay, which ends just after the start time so the recheck in onDelayComplete
        // runs once the alert has begun.
        Duration delay = Duration.between(currentTime, startTime);
        delayInteractor.startDelay(this, alert, delay.getSeconds() + 1, TimeUnit.SECONDS);

        Timber.d("Delaying live tile alert that starts in %d seconds", delay.getSeconds());
      } else {
        Timber.d("Clearing existing alert because the new alert hasn't started yet");
        clearAlert();
      }
    } else {
      // Reached when there is no start time or the start has passed, and the end time is absent or
      // still ahead.
      Timber.d("Showing live alert");
      streamData.setAlert(alert);
      showAlert(alert);
      completePrepListener();
    }
  }

  @Override public void onNoAlertFound() {
    clearAlert();
  }

  /**
   * Does nothing without a live view; tiles always get a null severity, and a missing icon URI
   * falls back to the default icon.
   */
  private void showAlert(LiveTileAlert alert) {
    AppAlertView view = viewRef.get();
    if (view != null) {
      view.setAlertTitle(alert.getTitle());
      view.setBackground(alert.getBackgroundImageUri().orNull());
      view.setSeverity(null);

      Optional<String> iconUri = alert.getIconUri();
      if (iconUri.isPresent()) {
        view.setIcon(iconUri.get());
      } else {
        view.setIcon(AppAlertView.Icon.DEFAULT);
      }
    }
  }

  private void requestAlertUpdate() {
    // Cancelling any pending delay first means a fresh answer replaces a delayed alert instead of
    // racing it.
    delayInteractor.cancel();
    alertInteractor.requestLiveTileAlert(this);
  }

  private void clearAlert() {
    streamData.setAlert(null);
    streamData.removeSelf();
  }

  private void completePrepListener() {
    if (prepListener != null) {
      prepListener.onPrepComplete();
      prepListener = null;
    }
  }

  public static class Factory implements StreamAdapter.PresenterFactory<LiveTileStreamData, AppAlertView, AlertPresenter> {
    private final AppAlertService service;
    private final Observable<String> refreshObservable;

    public Factory(AppAlertService service, Observable<String> refreshObservable) {
      this.service = service;
      this.refreshObservable = refreshObservable;
    }

    /**
     * Each presenter gets its own alert interactor and its own delay instance, while sharing one
     * service and one refresh observable.
     */
    @Override public LiveTilePresenter createPresenter(LiveTileStreamData data) {
      return new LiveTilePresenter(data, refreshObservable, new LiveTileAlertInteractor.Impl(service), new DelayInteractor.Impl<LiveTileAlert>());
    }

    @Override public boolean canCreate(LiveTileStreamData data) {
      return true;
    }

  }
}

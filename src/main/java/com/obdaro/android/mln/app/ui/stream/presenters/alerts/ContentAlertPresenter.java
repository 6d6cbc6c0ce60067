/*
 * Presents a single content alert in a stream row. It fills an AppAlertView from the alert cached
 * in ContentAlertStreamData, fetches alerts through ContentAlertInteractor, and removes its row
 * once the alert is launched, dismissed, expired or reported absent. Preparation completes at once
 * when an alert is already cached; otherwise it backgrounds until onAlerts stores one. While a
 * view is attached, each refresh emission triggers a new request, and detach drops the view,
 * cancels the interactor request and unsubscribes. The nested Factory builds one presenter per
 * stream data item.
 */
package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import android.content.SharedPreferences;

import com.obdaro.android.mln.app.interactor.ContentAlertInteractor;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.content.Article;
import com.google.common.base.Optional;
import com.newscycle.android.mln.streams.adapter.StreamAdapter;
import com.newscycle.android.mln.streams.adapter.preparable.Preparable;

import java.lang.ref.WeakReference;
import java.util.List;

import org.threeten.bp.ZonedDateTime;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import static com.obdaro.android.mln.app.ui.stream.presenters.alerts.AppAlertView.Icon.NEWS;
import static com.obdaro.android.mln.app.ui.stream.presenters.alerts.AppAlertView.Icon.WEATHER;
import static com.obdaro.android.mln.app.ui.stream.presenters.alerts.AppAlertView.Severity.HIGH;
import static com.obdaro.android.mln.app.ui.stream.presenters.alerts.AppAlertView.Severity.LOW;
import static com.obdaro.android.mln.app.ui.stream.presenters.alerts.AppAlertView.Severity.MEDIUM;

public class ContentAlertPresenter implements AlertPresenter, Preparable, ContentAlertInteractor.Receiver {

  private final ContentAlertStreamData streamData;
  private final Observable<String> refreshObservable;
  private final ContentAlertInteractor alertInteractor;

  private WeakReference<AppAlertView> viewRef = new WeakReference<>(null);
  private PrepListener prepCompleteListener = null;
  private Subscription refreshSubscription;
  /**
   * Guards dismissAlert so the row is cleared and removed from the stream at most once, even when
   * launchAlert and onNoAlertsVisible both reach it.
   */
  private boolean removed = false;

  public ContentAlertPresenter(ContentAlertStreamData streamData, Observable<String> refreshObservable, ContentAlertInteractor alertInteractor) {
    this.streamData = streamData;
    this.refreshObservable = refreshObservable;
    this.alertInteractor = alertInteractor;
  }

  @Override public void dismissAlert() {
    if (!removed) {
      streamData.setAlert(null);
      streamData.removeSelf();
      removed = true;
    }
  }

  /**
   * The click action runs only when both an alert and a live view exist, but marking accessed and
   * dismissal happen regardless, so a tap whose view was already collected still removes the row.
   */
  @Override public void launchAlert() {
    ContentAlert alert = streamData.getAlert();

    AppAlertView view = viewRef.get();
    if (alert != null && view != null) {
      view.launchClickAction(alert.getClickAction());
    }

    if (streamData.getContentUri() != null) {
      alertInteractor.markAlertAccessed(streamData.getContentUri());
    }

    dismissAlert();
  }

  @Override public Class<AppAlertView> getViewType() {
    return AppAlertView.class;
  }

  @Override public void detach() {
    viewRef = new WeakReference<>(null);

    // Cancelling here keeps a late interactor answer from driving a presenter that no longer has a
    // view.
    alertInteractor.cancelRequest();

    if (refreshSubscription != null) {
      refreshSubscription.unsubscribe();
    }
  }

  @Override public void attachView(AppAlertView view) {
    viewRef = new WeakReference<>(view);
    view.setPresenter(this);

    ContentAlert alert = streamData.getAlert();
    if (alert != null) {
      showAlert(view, alert);
    } else {
      requestAlerts();
    }

    // retry() resubscribes after an error, so a failing refresh source keeps prompting requests
    // instead of ending the subscription; the emitted topic string itself is ignored.
    refreshSubscription = refreshObservable
        .retry()
        .subscribe(new Action1<String>() {
          @Override public void call(String topic) {
            requestAlerts();
          }
        });
  }

  /**
   * The listener is kept only when nothing is cached, for onAlerts to complete later; a request is
   * issued in both cases, so a cached alert is refreshed too.
   */
  @Override public void prepare(PrepListener prepCompleteListener) {
    if (streamData.getAlert() == null) {
      this.prepCompleteListener = prepCompleteListener;
      prepCompleteListener.onPrepBackgrounded();
    } else {
      prepCompleteListener.onPrepComplete();
    }

    requestAlerts();
  }

  @Override public void cancelPrepare() {
    prepCompleteListener = null;

    alertInteractor.cancelRequest();
  }

  /**
   * Reads only the first element, so the list must hold at least one alert. An end display time
   * already past is treated like no visible alerts and removes the row; for example an end ten
   * minutes ago dismisses, while an absent end time keeps the alert.
   */
  @Override public void onAlerts(List<ContentAlert> alerts) {
    ContentAlert alert = alerts.get(0);

    Optional<ZonedDateTime> endAlertDisplay = alert.getEndAlertDisplay();
    if (endAlertDisplay.isPresent() && endAlertDisplay.get().isBefore(ZonedDateTime.now())) {
      onNoAlertsVisible();

    } else {
      streamData.setAlert(alert);

      // Clearing the listener after completion stops a later refresh from completing preparation a
      // second time.
      if (prepCompleteListener != null) {
        prepCompleteListener.onPrepComplete();
        prepCompleteListener = null;
      }

      AppAlertView view = viewRef.get();
      if (view != null) {
        showAlert(view, alert);
      }
    }
  }

  @Override public void onNoAlertsVisible() {
    dismissAlert();
  }

  /**
   * Without a content URI no request is sent, so this call produces no callback and a backgrounded
   * preparation stays pending.
   */
  private void requestAlerts() {
    if (streamData.getContentUri() != null) {
      alertInteractor.requestAlerts(streamData.getContentUri(), this);
    }
  }

  /**
   * Weather alerts take their icon from WEATHER and their severity from the alert style; every
   * other type gets the news icon at HIGH severity. A missing background image is passed to the
   * view as null.
   */
  private void showAlert(AppAlertView view, ContentAlert alert) {
    AppAlertView.Icon icon;
    AppAlertView.Severity severity;

    if (Article.Type.WEATHER.equals(alert.getType())) {
      icon = WEATHER;
      severity = parseSeverity(alert.getStyle());
    } else {
      icon = NEWS;
      severity = HIGH;
    }

    view.setAlertTitle(alert.getTitle());
    view.setBackground(alert.getBackgroundImageUri().orNull());
    view.setSeverity(severity);
    view.setIcon(icon);
  }

  /**
   * Maps NORMAL, IMPORTANT and WARNING to LOW, MEDIUM and HIGH; any other style throws, and the
   * exception propagates out of showAlert.
   */
  private AppAlertView.Severity parseSeverity(Article.Style style) {
    switch (style) {
      case NORMAL: return LOW;
      case IMPORTANT: return MEDIUM;
      case WARNING: return HIGH;

      default:
        throw new IllegalArgumentException("Unknown Article Style " + style);
    }
  }

  public static class Factory implements StreamAdapter.PresenterFactory<ContentAlertStreamData, AppAlertView, AlertPresenter> {

    private final ContentAlertService alertService;
    private final Observable<String> refreshObservable;
    private final SharedPreferences prefs;

    public Factory(ContentAlertService alertService, Observable<String> refreshObservable,
                   SharedPreferences prefs) {
      this.alertService = alertService;
      this.refreshObservable = refreshObservable;
      this.prefs = prefs;
    }

    /**
     * Each presenter gets its own interactor built from the shared service and preferences, while
     * all presenters share one refresh observable.
     */
    @Override public ContentAlertPresenter createPresenter(ContentAlertStreamData data) {
      return new ContentAlertPresenter(data, refreshObservable,
          new ContentAlertInteractor.Impl(alertService, prefs));
    }

    @Override public boolean canCreate(ContentAlertStreamData data) {
      return true;
    }

  }

}

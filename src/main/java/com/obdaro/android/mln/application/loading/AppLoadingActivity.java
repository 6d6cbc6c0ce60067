/*
 * Runs the app's startup sequence behind a splash screen and then hands off to the next activity.
 * Each time the activity resumes, it starts a watchdog timer and fetches the app settings. It then
 * runs a first group of module loaders in parallel, and a second group of config loaders once the
 * first group completes. Each emitted LoadingResult is applied to this activity and logged, and
 * only when every loader has finished does launchApp start the referring intent and finish. An
 * error or watchdog timeout cancels the pending chains and opens a retry dialog. That dialog shows
 * a log that the nested BlackBoxTree collects from Timber messages of INFO level and above.
 */
package com.obdaro.android.mln.application.loading;

import android.Manifest.permission;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.TesterLoginActivity;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.ComplianceModule;
import com.obdaro.android.mln.app.injection.HomescreenModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.onboarding.utils.OutlineButton;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.location.ObservableLocationService;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.weather.data.CurrentWeatherState;
import com.obdaro.android.mln.weather.radar.RadarProvider;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.newscycle.android.mln.views.utils.AppThemeTinter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Completable;
import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Loads the app settings and modules behind a splash screen, guarded by a watchdog timeout,
 * then launches the app. Failures show an error dialog with a retry option and a debug log.
 */
public class AppLoadingActivity extends AppCompatActivity {
    /**
     * Base watchdog timeout in seconds. startWatchdog multiplies it by 2 raised to the current
     * error count.
     */
    private static final int TIMEOUT_FACTOR = 60; // Seconds
    /**
     * Timestamped log line format. For example, 250 ms and "x" produce "[t+  250 ms] x"; the width
     * 5 pads shorter numbers with spaces.
     */
    private static final String TS_FORMAT = "[t+%5d ms] %s";

    public static final String TAG = AppLoadingActivity.class.getSimpleName();
    /**
     * Extra key under which newIntent stores the intent that launchApp starts once loading
     * finishes.
     */
    private static final String EXTRA_REFERRING_INTENT = TAG + ".EXTRA_REFERRING_INTENT";

    /**
     * Result code set when the user backs out of this screen with no fragment back stack, so the
     * caller can tell a user exit from RESULT_OK.
     */
    public static final int RC_USER_EXIT = 42;
    /**
     * Provider name given to Locations built from the settings defaults rather than from a
     * detected fix.
     */
    public static final String MLN_SETTING_LOCATION_PROVIDER = "MLN-SETTINGS";

    /**
     * Static, so it is shared by every instance and read by BlackBoxTree. startAppInitialization
     * resets and restarts it, so all timestamps are relative to the latest attempt.
     */
    private static final Stopwatch loadingStopwatch = Stopwatch.createUnstarted();

    private static final Action1<LoadingResult> DEFERRED_LOADER_ACTION = new Action1<LoadingResult>() {
        @Override
        public void call(LoadingResult loadingResult) {
            Timber.i("Deferred loading result > %s", loadingResult.getCompletionMessage(getElapsedMs()));
        }
    };
    private static final Action1<Throwable> DEFERRED_LOADER_ERROR = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            Timber.e(throwable, "Failed to complete deferred loaders");
        }
    };
    /**
     * Null while no dialog exists. dismissErrorDialog sets it back to null, so the next failure
     * builds a new dialog.
     */
    private AppCompatDialog mErrorDialog = null;
    /**
     * Created in onResume and unsubscribed and nulled in onPause.
     */
    private CompositeSubscription initializationSubscriptions = null;
    /**
     * Holds the settings, module-loader and config-loader subscriptions of the current attempt.
     * Pause, retry and errors clear it, so results from an abandoned attempt never reach the
     * callbacks.
     */
    private CompositeSubscription loadingSubscriptions = null;
    /**
     * Set once in onCreate from the launching intent's extra; absent when newIntent was called
     * without a referring intent.
     */
    private Optional<Intent> referIntentOptional;
    /**
     * Non-null only while a watchdog timer is pending; stopWatchdog unsubscribes it and logs the
     * cancellation.
     */
    private Subscription watchdogSubscription;
    /**
     * Planted into Timber in onCreate and uprooted in onDestroy; its trace becomes the log section
     * of the error dialog.
     */
    private BlackBoxTree blackBoxTree;
    /**
     * Posted with a delay by fadeSplashIcon; startWatchdog and stopWatchdog remove it, so the
     * spinner appears only if loading is still running a second after the splash fade begins.
     */
    private final Runnable showSpinnerRunnable = new Runnable() {
        @Override
        public void run() {
            showProgressSpinner();
        }
    };
    /**
     * Failures within this activity instance. It doubles the watchdog timeout per failure and
     * reveals the report button from the third failure on. It is reset only in onCreate, so it
     * survives pause and resume.
     */
    private int appErrorCount;
    /**
     * Toggled by a long press on the dialog's debug frame. It is not reset when the dialog is
     * rebuilt, so the chosen state carries over to later errors.
     */
    private boolean showingDebugErrorText = false;
    private ProgressBar progressBarView;
    private ValueAnimator splashFadeAnimator;
    private Drawable splashIconDrawable;
    private Drawable splashShadowDrawable;
    private Drawable sponsoredSplashDrawable;
    private View appBarView;
    private Toolbar toolbar;

    public static Intent newIntent(Context context) {
        return newIntent(context, null);
    }

    /**
     * The referring intent travels as a Parcelable extra; with null, no extra is added and no
     * referral is launched later.
     */
    public static Intent newIntent(Context context, Intent referringIntent) {
        Intent loadingIntent = new Intent(context, AppLoadingActivity.class);
        if (referringIntent != null) {
            loadingIntent.putExtra(EXTRA_REFERRING_INTENT, referringIntent);
        }
        return loadingIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives an absent Optional, which launchApp treats as "nothing to launch".
        referIntentOptional = Optional.fromNullable((Intent) getIntent().getParcelableExtra(EXTRA_REFERRING_INTENT));
        appErrorCount = 0;
        // Planting before any loading starts lets every INFO or higher Timber call in the process
        // be recorded for the error dialog.
        Timber.plant(blackBoxTree = new BlackBoxTree());
        setContentView(R.layout.loading_page);

        appBarView = findViewById(R.id.appbar);
        progressBarView = findViewById(R.id.progressSpinner);
        // The sponsored or plain layered background is chosen at build time. The splash layers are
        // pulled out of it so fadeSplashIcon can change their alpha individually.
        LayerDrawable windowBackgroundWithSplashIcon = (LayerDrawable)
                ContextCompat.getDrawable(this, BuildConfig.HAS_SPONSORED_SPLASH
                        ? R.drawable.app_open_sponsored_window_background
                        : R.drawable.app_open_window_background);

        splashShadowDrawable = windowBackgroundWithSplashIcon.findDrawableByLayerId(R.id.splashShadowLayer);
        splashIconDrawable = windowBackgroundWithSplashIcon.findDrawableByLayerId(R.id.splashIconLayer);
        // Looked up by layer id; the fade listener null-checks this one before using it.
        sponsoredSplashDrawable = windowBackgroundWithSplashIcon.findDrawableByLayerId(R.id.splashSponsoredLayer);

        // The LayerDrawable is installed as the window background, so alpha changes on its layers
        // show directly on screen.
        getWindow().setBackgroundDrawable(windowBackgroundWithSplashIcon);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Clears the title so the toolbar that fades in shows no text.
            actionBar.setTitle(null);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removes any error dialog left from an earlier visit; onResume then starts a fresh
        // attempt.
        dismissErrorDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume begins loading from the start, because onPause has already cancelled the
        // previous attempt's chains and watchdog.
        initializationSubscriptions = new CompositeSubscription();
        startAppInitialization();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause stops callbacks, the watchdog and dialogs from firing while the
        // screen is not in front.
        if (initializationSubscriptions != null) {
            initializationSubscriptions.unsubscribe();
            initializationSubscriptions = null;
        }

        if (loadingSubscriptions != null) {
            loadingSubscriptions.clear();
            loadingSubscriptions = null;
        }
        // Also removes the pending spinner runnable, even when no watchdog is running.
        stopWatchdog("Screen pause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the tree keeps Timber from holding the destroyed activity's logger.
        if (blackBoxTree != null) {
            Timber.uproot(blackBoxTree);
            blackBoxTree = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Only marks a user exit when the back press would leave the activity rather than pop a
        // fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setResult(RC_USER_EXIT);
        }
        super.onBackPressed();
    }

    /**
     * Returns -1 before the stopwatch has first been started; after that it returns milliseconds
     * since the last startAppInitialization.
     */
    public static long getElapsedMs() {
        if (loadingStopwatch == null || !loadingStopwatch.isRunning()) {
            return -1;
        }
        return loadingStopwatch.elapsed(TimeUnit.MILLISECONDS);
    }

    private Observable<Location> getLocation(SettingRetriever settingRetriever) {
        // The default Location is built eagerly here, so its timestamp is the call time. Missing
        // or unparsable settings fall back to the BuildConfig coordinates inside
        // createDefaultLocation.
        Observable<Location> defaultLocation = Observable.just(createDefaultLocation(
                settingRetriever.getSettingForKey("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE),
                settingRetriever.getSettingForKey("DEFAULT_LONGITUDE", RxDataUtils.STRING_AS_DOUBLE),
                MLN_SETTING_LOCATION_PROVIDER
        ));
        // Detection runs only when both fine and coarse location are granted; with either one
        // missing, the settings default is used.
        if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            Timber.d("Attempting to detect location for app");
            // Detection is bounded at 5 seconds, and any error, including that timeout, switches
            // to the default location instead of failing the weather loader.
            return new ObservableLocationService(this)
                    .getLocation(5, TimeUnit.SECONDS)
                    .onErrorResumeNext(defaultLocation);
        } else {
            Timber.d("Using default location because we don't have permission");
        }
        return defaultLocation;
    }

    /**
     * Only writes the string to the timestamped log, which BlackBoxTree records; no view text is
     * changed.
     */
    private void setLoadingText(int stringId) {
        log(getElapsedMs(), getString(stringId));
    }

    private void log(long msSinceStart, String message) {
        Timber.i(TS_FORMAT, msSinceStart, message);
    }

    /**
     * Uses the stopwatch time, so the message lands in the trace with its offset from the current
     * attempt.
     */
    private void startWatchdog() {
        // Cancels any earlier timer first, so at most one watchdog is pending. With 0, 1 and 2
        // prior errors, the timeout works out to 60, 120 and 240 seconds.
        stopWatchdog("Reset due to watchdog start");
        final int timeout = (int) (Math.pow(2, appErrorCount) * TIMEOUT_FACTOR);
        Timber.d("Setting watchdog with timeout of %d (error count is %d)", timeout, appErrorCount);
        // The timer fires on the main thread, because showLoadingError touches views and the
        // dialog.
        watchdogSubscription = Completable.timer(timeout, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        showLoadingError("Loading timeout", new TimeoutException("Failed to load app after" + timeout + " seconds"));
                    }
                });
        // The spinner is hidden at the start of each attempt and reappears only through
        // fadeSplashIcon's delayed runnable.
        progressBarView.removeCallbacks(showSpinnerRunnable);
        hideProgressSpinner();
    }

    /**
     * The log line is written only when a timer was actually cancelled. The spinner callback is
     * removed in every case, so a completed or failed attempt does not show it later.
     */
    private void stopWatchdog(String message) {
        if (watchdogSubscription != null) {
            watchdogSubscription.unsubscribe();
            watchdogSubscription = null;
            log(getElapsedMs(), String.format("Canceling app load watchdog (%s)", message));
        }
        progressBarView.removeCallbacks(showSpinnerRunnable);
    }

    private void fadeSplashIcon() {
        // The animator is created and started only once per instance, so retries keep the splash
        // already faded; the spinner timer below is restarted on every call.
        if (splashFadeAnimator == null) {
            Timber.d("Fading splash icon");
            splashFadeAnimator = ValueAnimator.ofFloat(1f, 0f);
            splashFadeAnimator.setDuration(500);
            splashFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // The splash layers go from 255 to 0 alpha while the app bar goes from 0 to 1.
                    // For example, at val 0.5 the layers get 127 and the app bar gets 0.5.
                    float val = (Float) valueAnimator.getAnimatedValue();
                    int intVal = (int) (val * 255);
                    splashIconDrawable.setAlpha(intVal);
                    splashShadowDrawable.setAlpha(intVal);
                    if (sponsoredSplashDrawable != null) {
                        sponsoredSplashDrawable.setAlpha(intVal);
                    }
                    appBarView.setAlpha(1f - val);
                }
            });

            splashFadeAnimator.start();
        }
        Timber.d("Starting progress spinner timer");
        progressBarView.removeCallbacks(showSpinnerRunnable);
        // Replaces any pending post, so the spinner shows 1000 ms after the latest call unless a
        // watchdog start or stop removes it first.
        progressBarView.postDelayed(showSpinnerRunnable, 1000);
    }

    private void hideProgressSpinner() {
        progressBarView.setVisibility(View.GONE);
    }

    private void showProgressSpinner() {
        Timber.d("Showing progressing spinner");
        progressBarView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the theme tinter from the settings, the tint color resource, the persisted debug
     * color and inversion overrides, and the build-time inversion flag. It tints this screen's
     * toolbar and spinner and stores the tinter on the application singleton.
     */
    private void setLocalAppTint(SettingRetriever settingRetriever) {
        SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(this);
        boolean invertColors = BuildConfig.APP_TINT_INVERTED;
        Boolean persistedTintInversion = Persistence.getDebugTintOverride(sharedPreferences);
        String debugOverrideTint = Persistence.getDebugColorOverride(sharedPreferences);
        int defaultColor = ContextCompat.getColor(this, R.color.color_tint);
        AppThemeTinter appThemeTinter = AppThemeParser.fromSettings(
                settingRetriever,
                defaultColor,
                debugOverrideTint,
                invertColors,
                persistedTintInversion);
        appThemeTinter.tintActivity(this, toolbar);

        progressBarView.setIndeterminateDrawable(appThemeTinter.tintDrawable(progressBarView.getIndeterminateDrawable()));
        MobileLocalNews mobileLocalNews = MobileLocalNews.getInstance(this);
        mobileLocalNews.setAppThemeTint(appThemeTinter);

    }

    private void startAppInitialization() {
        // Drops subscriptions from a previous attempt before starting over; on retry the callbacks
        // of the old chains no longer run.
        if (loadingSubscriptions != null) {
            loadingSubscriptions.clear();
        }
        startWatchdog();
        // The trace is cleared after startWatchdog, so any cancellation line that call logged is
        // dropped; the dialog log covers only this attempt.
        blackBoxTree.clear();
        loadingStopwatch.reset().start();
        log(getElapsedMs(), "Starting app initialization");
        loadingSubscriptions = new CompositeSubscription();
        // Grab our setting retriever from the application level subject
        final MobileLocalNews mobileLocalNews = MobileLocalNews.getInstance(this);
        // toSingle makes the settings update fail through onError unless it emits exactly one
        // item. Results are handled on the main thread because the success path tints views and
        // starts animations.
        Subscription updateSettings = mobileLocalNews.updateAppSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
                .subscribe(new SingleSubscriber<ContentWarden>() {
                    @Override
                    public void onSuccess(final ContentWarden wrappedSettings) {
                        // The settings are stored on the application before the module loaders
                        // run, because those loaders read the setting retriever from the
                        // application.
                        mobileLocalNews.setAppContent(wrappedSettings);
                        setLocalAppTint(wrappedSettings);
                        setLoadingText(R.string.settings_loaded);
                        fadeSplashIcon();
                        startAppModuleLoaders(wrappedSettings);
                    }

                    @Override
                    public void onError(Throwable error) {
                        // A settings failure goes straight to the error dialog; no module loaders
                        // are started.
                        showLoadingError("startAppInitialization", error);
                    }
                });
        loadingSubscriptions.add(updateSettings);
    }

    /**
     * First loading stage: it runs the weather, push, ad, homescreen and compliance loaders in
     * parallel. Only after all of them complete does it move on to startConfigLoaders.
     */
    private void startAppModuleLoaders(ContentWarden settings) {
        final SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(this);
        final SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();
        final MobileLocalNews mln = MobileLocalNews.getInstance(this);


        // One-time migration to the string preference: an old boolean autoplay value becomes the
        // enabled or disabled string and the old entry is removed. With no old value, autoplay
        // starts enabled. Once written, the key exists and this block is skipped.
        if (!sharedPreferences.contains(getString(R.string.cnt_autoplay))) {
            String autoplaySetting;
            if (Persistence.autoPlayExists(sharedPreferences)) {
                Boolean autoPlayOverride = Persistence.getAutoPlay(sharedPreferences);
                Persistence.removeAutoPlay(sharedPreferences);
                autoplaySetting = autoPlayOverride ? getString(R.string.enabled_value) : getString(R.string.disabled_value);
            } else {
                autoplaySetting = getString(R.string.enabled_value);
            }
            sharedPreferences.edit().putString(getString(R.string.cnt_autoplay), autoplaySetting).apply();
        }

        ImmutableList.Builder<Observable<LoadingResult>> loadingObservables = new ImmutableList.Builder<>();

        // The weather loader waits for a location. The location, detected or default, is first
        // stored on the application so that later stages, such as AdRequestLoader, can read it.
        Observable<LoadingResult> locationToWeather = getLocation(settingRetriever)
                .doOnNext(new Action1<Location>() {
                    @Override
                    public void call(Location location) {
                        log(getElapsedMs(), "Received Location and setting on MobileLocalNews");
                        mln.setDetectedLocation(location);
                    }
                })
                .flatMap(new Func1<Location, Observable<LoadingResult>>() {
                    @Override
                    public Observable<LoadingResult> call(Location location) {
                        return WeatherModuleLoader.create(
                                AppLoadingActivity.this,
                                sharedPreferences,
                                settingRetriever,
                                location
                        );
                    }
                });
        loadingObservables.add(locationToWeather);
        loadingObservables.add(PushModuleLoader.create(AppLoadingActivity.this, settingRetriever, settings));
        loadingObservables.add(AdModuleLoader.loader(AppLoadingActivity.this, settingRetriever));
        loadingObservables.add(HomescreenModule.Loader.load(settingRetriever));
        loadingObservables.add(ComplianceModule.Loader.load(settingRetriever, Persistence.hasShownCcpa(sharedPreferences)));
        log(getElapsedMs(), "Starting app module loaders");
        // All five loaders run at once. The first error ends the merge and unsubscribes the
        // others, and onCompleted fires only after every loader has completed.
        Subscription moduleLoaders = Observable.merge(loadingObservables.build())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LoadingResult>() {
                    @Override
                    public void onCompleted() {
                        log(getElapsedMs(), "Finished app module loaders");
                        startConfigLoaders();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // If building or showing the error dialog itself throws, the activity
                        // finishes instead of staying on a stuck splash.
                        try {
                            showLoadingError("AppModuleLoaders", e);
                        } catch (Throwable throwable) {
                            Timber.e(throwable, "Failed to show loading error due");
                            AppLoadingActivity.this.finish();
                        }
                    }

                    @Override
                    public void onNext(LoadingResult loadingResult) {
                        // Each result is applied to this activity as it arrives, before the next
                        // stage starts, so the modules set here are available in
                        // startConfigLoaders.
                        loadingResult.applyResult(AppLoadingActivity.this);
                        logLoadingResult(loadingResult);
                    }
                });
        loadingSubscriptions.add(moduleLoaders);
    }

    /**
     * Absent latitude or longitude Optionals fall back to the BuildConfig defaults. Altitude,
     * accuracy, bearing and speed are zeroed, and the time is now.
     */
    private Location createDefaultLocation(Optional<Double> latitude, Optional<Double> longitude, String provider) {
        Location location = new Location(provider);
        location.setLatitude(latitude.or(BuildConfig.DEFAULT_LATITUDE));
        location.setLongitude(longitude.or(BuildConfig.DEFAULT_LONGITUDE));
        location.setAltitude(0);
        location.setAccuracy(0);
        location.setBearing(0);
        location.setSpeed(0);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Second loading stage: it reads the modules stored by the first stage from the application.
     * When every loader here completes, loading is finished.
     */
    private void startConfigLoaders() {
        final OkNetwork okNetwork = MobileLocalNews.getNetworkService();
        final SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(this);
        final SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();
        final ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
        final WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        final PushModule appPushModule = MobileLocalNews.getPushModule();
        final AdModule appAdModule = MobileLocalNews.getAdModule();

        ImmutableList.Builder<Observable<LoadingResult>> loadingObservables = new ImmutableList.Builder<>();

        loadingObservables.add(StartSessionLoader.create(this));
        CurrentWeatherState weatherState = weatherModule.getState();
        ChannelManager weatherManager = appPushModule.getPushManager().weatherManager;
        Optional<String> activeWeatherChannelId = weatherState.getUserActivatedChannelId();
        // If the user's chosen weather channel is not tracked by the push weather manager, the
        // weather state switches to the channel resolved from location before the loaders run.
        if (activeWeatherChannelId.isPresent() && !weatherManager.isTrackingChannel(activeWeatherChannelId.get())) {
            Timber.w("Selected channel isn't in the ChannelManager, Setting current to be the resolved channel");
            weatherState.activateResolvedLocationChannel();
        }
        loadingObservables.add(ArticleTemplateLoader.loadArticle(okNetwork, settingRetriever, contentRetriever));
        loadingObservables.add(PushRegistryLoader.create(this, sharedPreferences, settingRetriever));
        loadingObservables.add(RadarProvider.Loader.loadProvider(okNetwork, settingRetriever, weatherModule));
        loadingObservables.add(AdRequestLoader.create(AppLoadingActivity.this, MobileLocalNews.getDetectedLocation(), appAdModule));

        List<Observable<LoadingResult>> appLoaders = loadingObservables.build();

        log(getElapsedMs(), String.format(Locale.US, "Starting %d application loaders", appLoaders.size()));

        // Subscription happens on the io scheduler and results are delivered on the main thread,
        // so applyResult and the dialog run on the UI thread.
        Subscription appLoaderSubscription = Observable.merge(appLoaders)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<LoadingResult>() {
                    @Override
                    public void onCompleted() {
                        // Runs only after all config loaders have completed; any error goes to
                        // onError instead and never reaches this.
                        setLoadingActivityComplete();

                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoadingError("ConfigLoaders", e);
                    }

                    @Override
                    public void onNext(LoadingResult loadingResult) {
                        loadingResult.applyResult(AppLoadingActivity.this);
                        logLoadingResult(loadingResult);
                    }
                });
        loadingSubscriptions.add(appLoaderSubscription);
    }

    private void logLoadingResult(LoadingResult loadingResult) {
        // The completion message receives the elapsed time so each result can report when it
        // finished.
        String msg = loadingResult.getCompletionMessage(getElapsedMs());
        log(getElapsedMs(), msg);
    }

    /**
     * The watchdog is stopped before the app is marked loaded and launched, so a late timer cannot
     * open an error dialog over the handoff.
     */
    private void setLoadingActivityComplete() {
        stopWatchdog("Loading complete");
        MobileLocalNews mobileLocalNews = MobileLocalNews.getInstance(this);
        mobileLocalNews.setLoadingComplete();
        launchApp();

    }

    /**
     * Records a session event, starts the referring intent if one was given, counts an app open,
     * and finishes with RESULT_OK. The fade transition is set after finish so that it applies to
     * this exit.
     */
    private void launchApp() {
        MLNSession mlnSession = MLNSession.getExistingInstance(this);
        mlnSession.recordEvent(mlnSession.getEventFactory().createInternalEvent(AppLoadingActivity.class.getSimpleName(), "Loading complete, launching app"));

        ImmutableList.Builder<Intent> nextActivityIntents = ImmutableList.builder();

        if (referIntentOptional.isPresent()) {
            nextActivityIntents.add(referIntentOptional.get());
        }
        SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(this);
        List<Intent> intents = nextActivityIntents.build();
        // A single intent is started directly; more than one is passed to MlnUriIntents; with
        // none, the activity only finishes and returns its result.
        if (intents.size() == 1) {
            startActivity(intents.get(0));
        } else if (intents.size() > 1) {
            MlnUriIntents.launchIntents(this, intents);
        }
        Persistence.incrementAppOpenCount(sharedPreferences);
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.no_fade_out);
        hideProgressSpinner();
    }

    /**
     * Cancels the attempt, stops the watchdog and counts the error, which doubles the next
     * watchdog timeout. It then fills a reused or new dialog with the action, the message, this
     * attempt's trace and the stack trace.
     */
    private void showLoadingError(String action, Throwable throwable) {
        if (loadingSubscriptions != null) {
            loadingSubscriptions.clear();
            loadingSubscriptions = null;
        }
        stopWatchdog("Loading Failed");
        appErrorCount++;

        if (mErrorDialog == null) {
            mErrorDialog = createErrorDialog();
        }

        TextView debugText = mErrorDialog.findViewById(R.id.debug_text);
        View reportIssueButton = mErrorDialog.findViewById(R.id.report_issue_button);
        if (reportIssueButton != null) {
            // The report button appears from the third failure onward; for example, the first two
            // errors hide it and the third shows it.
            reportIssueButton.setVisibility(appErrorCount >= 3 ? View.VISIBLE : View.GONE);
        }
        String throwableMessage = throwable.getMessage();
        // Falls back to toString when the exception has no message, so the first line always names
        // something.
        if (Strings.isNullOrEmpty(throwableMessage)) {
            throwableMessage = throwable.toString();
        }

        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(String.format("Action %s failed with message: %s\n\n", action, throwableMessage));
        errorMsg.append("Log: \n");
        // getTrace returns a copy, so logging from other threads while this loop runs does not
        // disturb the iteration.
        for (String errorTraceLine : blackBoxTree.getTrace()) {
            errorMsg.append(errorTraceLine).append("\n");
        }
        errorMsg.append("\n\nException:  \n");
        errorMsg.append(Throwables.getStackTraceAsString(throwable));
        debugText.setText(errorMsg.toString());
        // setDebugTextState runs after the error-count check above; it shows the report button
        // while the debug toggle is on and otherwise keeps that check's result.
        setDebugTextState();
        // Hides the app-select button on every error.
        setAppSelect();
        // Skips showing the dialog while the activity is finishing, because showing a window for a
        // finishing activity can fail.
        if (!isFinishing()) {
            mErrorDialog.show();
        }


        Timber.e(throwable, "%s failed with the exception", action);
    }

    /**
     * Builds the full-screen error dialog and wires its buttons: retry, app select, report issue,
     * and a long press that toggles the debug text. Cancelling the dialog finishes the activity.
     */
    private AppCompatDialog createErrorDialog() {
        final AppCompatDialog errorDialog = new AppCompatDialog(this, R.style.AppTheme);
        errorDialog.setContentView(R.layout.loading_failed_dialog);
        errorDialog.setCancelable(true);
        // Tap Listener

        OutlineButton retryButton = errorDialog.findViewById(R.id.retry_button);
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new attempt starts before the dialog is dismissed. Dismissal nulls the
                    // dialog field, so a later failure builds a new dialog.
                    startAppInitialization();
                    dismissErrorDialog();
                }
            });
            retryButton.setColor(ContextCompat.getColor(AppLoadingActivity.this, R.color.color_tint));
        }

        OutlineButton appSelectButton = errorDialog.findViewById(R.id.select_app_button);
        if (appSelectButton != null) {
            appSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the app id, opens the tester login screen and finishes this activity.
                    Intent launchLogin = TesterLoginActivity.newIntent(v.getContext().getApplicationContext());
                    MobileLocalNews mobileLocalNews = MobileLocalNews.getInstance(v.getContext());
                    mobileLocalNews.setAppId(null);
                    dismissErrorDialog();
                    startActivity(launchLogin);
                    finish();
                }
            });
            appSelectButton.setColor(ContextCompat.getColor(AppLoadingActivity.this, R.color.color_tint));
        }

        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // Debug Features
        final TextView debugText = errorDialog.findViewById(R.id.debug_text);
        OutlineButton reportIssueButton = errorDialog.findViewById(R.id.report_issue_button);
        if (reportIssueButton != null) {
            // Sends the dialog's debug text by email through a share chooser, using the support
            // address from the SUPPORT_EMAIL setting when available.
            reportIssueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String errorText = "Failed to find DebugText dialog, did the layout change?";
                    Preconditions.checkNotNull(debugText, errorText);
                    String supportEmailAddress = "help@support.example";
                    // Any failure reading the setting, including an absent value from get(),
                    // leaves the built-in address in place.
                    try {
                        supportEmailAddress = MobileLocalNews.getSettingRetriever().getSettingForKey("SUPPORT_EMAIL").get();
                    } catch (Exception e) {
                        // Do nothing. use default support address
                    }

                    String body = (String) debugText.getText();
                    ShareCompat.IntentBuilder.from(AppLoadingActivity.this)
                            .addEmailTo(supportEmailAddress)
                            .setType("message/rfc822")
                            .setSubject(getString(R.string.app_start_support_title, BuildConfig.APP_NAME, "v4.35.5.2"))
                            .setText(body)
                            .startChooser();
                }
            });
            reportIssueButton.setColor(ContextCompat.getColor(AppLoadingActivity.this, R.color.color_tint));
        }
        View debugFrame = errorDialog.findViewById(R.id.debug_frame);
        // The long press flips the debug flag, gives haptic feedback and re-applies the
        // visibility. Returning true consumes the press.
        debugFrame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showingDebugErrorText = !showingDebugErrorText;
                setDebugTextState();
                return true;
            }

        });


        return errorDialog;
    }

    /**
     * Always hides the select-app button; it needs mErrorDialog to be set.
     */
    private void setAppSelect() {
        View selectButton = mErrorDialog.findViewById(R.id.select_app_button);
        selectButton.setVisibility(View.GONE);
    }

    /**
     * With debug text on, the wifi icon dims to 0.3 and the log and report button show. With it
     * off, the log is hidden and the report button follows the third-error rule.
     */
    private void setDebugTextState() {
        View wifiIcon = mErrorDialog.findViewById(R.id.wifi_icon);
        View debugTextFrame = mErrorDialog.findViewById(R.id.debug_text_scroller);
        View reportIssueButton = mErrorDialog.findViewById(R.id.report_issue_button);
        if (showingDebugErrorText) {
            wifiIcon.setAlpha(0.3f);
            debugTextFrame.setVisibility(View.VISIBLE);
            reportIssueButton.setVisibility(View.VISIBLE);
        } else {
            wifiIcon.setAlpha(1f);
            debugTextFrame.setVisibility(View.GONE);
            reportIssueButton.setVisibility(appErrorCount >= 3 ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Nulling the field makes showLoadingError create a new dialog next time instead of reusing a
     * dismissed one.
     */
    private void dismissErrorDialog() {
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }

    /**
     * Stores the loaded article template on the application singleton.
     */
    protected void primeArticleTemplate(ArticleTemplate articleTemplate) {
        MobileLocalNews.getInstance(this).setArticleTemplate(articleTemplate);
    }

    /**
     * Stores a loaded module on the application singleton. Public so code outside this class can
     * call it with this activity.
     */
    public void applyWeatherModule(WeatherModule weatherModule) {
        MobileLocalNews.getInstance(this).setWeatherModule(weatherModule);
    }

    public void applyPushModule(PushModule pushModule) {
        MobileLocalNews.getInstance(this).setPushModule(pushModule);
    }

    public void applyAdModule(AdModule adModule) {
        MobileLocalNews.getInstance(this).setAdModule(adModule);
    }

    public void applyHomescreenModule(HomescreenModule homescreenModule) {
        MobileLocalNews.getInstance(this).setHomescreenModule(homescreenModule);

    }

    public void applyComplianceModule(ComplianceModule complianceModule) {

        MobileLocalNews.getInstance(this).setComplianceModule(complianceModule);
    }

    /**
     * Timber tree that keeps INFO and higher messages, each stamped with the loading stopwatch
     * time. It also keeps any attached exception stack traces, which showLoadingError turns into
     * the dialog's log.
     */
    private static class BlackBoxTree extends Timber.Tree {

        /**
         * For example, 1234 ms and "x" give "[  1234] x", and a stopped stopwatch gives "[    -1]
         * x".
         */
        private static final String MSG_FORMAT = "[%6d] %s";

        private List<String> trace;

        public BlackBoxTree() {
            // Synchronized because Timber calls can come from loader threads while the main thread
            // clears or copies the list.
            trace = Collections.synchronizedList(new ArrayList<String>(32));
        }

        public void clear() {
            trace.clear();
        }

        /**
         * Returns a snapshot copy, so callers iterate without holding the list's lock.
         */
        public Iterable<String> getTrace() {
            return ImmutableList.copyOf(trace);
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // VERBOSE and DEBUG are dropped, so Timber.d calls never appear in the error dialog.
            if (priority < Log.INFO) {
                return; //We only want to care about Info or higher
            }

            trace.add(String.format(Locale.getDefault(), MSG_FORMAT, getElapsedMs(), message));
            // A throwable adds two more entries: a separator line and the full printed stack trace
            // as one string.
            if (t != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                trace.add("--------------- Exception --------------");
                trace.add(sw.toString());
            }
        }
    }
}

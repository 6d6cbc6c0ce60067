/*
 * Keeps one analytics session per process and passes its lifecycle calls and events to a list of
 * recorders. The static factory methods build an instance under a shared lock. They either reuse
 * the most recent stored session record or start a new one, then attach recorders and a paywall
 * chosen from remote settings and a local override. Every event, start and end moves the session's
 * end time forward, and isExpired measures against that end time. Session records are written as
 * JSON on a background thread through a serialized queue that end completes.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.debug.DebugUtils;
import com.obdaro.android.mln.session.chartbeat.ChartbeatAnalyticRecorder;
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder;
import com.obdaro.android.mln.session.doapp.analytics.CounterRecorder;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.firebase.FirebaseAnalyticsRecorder;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsRecorder;
import com.obdaro.android.mln.session.google.measurement.GoogleMeasurementRecorder;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastAnalyticsRecorder;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.tools.data.PlayServicesUtils;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.StringUtils;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallService;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;

import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

import timber.log.Timber;

/**
 * This class is the underlying engine that provides the functionality of
 * various metrics recorders.
 * It allows dynamic registration of recorders via the
 * {@link #addRecorder(com.obdaro.android.mln.session.EventRecorder)} method. Events in which a
 * recorder is
 * interested can be passed to all attached recorders via the
 * {@link #recordEvent(com.obdaro.android.mln.session.events.Event)} method. Other events like
 * {@link #end(android.content.Context)} will be automatically called by the session.
 */
public class MLNSession implements MLNMetricCounter, ReadableSessionInfo, AdMetricCounter {

    /**
     * The time from end to when a session is considered expired
     */
    public static final long APP_TIMEOUT_LENGTH = 1000L * 60 * 10;

    /**
     * This is a bit of a cheat, but we utilize a singleton pattern to ensure that there is
     * only ever one session active at one time.
     */
    private static MLNSession sInstance;
    /**
     * Guards sInstance and sLifecycleListener. The factory methods and the listener start and stop
     * paths all lock on it. Java monitors are reentrant, so buildInstance can take it again while
     * its caller already holds it.
     */
    private static final Object sCreationLock = new Object();
    /**
     * Shared by all instances. It is created lazily by the first start or attach, and end removes
     * and clears it, so at most one listener is registered at a time.
     */
    private static MLNSessionLifecycleListener sLifecycleListener;

    /**
     * This boolean tracks if the next launch should be recorded as a launch event due to a push
     * notification launch.
     */
    private static AtomicBoolean shouldRecordNextLaunch = new AtomicBoolean(false);

    /**
     * Set to true in buildInstance for test builds. Turning it on also plants a Timber debug tree.
     */
    private boolean mDebugMode = false;
    /**
     * A CopyOnWriteArrayList, so every dispatch loop iterates a snapshot. A recorder added or
     * removed while events are being sent takes effect only on the next dispatch.
     */
    private List<EventRecorder> mRecorders;
    /**
     * Also the first entry in mRecorders, so it sees every lifecycle call and event before the
     * other recorders. The counter getters below read from it.
     */
    private CounterRecorder mCountingRecorder;
    /**
     * The persisted record of this session. start, end and recordEvent push its end time forward,
     * and queueStore writes it to disk.
     */
    private SessionInfo mInfo;

    /**
     * Time source for end-time updates and expiry checks; it can be replaced through setClock.
     */
    private Clock mClock;
    private MLNEventFactory mEventFactory = null;
    private Paywall mPaywall;

    /**
     * Owned by this instance and completed by end, so each session has its own write queue.
     */
    private SessionPersistenceService sessionPersistenceService;

    /**
     * Configures crash reporting only when a DSN was chosen and the app version passes the
     * minimum-version check.
     */
    public static void configureSentry(Context context) {
        String dsn = null;
        String sentryMinVersion = null;

        if (!Strings.isNullOrEmpty("")) {
            Timber.i("Setting APP DSN to Debug override");
            dsn = "";
        } else if (BuildConfig.TEST_MODE && !BuildConfig.APP_ID.equals(MobileLocalNews.getAppId())) {
            Timber.i("In test mode but not in the test app so we will only store events");
        } else {
            Timber.i("Using DSN From settings");
            // Otherwise both the DSN and the minimum version come from remote settings, and a
            // missing key gives null.
            SettingRetriever sr = MobileLocalNews.getSettingRetriever();
            dsn = sr.getSettingForKey("SENTRY_V2_DSN").orNull();
            sentryMinVersion = sr.getSettingForKey("SENTRY_MIN_VERSION").orNull();
        }

        // Lowercased with "-dev" removed, so a development build compares as its release version.
        String version = "v4.35.5.2".toLowerCase().replace("-dev", "");

        // Both a DSN and a passing version check are required. If the stored client already
        // reports a release, the client is left as it is.
        if (null != dsn && SentryManager.isValidVersion(sentryMinVersion, version)) {
            DebugUtils.init(context);
            if (null == Sentry.getStoredClient().getRelease()) {
                SentryManager.configureSentry(context, dsn,
                        Looper.getMainLooper().getThread());
            }
        }
    }

    /**
     * Sets a flag to cause the next call to {@link #recordActivityCreated(android.app.Activity)}
     * to
     * attempt to record a session based push notification if appropriate
     */
    public static void recordNextLaunchReason() {
        // Set only here. It is cleared in recordActivityCreated once a launch reason is found.
        shouldRecordNextLaunch.set(true);
    }

    /**
     * Returns the current session. If none exists in this process, it rebuilds one that reuses the
     * most recent stored session record when there is one. A rebuilt instance is attached rather
     * than started, so recorders are not told that a new session began.
     */
    public static MLNSession getExistingInstance(Context context) {
        synchronized (sCreationLock) {
            if (sInstance == null) {
                sInstance = buildInstance(context, true);
                sInstance.attachToContext(context);
                Timber.d("Existing Instance: Restored session instance %s",
                        sInstance.getSessionId());
            }

            return sInstance;
        }
    }

    /**
     * Always replaces the instance. The previous session, if any, is ended first, which notifies
     * its recorders and completes its write queue. Then a fresh record is built and started.
     */
    public static MLNSession getNewInstance(Context context) {
        synchronized (sCreationLock) {
            if (null != sInstance) {
                Timber.d("Creating new session and called end session for %s",
                        sInstance.getSessionId());
                sInstance.end(context);
            }
            sInstance = buildInstance(context, false);
            Timber.d("New Instance: Created all new instance %s", sInstance.getSessionId());
            sInstance.start(context);
        }
        return sInstance;
    }

    /**
     * Creates an instance with its recorders and paywall configured
     */
    private static MLNSession buildInstance(Context context, boolean useExisting) {
        synchronized (sCreationLock) {

            // The Android application context is our best bet for long term persistent uses.
            MobileLocalNews appContext = (MobileLocalNews) context.getApplicationContext();

            Clock clock = Clock.systemDefaultZone();

            SettingRetriever sr = MobileLocalNews.getSettingRetriever();

            String name = sr.getSettingForKey("name").or("Daily Journal");

            // Loaded even when a new session is wanted, because getNewSessionInfo receives it as
            // the previous session.
            SessionInfo existing = SessionInfo.getExistingMostRecentSession(context,
                    DataUtils.gson());
            SessionInfo info;
            // A stored record is reused only when the caller asks for it and one exists. Otherwise
            // a new record is created, even when a stored one is available.
            if (null != existing && useExisting) {
                info = existing;
            } else {
                info = SessionInfo.getNewSessionInfo(context, clock, existing);
            }

            MLNSession retval = new MLNSession(appContext, name, clock, info);

            // Recorders are dispatched in the order they are added here, all after the counting
            // recorder the constructor already inserted.
            retval.addRecorder(new DebugEventRecorder(clock));

            if (BuildConfig.USE_FIREBASE) {
                Optional<EventRecorder> firebaseRecorder = createFirebaseRecorder();
                if (firebaseRecorder.isPresent()) {
                    retval.addRecorder(firebaseRecorder.get());
                }
            }
            // One tracking id is shared by both Google Analytics recorders.
            String uuid = Persistence.getAnalyticTrackingUUID(MobileLocalNews
                    .getSharedPreferences(context));

            //Admin Google Analytics
            String adminGoogleAnalytics = sr.getSettingForKey("GOOGLE_ANALYTICS_NATIVE_ADMIN")
                    .orNull();

            // Admin tracking always uses the Measurement Protocol recorder, because it passes
            // false for the 360 flag.
            if (!Strings.isNullOrEmpty(adminGoogleAnalytics)) {
                Timber.d("Enabling Admin Google Analytics");
                Optional<EventRecorder> newRecorder = createGoogleAnalyticsRecorder(false,
                        adminGoogleAnalytics, uuid, true);
                if (newRecorder.isPresent()) {
                    Timber.d("Attaching Admin Google Analytics");
                    retval.addRecorder(newRecorder.get());
                } else {
                    Timber.d("Failed loading extension for Google Analytics");
                }
            } else {
                Timber.d("Disabling Admin Google Analytics");
            }

            //Partner Google Analytics
            final String PARTNER_CODE = sr.getSettingForKey("GOOGLE_ANALYTICS_NATIVE_PARTNER")
                    .orNull();
            if (!Strings.isNullOrEmpty(PARTNER_CODE)) {
                Timber.d("Enabling Partner Google Analytics");
                // A missing 360 flag defaults to "0". The parsed flag picks the Google Analytics
                // recorder over the Measurement Protocol one.
                final String PARTNER_IS_360_VALUE = sr
                        .getSettingForKey("GOOGLE_ANALYTICS_PARTNER_IS_360")
                        .or("0");
                final boolean IS_PARTNER_360 = StringUtils.testIntegerTruth(PARTNER_IS_360_VALUE);

                Optional<EventRecorder> newRecorder = createGoogleAnalyticsRecorder(IS_PARTNER_360,
                        PARTNER_CODE, uuid, false);
                if (newRecorder.isPresent()) {
                    Timber.d("Attaching Partner Google Analytics");
                    retval.addRecorder(newRecorder.get());
                } else {
                    Timber.d("Failed loading extension for Google Analytics");
                }
            } else {
                Timber.d("Disabling Partner Google Analytics");
            }

            // ComScore
            String COMSCORE_CLIENT_ID = sr.getSettingForKey("COMSCORE_CLIENT_ID").orNull();
            String COMSCORE_PUB_SEC = sr.getSettingForKey("COMSCORE_PUB_SEC").orNull();
            // ComScore needs both settings; if either is missing or empty, it stays disabled.
            if (!Strings.isNullOrEmpty(COMSCORE_CLIENT_ID) && !Strings
                    .isNullOrEmpty(COMSCORE_PUB_SEC)) {
                Optional<EventRecorder> newRecorder = createComscoreRecorder(
                        COMSCORE_CLIENT_ID, COMSCORE_PUB_SEC);
                if (newRecorder.isPresent()) {
                    retval.addRecorder(newRecorder.get());
                    Timber.d("Attaching ComScore Analytics");
                } else {
                    Timber.d("Failed loading extension for ComScore Analytics");
                }
            } else {
                Timber.d("Disabling ComScore Analytics");
            }

            // Chartbeat
            String CHARTBEAT_ACCOUNT_ID = sr.getSettingForKey("CHARTBEAT_ACCOUNT_ID").orNull();
            String CHARTBEAT_DOMAIN = sr.getSettingForKey("CHARTBEAT_DOMAIN").orNull();
            // Chartbeat likewise needs both the account id and the domain. It is added directly,
            // with the application context.
            if (!Strings.isNullOrEmpty(CHARTBEAT_ACCOUNT_ID) && !Strings
                    .isNullOrEmpty(CHARTBEAT_DOMAIN)) {
                retval.addRecorder(new ChartbeatAnalyticRecorder(context.getApplicationContext(),
                        CHARTBEAT_ACCOUNT_ID, CHARTBEAT_DOMAIN));
            } else {
                Timber.d("Disabling Chartbeat Analytics because setting(s) are not present.");
            }

            // Quantcast
            final String QUANTCAST_ID = sr.getSettingForKey("QUANTCAST_ID").orNull();

            // Unlike the other recorders, the settings check lives in createQuantcastRecorder. An
            // absent id and missing Play Services therefore both end in the failure log below.
            Optional<EventRecorder> newRecorder = createQuantcastRecorder(context, QUANTCAST_ID);
            if (newRecorder.isPresent()) {
                Timber.d("Attaching Partner Quantcast Analytics");
                retval.addRecorder(newRecorder.get());
            } else {
                Timber.d("Failed loading extension for Quantcast Analytics");
            }

            // Paywall
            String dirName = "Daily Journal".replaceAll("\\s+", "_").replaceAll("\\W", "");
            File paywallDirectory = new File(context.getFilesDir(), dirName + "-paywall");
            // Created before any paywall is built, because every branch below hands this folder to
            // the paywall.
            if (!paywallDirectory.exists()) {
                paywallDirectory.mkdirs();
            }

            AdvancedSettingsFragment.PaywallOverride paywallOverride = AdvancedSettingsFragment
                    .getPaywallOverride(MobileLocalNews.getSharedPreferences(context));

            // The local advanced-settings override wins over remote configuration. OFF and DEBUG
            // skip the HTTP client and the remote config entirely.
            if (paywallOverride.equals(AdvancedSettingsFragment.PaywallOverride.OFF)) {
                retval.mPaywall = PaywallService.createDisabledService(paywallDirectory);
            } else if (paywallOverride.equals(AdvancedSettingsFragment.PaywallOverride.DEBUG)) {
                retval.mPaywall = PaywallService.createDebugService(paywallDirectory);
            } else {
                final String PAYWALL_CONFIG = sr.getSettingForKey(
                        "PAYWALL_CONFIG_OBJECT").orNull();
                OkHttpClient okClient = appContext.buildHttpClient().build();

                // In test builds a construction failure is rethrown so it surfaces. In other
                // builds it falls back to a disabled paywall, so the session is still built.
                try {
                    PaywallService service = new PaywallService(PAYWALL_CONFIG,
                            paywallDirectory, okClient);
                    retval.mPaywall = new FailSafePaywall(service);
                } catch (Exception e) {
                    if (BuildConfig.TEST_MODE) {
                        throw e;
                    } else {
                        Timber.e(e, "Failed to construct paywall, using disabled ");
                        retval.mPaywall = PaywallService.createDisabledService(paywallDirectory);
                    }
                }
            }
            // Every branch above assigns mPaywall, so its status can be read here.
            Timber.d("PAYWALL Enabled: %s (auth=%b)", retval.mPaywall.getStatus().isPaywallEnabled(),
                    retval.mPaywall.getStatus().isUserAuthorized());

            // Test builds always run in debug mode, which makes sure a debug log tree is planted.
            if (BuildConfig.TEST_MODE) {
                retval.setDebugMode(true);
            }

            return retval;
        }
    }

    private static Optional<EventRecorder> createQuantcastRecorder(
            Context context, String quantcastId) {
        // Play Services availability is checked even when the id is empty.
        boolean availResultOk = PlayServicesUtils.isGooglePlayServicesAvailable(context);
        if (!Strings.isNullOrEmpty(quantcastId) && availResultOk) {
            return Optional.of(new QuantcastAnalyticsRecorder(quantcastId));
        }
        return Optional.absent();
    }

    /**
     * Always present; the Optional keeps the call site in the same shape as the other factories.
     */
    private static Optional<EventRecorder> createFirebaseRecorder() {
        return Optional.of(new FirebaseAnalyticsRecorder());
    }

    private static Optional<EventRecorder> createComscoreRecorder(
            String COMSCORE_CLIENT_ID, String COMSCORE_PUB_SEC) {
        return Optional.of(new ComscoreEventRecorder(COMSCORE_CLIENT_ID,
                COMSCORE_PUB_SEC));
    }

    /**
     * use_360 picks the recorder type. isAdmin is passed through, and here it only changes the log
     * label.
     */
    private static Optional<EventRecorder> createGoogleAnalyticsRecorder(boolean use_360,
                                                                         String property_code, String uuid, boolean isAdmin) {
        String partner_str = (isAdmin) ? "Admin" : "Partner";

        BaseEventRecorder analyticsRecorder;
        if (use_360) {
            Timber.d("Using Google Analytics for %s GA recording.", partner_str);
            analyticsRecorder = new GoogleAnalyticsRecorder(property_code, uuid, isAdmin);
        } else {
            Timber.d("Using Measurement Protocol for %s GA recording.",
                    partner_str);
            analyticsRecorder = new GoogleMeasurementRecorder(property_code, uuid,
                    isAdmin);
        }
        return Optional.of(analyticsRecorder);
    }

    /**
     * Private, so instances come only from buildInstance. A null clock falls back to the system
     * default zone.
     */
    private MLNSession(
            Context context, String name, Clock clock,
            SessionInfo info
    ) {
        mClock = (clock != null ? clock : Clock.systemDefaultZone());
        mInfo = info;
        mRecorders = new CopyOnWriteArrayList<>();
        mCountingRecorder = new CounterRecorder();
        // Added before any other recorder, so counts are taken first on each dispatch.
        mRecorders.add(mCountingRecorder);
        appName = name;
        appVersion = "v4.35.5.2";
        mEventFactory = new MLNEventFactory(this);
        sessionPersistenceService = new SessionPersistenceService();
    }

    public void addRecorder(EventRecorder recorder) {
        mRecorders.add(recorder);
    }

    /**
     * This will automatically notify of session opening events if there are recorders attached
     *
     * @param context The context to start the session for
     */
    public void start(Context context) {
        // The lifecycle listener is set up before recorders hear of the session.
        startLifecycleListener(context);
        // this session construction and start SHOULD be considered an "interaction"
        mInfo.updateEndTime(mClock);
        // Each recorder's startSession receives this session, so it can read counts and session
        // info.
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.startSession(context, appName, appVersion, this);
            }
        }
    }

    public void attachToContext(Context context) {
        // Used for a restored session. Recorders attach to the new context without a session-start
        // call, and the end time is left unchanged.
        startLifecycleListener(context);
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.attach(context, appName, appVersion);
            }
        }
    }

    /**
     * This will notify all recorders that it is time to close the session and stop the
     * persistence service.
     *
     * @param context The context to end the session for
     */
    public void end(Context context) {
        // The listener is removed before recorders are told. The write queue is completed last, so
        // records queued before end are still written.
        endLifecycleListener(context);
        // calling this is marking that an "interaction" should be considered closed
        mInfo.updateEndTime(mClock);
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.endSession(context, this);
            }
        }
        sessionPersistenceService.end();
    }

    /**
     * Locks on sCreationLock so that two sessions starting together still create only one
     * listener.
     */
    private void startLifecycleListener(Context context) {
        synchronized (sCreationLock) {
            if (null == sLifecycleListener) {
                MobileLocalNews app = MobileLocalNews.getInstance(context);
                MLNSession.sLifecycleListener = new MLNSessionLifecycleListener(app);
            }
        }
    }

    private void endLifecycleListener(Context context) {
        synchronized (sCreationLock) {
            if (null != sLifecycleListener) {
                MobileLocalNews app = MobileLocalNews.getInstance(context);
                // Unregisters the listener's callbacks from the application before dropping it, so
                // a later start can create a fresh one.
                sLifecycleListener.removeCallbacks(app);
                sLifecycleListener = null;
            }
        }
    }

    @Override
    public int getArticlesViewed() {
        // The counter getters read this instance's counting recorder. Counts therefore cover only
        // what happened since this instance was built.
        return mCountingRecorder.getArticlesViewed();
    }

    @Override
    public int getBannerAdRotations() {
        return mCountingRecorder.getBannerAdRotations();
    }

    @Override
    public int getCategoriesVisited() {
        return mCountingRecorder.getCategoriesVisited();
    }

    public Clock getClock() {
        return this.mClock;
    }

    @Override
    public Duration getDuration() {
        return this.mInfo.getDuration();
    }

    @Override
    public ZonedDateTime getEndDate() {
        return this.mInfo.getEndDate();
    }

    public MLNEventFactory getEventFactory() {
        return mEventFactory;
    }

    @Override
    public SessionInfo getLastSession() {
        return mInfo.getLastSession();
    }

    @Override
    public double getLatitude() {
        return mInfo.getLatitude();
    }

    @Override
    public double getLongitude() {
        return mInfo.getLongitude();
    }

    @Override
    public String getSessionId() {
        return mInfo.getSessionId();
    }

    @Override
    public ZonedDateTime getStartDate() {
        return mInfo.getStartDate();
    }

    @Override
    public int getSubcategoriesVisited() {
        return mCountingRecorder.getSubcategoriesVisited();
    }

    public boolean inDebugMode() {
        return mDebugMode;
    }

    @Override
    public boolean isClosed() {
        return mInfo.isClosed();
    }

    /**
     * Measured from the last recorded interaction. With a timeout of APP_TIMEOUT_LENGTH (600,000
     * ms), an end time of 12:00 and a clock reading 12:11 give 660,000 ms, which counts as
     * expired. At exactly 12:10 the strict comparison still says not expired. A clock behind the
     * end time gives a negative duration, so the session is never expired.
     */
    public boolean isExpired(long timeoutMillis) {
        ZonedDateTime now = ZonedDateTime.now(mClock);
        return Duration.between(mInfo.getEndDate(), now).toMillis() > timeoutMillis;
    }

    /**
     * Queues a write of the session info to disk
     */
    public void queueStore(Context context) {
        // Does not block: the record itself is queued, not a copy. The JSON write later reflects
        // its state at the moment the I/O thread runs it.
        sessionPersistenceService.requestUpdate(context, DataUtils.gson(), mInfo);
    }

    /**
     * A notification that an activity was created
     *
     * @param activity the activity that was created
     */
    public void recordActivityCreated(Activity activity) {
        // The flag stays set until an activity arrives whose intent yields a non-empty launch
        // reason. A launch with no reason leaves the flag for the next created activity.
        if (shouldRecordNextLaunch.get()) {
            String reason = RouterActivity.getLaunchReason(activity.getIntent());
            if (!Strings.isNullOrEmpty(reason)) {
                // The push-open event goes through recordEvent, so it updates the end time and
                // reaches every recorder before they are told about the created activity.
                MLNEventFactory factory = new MLNEventFactory(this);
                recordEvent(factory.createPushAppOpenEvent(reason));
                shouldRecordNextLaunch.set(false);
            }
        }
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityCreated(activity);
            }
        }
    }

    /**
     * A notification that an activity was destroyed
     *
     * @param activity the activity that was destroyed
     */
    public void recordActivityDestroyed(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityDestroyed(activity);
            }
        }
    }

    /**
     * A notification that an activity was paused.
     *
     * @param activity The activity that was paused
     */
    public void recordActivityPaused(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityPaused(activity);
            }
        }
        // Pausing is where the session record is saved, after every recorder has handled the
        // pause.
        queueStore(activity);
    }

    /**
     * A notification that an activity was resumed
     *
     * @param activity the activity that was resumed
     */
    public void recordActivityResumed(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityResumed(activity);
            }
        }
    }

    /**
     * A notification that an activity was started
     *
     * @param activity the activity that was started
     */
    public void recordActivityStarted(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityStarted(activity);
            }
        }
    }

    /**
     * A notification that an activity was stopped
     *
     * @param activity that activity that was stopped
     */
    public void recordActivityStopped(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityStopped(activity);
            }
        }
    }

    /**
     * Each event also counts as an interaction and pushes the end time forward, which delays
     * expiry.
     */
    public void recordEvent(Event event) {
        // calling this is saying an "interaction" is open at this time
        mInfo.updateEndTime(mClock);
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onEvent(event);
            }
        }
    }

    public void removeRecorder(EventRecorder recorder) {
        mRecorders.remove(recorder);
    }

    /**
     * Turning debug mode off only clears the flag; an already planted tree stays.
     */
    public void setDebugMode(boolean debugMode) {
        this.mDebugMode = debugMode;
        if (debugMode) {
            boolean debugTreeFound = false;
            // Scans the planted trees so that repeated calls never plant a second DebugTree.
            for (Timber.Tree tree : Timber.forest()) {
                if (tree instanceof Timber.DebugTree) {
                    debugTreeFound = true;
                    break;
                }
            }
            if (!debugTreeFound) {
                Timber.plant(new Timber.DebugTree());
                Timber.i("Planted new DebugTree!");
            }
        }
    }

    public Paywall getPaywall() {
        return mPaywall;
    }

    void setClock(Clock clock) {
        // Package-private. Later end-time updates and expiry checks use the new clock.
        this.mClock = clock;
    }

    private final String appName;

    private final String appVersion;

    /**
     * A per-session queue of session writes. Requests from any thread pass through a serialized
     * subject and run one at a time, in order, on the RxJava I/O scheduler.
     */
    private static class SessionPersistenceService {
        private final Subject<SessionPersister, SessionPersister> updateBus =
                new SerializedSubject<SessionPersister, SessionPersister>(PublishSubject.<SessionPersister>create());
        /**
         * Set on the I/O thread when the queue completes; requestUpdate and end read it.
         */
        private boolean ended = false;
        private final Subscription updateSubscription = updateBus
                .observeOn(Schedulers.io())
                .subscribe(new Observer<SessionPersister>() {
                    @Override
                    public void onCompleted() {
                        Timber.i("Ending session persistence service");
                        SessionPersistenceService.this.ended = true;
                        // The field is already assigned when completion arrives, because end can
                        // only run after the constructor has finished.
                        SessionPersistenceService.this.updateSubscription.unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Failed to propagate session update");
                    }

                    @Override
                    public void onNext(SessionPersister sessionPersister) {
                        // A failure in a single write is logged and swallowed, so the subscription
                        // is not terminated and later writes still run.
                        try {
                            sessionPersister.run();
                        } catch (Throwable err) {
                            Timber.e(err, "Failed while attempting to run session persister %s", sessionPersister);
                        }
                    }
                });

        public SessionPersistenceService() {

        }

        /**
         * Wraps the request in a persister that holds the application context and Gson weakly.
         */
        public void requestUpdate(Context context, Gson gson, SessionInfo info) {
            if (ended) {
                Timber.e(new Throwable(), "skipping update request after persister has ended");
            }
            updateBus.onNext(new SessionPersister(context, gson, info));
        }

        public void end() {
            if (!ended) {
                // Completion is delivered after any writes already queued, so those writes still
                // run before the queue shuts down.
                updateBus.onCompleted();
            }
        }

        /**
         * Writes the session record to its file as JSON, once per queued request.
         */
        private static class SessionPersister implements Runnable {
            /**
             * Weak references, so a pending write does not keep the context or Gson alive. If
             * either has been collected, the write is skipped.
             */
            private WeakReference<Context> wContext;
            private WeakReference<Gson> wGson;
            private SessionInfo mInfo;

            public SessionPersister(Context context, Gson gson, SessionInfo info) {
                // The application context is stored rather than the caller's context, so a queued
                // write never holds on to a short-lived activity.
                Context applicationContext = context.getApplicationContext();
                this.wContext = new WeakReference<Context>(applicationContext);
                this.wGson = new WeakReference<Gson>(gson);
                mInfo = info;
            }

            @Override
            public void run() {
                Context applicationContext = wContext.get();
                Gson gson = wGson.get();

                // If any piece is missing, the write ends quietly with nothing written.
                if (null == applicationContext || null == gson || null == mInfo) {
                    return;
                }
                File sessionFile = mInfo.getSessionInfoFile(applicationContext);
                // Creates the parent folders and the file when missing. A failure here is only
                // logged, and the write below is still attempted.
                if (!sessionFile.exists()) {
                    try {
                        File sessionDir = sessionFile.getParentFile();
                        if (!sessionDir.exists()) {
                            sessionDir.mkdirs();
                        }
                        sessionFile.createNewFile();
                    } catch (IOException exception) {
                        Timber.d(exception, "Could not create session file!");
                    }
                }
                // FileOutputStream without append truncates, so each write replaces the whole file
                // with the current JSON. try-with-resources closes the writer and then the stream.
                try (FileOutputStream infoFos = new FileOutputStream(sessionFile);
                     OutputStreamWriter writer = new OutputStreamWriter(infoFos)) {
                    String json = gson.toJson(mInfo);
                    writer.write(json);
                    writer.flush();
                    infoFos.flush();
                } catch (IOException exception) {
                    Timber.e(exception, "Failed to write out session");
                }
            }
        }
    }
}

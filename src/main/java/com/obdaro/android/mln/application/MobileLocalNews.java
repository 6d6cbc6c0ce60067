/*
 * Static fields make the loaded state reachable from any code without a context: the loading flow
 * writes them through the instance setters, and screens read them through the static getters,
 * which return null until the matching setter has run. onCreate must run first, since it sets
 * instance, which getAppId dereferences, and the network client that updateAppSettings uses. The
 * warden from updateAppSettings becomes visible only once it is passed to setAppContent. The
 * loading-complete flag, which MLNBaseActivity checks, is set separately and is not cleared by
 * this class. One private preferences file holds the chosen app id, the generated user id and the
 * tester's proxy settings.
 */
package com.obdaro.android.mln.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.ComplianceModule;
import com.obdaro.android.mln.app.injection.HomescreenModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.newscycle.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.UUID;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import org.threeten.bp.Clock;
import rx.Observable;
import timber.log.Timber;

/**
 * The application: holds what loading produces (settings and content, modules, theme, location)
 * for every screen, and the app id the content is loaded for.
 */
public class MobileLocalNews extends Application {
    /**
     * Every helper here reads and writes this one file, so renaming it would leave the saved app
     * id, user id and tester settings behind in the old file.
     */
    public static final String SHARED_PREFS_NAME = "MobileLocalNews";
    private static final String PREFS_APP_ID = "MobileLocalNews.APP_ID";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the most the HTTP client's disk cache may hold.
     */
    private static final long HTTP_CACHE_BYTES = 10 * 1024 * 1024;

    /**
     * Set in onCreate and not cleared afterwards; getAppId calls through it, so getAppId must not
     * run before the application is created.
     */
    private static MobileLocalNews instance;
    private static final Clock clock = Clock.systemDefaultZone();
    /**
     * Only onCreate assigns it, so a change to the tester proxy settings reaches this client only
     * when the process starts again.
     */
    private static OkNetwork network;
    /**
     * Both retriever getters return this one object under two different interfaces; it is null
     * until setAppContent has run.
     */
    private static ContentWarden content;
    private static WeatherModule weatherModule;
    private static PushModule pushModule;
    private static AdModule adModule;
    private static HomescreenModule homescreenModule;
    private static ComplianceModule complianceModule;
    private static ArticleTemplate articleTemplate;
    private static AppThemeTinter appThemeTinter;
    private static Location detectedLocation;
    /**
     * Volatile, so a flag set on one thread is seen by the activity check on another; nothing in
     * this class sets it back to false.
     */
    private static volatile boolean loadingComplete;
    /**
     * Per instance, not static like the loaded state; it follows the last setting the platform
     * accepted.
     */
    private boolean webviewDebugEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Built before anything else, so getNetworkService and updateAppSettings have a client as
        // soon as the application exists.
        network = new OkNetwork(buildHttpClient().build());
        // The libraries' manifests are not merged, so Picasso's own provider does not set it up.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // Picasso keeps one instance per process: a later application object reuses it.
        }
    }

    public static MobileLocalNews getInstance(Context context) {
        // The cast throws ClassCastException if the application object is not this class.
        return (MobileLocalNews) context.getApplicationContext();
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** With a tester's debug proxy switched on, the client goes through that proxy. */
    public OkHttpClient.Builder buildHttpClient() {
        // The cache lives in an internal cache directory named network.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cache(new Cache(CacheUtils.getInternalCacheDir(this, "network"), HTTP_CACHE_BYTES));
        SharedPreferences prefs = getSharedPreferences(this);
        // The port is stored as text and parsed here, so while the switch is on it must hold a
        // decimal number, and a host must be saved as well.
        if (prefs.getBoolean(getString(R.string.PREFS_TESTER_ENABLE_PROXY), false)) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                    prefs.getString(getString(R.string.PREFS_TESTER_PROXY_HOST), null),
                    Integer.parseInt(prefs.getString(getString(R.string.PREFS_TESTER_PROXY_PORT), null)))));
        }
        // Returns a builder, not a client, so callers can add their own settings before building;
        // onCreate builds it unchanged.
        return builder;
    }

    /**
     * Reads the current app's settings and structure from the backend (a tester's settings source,
     * else the build's host): one warden, or the error.
     */
    public Observable<ContentWarden> updateAppSettings() {
        String host = Strings.emptyToNull(getSharedPreferences(this)
                .getString(AdvancedSettingsFragment.PREFS_TESTER_SETTINGS_OVERRIDE, null));
        // Whether hidden content is shown is read from the preferences on each call.
        return ContentWarden.load(network, "https://" + (host != null ? host : BuildConfig.BACKEND_HOST), getAppId(),
                Persistence.shouldShowHiddenContent(getSharedPreferences(this)));
    }

    public void setAppContent(ContentWarden warden) {
        content = warden;
    }

    public static SettingRetriever getSettingRetriever() {
        return content;
    }

    public static ContentRetriever getContentRetriever() {
        return content;
    }

    public static OkNetwork getNetworkService() {
        return network;
    }

    /** The id a tester chose, else the build's. */
    public static String getAppId() {
        return instance.getSavedAppId().or(BuildConfig.APP_ID);
    }

    public Optional<String> getSavedAppId() {
        // A missing key gives absent, not an empty string.
        return Optional.fromNullable(getSharedPreferences(this).getString(PREFS_APP_ID, null));
    }

    /** Null forgets the chosen id, so the build's is used again. */
    public void setAppId(@Nullable String appId) {
        // A null value removes the key. apply writes in the background, but later reads in this
        // process already see the change. Content that is already loaded keeps the old id until
        // updateAppSettings runs again.
        getSharedPreferences(this).edit().putString(PREFS_APP_ID, appId).apply();
    }

    public static String getUUID(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        String uuid = Persistence.getUserId(prefs);
        // The first call on an install creates a random id and stores it; later calls return the
        // stored one for as long as the preferences are kept.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            Persistence.setUserId(prefs, uuid);
        }
        return uuid;
    }

    public static String getPhoneModel() {
        // Manufacturer and model are joined by one space, e.g. M and X give "M X".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        // For example, release 14 on SDK level 34 gives "14 (API 34)".
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static Clock getClock() {
        return clock;
    }

    @Nullable
    public static Location getDetectedLocation() {
        // Null until setDetectedLocation has been called, and null again if that setter is given
        // null.
        return detectedLocation;
    }

    public void setDetectedLocation(Location location) {
        detectedLocation = location;
    }

    public static AppThemeTinter getAppThemeTinter() {
        return appThemeTinter;
    }

    public void setAppThemeTint(AppThemeTinter tinter) {
        appThemeTinter = tinter;
    }

    public static WeatherModule getWeatherModule() {
        return weatherModule;
    }

    public void setWeatherModule(WeatherModule module) {
        weatherModule = module;
    }

    public static PushModule getPushModule() {
        return pushModule;
    }

    public void setPushModule(PushModule module) {
        pushModule = module;
    }

    public static AdModule getAdModule() {
        return adModule;
    }

    public void setAdModule(AdModule module) {
        adModule = module;
    }

    public static HomescreenModule getHomescreenModule() {
        return homescreenModule;
    }

    public void setHomescreenModule(HomescreenModule module) {
        homescreenModule = module;
    }

    public static ComplianceModule getComplianceModule() {
        return complianceModule;
    }

    public void setComplianceModule(ComplianceModule module) {
        complianceModule = module;
    }

    public static ArticleTemplate getArticleTemplate() {
        return articleTemplate;
    }

    public void setArticleTemplate(ArticleTemplate template) {
        articleTemplate = template;
    }

    public static boolean isLoadingComplete() {
        return loadingComplete;
    }

    public void setLoadingComplete() {
        loadingComplete = true;
    }

    public boolean getWebviewDebugEnable() {
        return webviewDebugEnabled;
    }

    /** Left unchanged when the platform refuses, e.g. with no WebView installed. */
    public void setWebviewDebugEnable(boolean enable) {
        // The field changes only after the platform call returns, so the getter does not report a
        // state the platform refused.
        try {
            WebView.setWebContentsDebuggingEnabled(enable);
            webviewDebugEnabled = enable;
        } catch (RuntimeException e) {
            Timber.w(e, "Web view debugging not changed");
        }
    }
}

/*
 * Static helpers that keep app settings and small bits of state in a caller-supplied
 * SharedPreferences, one key constant per value. Getters return a fixed default when a key is
 * absent, and setters write through an editor with apply(). A few getters create a random value on
 * first read and store it, so later reads return the same number or UUID. Push bookkeeping covers
 * a registration id and time pair, deferred register and unregister request sets, and per-PushType
 * lists of unread titles stored as JSON. Debug overrides use a missing key to mean "no override",
 * and clearDebugOverrides resets them together.
 */
package com.obdaro.android.mln.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.threeten.bp.Instant;

import timber.log.Timber;

/**
 * Reads and writes small amounts of app data in shared preferences. All methods in this
 * class are static and directly interact with Android preferences.
 */
public class Persistence {
    /**
     * Prefix for nearly every key below, so renaming this class changes the key strings and values
     * already saved under the old names would no longer be read.
     */
    public static final String TAG = Persistence.class.getSimpleName();

    public static final String STABLE_SEGMENTATION_ID = TAG + ".STABLE_SEGMENTATION_ID";
    public static final String APP_OPEN_COUNT = TAG + ".APP_OPEN_COUNT";
    public static final String REQUESTED_APP_REVIEW = TAG + ".REQUESTED_APP_REVIEW";
    public static final String ARTICLE_FONT_SIZE_INDEX = TAG + ".ARTICLE_FONT_SIZE_INDEX";

    public static final String GCM_PUSH_REG_ID = TAG + "." + "GCM_PUSH_REG_ID";
    public static final String GCM_PUSH_REG_TIME = TAG + "." + "GCM_PUSH_REG_TIME";
    public static final String USER_PUSH_OPTED_IN = TAG + "." + "USER_PUSH_OPTED_IN";
    public static final String HAS_ONBOARDED = TAG + "." + "HAS_ONBOARDED";
    public static final String HAS_ONBOARDED_CHANNELS = TAG + "." + "HAS_ONBOARDED_CHANNELS";

    public static final String LOCATION_PERMISSION_REQUESTED = TAG + ".LOCATION_PERMISSION_REQUESTED";
    public static final String USER_ID = TAG + ".USER_ID";
    public static final String USE_DEVICE_LOCATION = TAG + ".USE_DEVICE_LOCATION";
    public static final String SETTING_OVERRIDE_PC = TAG + ".SETTING_OVERRIDE_PC";

    public static final String SETTING_WEATHER_UNITS = TAG + ".WEATHER_UNITS";

    /**
     * Format pattern: each subcategory path is put in place of %s, giving one key per path.
     * clearContentLastAccessed finds every such key by formatting this pattern with an empty path
     * to get the shared prefix.
     */
    public static final String SUBCATEGORY_LAST_ACCESSED = TAG + " .last-accessed-%s";

    public static final String LAST_PUSH_OPENED = TAG + ".LAST_PUSH_OPENED";
    public static final String USER_PROMPTED_FOR_WEATHER_PUSH = TAG + ".USER_PROMPTED_FOR_WEATHER_PUSH";

    public static final String DEFERRED_UNREGISTER_PUSH = TAG + "." + "DEFERRED_UNREGISTER_PUSH";

    public static final String SHOULD_UNREGISTER_OLD_GCM_TOKEN = TAG + "." + "SHOULD_UNREGISTER_OLD_GCM_TOKEN";
    public static final String DEFERRED_REGISTER_PUSH = TAG + "." + "DEFERRED_REGISTER_PUSH";

    public static final String LAST_HANDLED_PUSH_UUID = TAG + "." + "LAST_HANDLED_PUSH_UUID";

    /**
     * Format pattern with one key per PushType, filled from the type's toString().
     */
    public static final String UNREAD_PUSH_KEY_FORMAT = TAG + "." + "UNREAD_PUSH_TYPE-%s";
    public static final String LAST_PUSH_SOUND = TAG + "." + "LAST_PUSH_SOUND";

    public static String AUTO_PLAY = TAG + ".AUTOPLAY_ENABLED";

    public static String SHOW_WEATHER_TUTORIAL = TAG + ".SHOW_WEATHER_TUTORIAL";
    public static String SHOW_LOCATION_TUTORIAL = TAG + ".SHOW_LOCATION_TUTORIAL";
    public static String LAST_LAUNCH_CODE = TAG + ".LAST_LAUNCH_CODE";

    public static String SHOULD_SHOW_HOME_SCREEN_SCROLLER = TAG + "SHOULD_SHOW_HOME_SCREEN_SCROLLER";
    public static String SCROLLER_LIST = TAG + ".SCROLLER_LIST";

    private static String DEBUG_COLOR_OVERRIDE = TAG + "DEBUG_COLOR_OVERRIDE";
    private static String DEBUG_TINT_OVERRIDE = TAG + "DEBUG_TINT_OVERRIDE";
    private static String DEBUG_HIDDEN_CONTENT_OVERRIDE = TAG + "DEBUG_HIDDEN_CONTENT_OVERRIDE";
    private static String DEBUG_WEATHER_BANNER_OVERRIDE = TAG + "DEBUG_WEATHER_BANNER_OVERRIDE";

    private static String ANALYTIC_SAMPLE_VALUE_KEY = TAG + "ANALYTIC_SAMPLE_VALUE_KEY";

    private static String HAS_SHOWN_CCPA = TAG + "HAS_SHOWN_CCPA";

    /**
     * Method that provides a stable segmentation id for this instance of the app.
     *
     * @param preferences preferences under which this is stored
     * @return a value between 0 and 99 (inclusive) that is stable for this instance of the app
     */
    public static int getStableSegmentationId(SharedPreferences preferences) {
        // -1 marks "not yet assigned". A stored id is always 0..99, so it can never be mistaken
        // for this marker.
        int id = preferences.getInt(STABLE_SEGMENTATION_ID, -1);
        if(id < 0) {
            // nextInt(100) gives 0..99 inclusive. It is stored at once, so every later call
            // returns the same bucket.
            id = new Random().nextInt(100);
            // apply() updates the in-memory preferences straight away and writes to disk in the
            // background, so a read right after this sees the new id.
            preferences.edit().putInt(STABLE_SEGMENTATION_ID, id).apply();
        }
        return id;
    }

    public static int getAppOpenCount(SharedPreferences preferences) {
        return preferences.getInt(APP_OPEN_COUNT, 0);
    }

    public static void incrementAppOpenCount(SharedPreferences preferences) {
        // Read then write in two steps. The count starts from 0 when the key is missing, so the
        // first call stores 1.
        int count = getAppOpenCount(preferences);
        preferences.edit().putInt(APP_OPEN_COUNT, count + 1).apply();
    }

    public static boolean wasReviewRequested(SharedPreferences preferences) {
        return preferences.getBoolean(REQUESTED_APP_REVIEW, false);
    }

    public static void setReviewRequested(SharedPreferences preferences, boolean requestedReview) {
        preferences.edit().putBoolean(REQUESTED_APP_REVIEW, requestedReview).apply();
    }

    public static int getArticleFontSizeIndex(SharedPreferences preferences) {
        return preferences.getInt(ARTICLE_FONT_SIZE_INDEX, 0);
    }

    public static void setArticleFontSizeIndex(SharedPreferences preferences,
                                               int fontIndex) {
        preferences.edit().putInt(ARTICLE_FONT_SIZE_INDEX, fontIndex).apply();
    }

    public static String getPushRegistrationId(SharedPreferences preferences) {
        return preferences.getString(GCM_PUSH_REG_ID, null);
    }

    public static long getPushRegistrationTime(SharedPreferences preferences) {
        // -1 means no registration time has been stored, or clearPushRegistration removed it.
        return preferences.getLong(GCM_PUSH_REG_TIME, -1);
    }

    public static void setPushRegistration(SharedPreferences preferences, String regId, long time) {
        // The id and the time go in one editor and one apply(), so they are saved together.
        preferences.edit().putString(GCM_PUSH_REG_ID, regId)
                .putLong(GCM_PUSH_REG_TIME, time)
                .apply();
    }
    public static void clearPushRegistration(SharedPreferences preferences) {
        preferences.edit().remove(GCM_PUSH_REG_ID).remove(GCM_PUSH_REG_TIME).apply();
    }

    // 1 = opted in, 2 = opted out, 3 = not yet chosen; any other stored value maps to 3
    public static int getUserOptInStatus(SharedPreferences preferences) {
        // Anything outside 1 and 2, including a missing key (default 3), comes back as 3.
        int status = preferences.getInt(USER_PUSH_OPTED_IN, 3);
        if(status == 1) {
            status = 1;
        }else if(status == 2) {
            status = 2;
        } else {
            status = 3;
        }
        return status;
    }

    public static void setUserOptInStatus(SharedPreferences preferences, int value) {
        preferences.edit().putInt(USER_PUSH_OPTED_IN, value).apply();
    }

    public static Boolean hasUserOnboarded(SharedPreferences preferences) {
        return preferences.getBoolean(HAS_ONBOARDED, false);
    }

    public static void setUserHasOnboarded(SharedPreferences preferences, Boolean value) {
        preferences.edit().putBoolean(HAS_ONBOARDED, value).apply();
    }

    public static Boolean hasUserOnboardedWithChannels(SharedPreferences preferences) {
        return preferences.getBoolean(HAS_ONBOARDED_CHANNELS, false);
    }

    public static void setUserHasOnboardedWithChannels(SharedPreferences preferences, Boolean value) {
        preferences.edit().putBoolean(HAS_ONBOARDED_CHANNELS, value).apply();
    }


    /**
     * Resets both onboarding flags by storing false rather than removing the keys. Reads give
     * false either way.
     */
    public static void clearHasOnboardedPush(SharedPreferences preferences) {
        setUserHasOnboarded(preferences, false);
        setUserHasOnboardedWithChannels(preferences, false);
    }


    public static boolean getLocationPermissionRequested(SharedPreferences preferences) {
        return preferences.getBoolean(LOCATION_PERMISSION_REQUESTED, false);
    }

    /**
     * Only ever sets the flag to true. Nothing here sets it back to false.
     */
    public static void setLocationPermissionRequested(SharedPreferences preferences) {
        preferences.edit().putBoolean(LOCATION_PERMISSION_REQUESTED, true).apply();
    }


    public static String getUserId(SharedPreferences preferences) {
        return preferences.getString(USER_ID, null);
    }

    public static void setUserId(SharedPreferences preferences, String userId) {
        preferences.edit().putString(USER_ID, userId).apply();
    }



    public static boolean shouldUseDeviceLocation(SharedPreferences preferences) {
        // Defaults to true, so the device location is used until a caller stores false.
        return preferences.getBoolean(USE_DEVICE_LOCATION, true);
    }

    public static void setUseDeviceLocation(SharedPreferences preferences, boolean useDeviceLocation) {
        preferences.edit().putBoolean(USE_DEVICE_LOCATION, useDeviceLocation).apply();
    }

    public static Optional<String> getOverridePostalCode(SharedPreferences preferences) {
        // Gives Optional.absent() when no postal code is stored, so callers never get null.
        return Optional.fromNullable(preferences.getString(SETTING_OVERRIDE_PC, null));
    }

    // accesses
    public static void setContentLastAccessed(SharedPreferences preferences, String subcategoryPath, Instant timeAccessed) {
        // Example: a path "news" produces the key built from the pattern with "news" in place of
        // %s. Each path has its own timestamp, stored as epoch milliseconds.
        String key = String.format(SUBCATEGORY_LAST_ACCESSED, subcategoryPath);
        preferences.edit().putLong(key, timeAccessed.toEpochMilli()).apply();
    }
    public static void clearContentLastAccessed(SharedPreferences preferences) {
        // All matching keys are removed through one editor and written by a single apply().
        SharedPreferences.Editor editor = preferences.edit();
        // getAll() gives a snapshot of every stored entry. The loop only reads its keys and queues
        // removals on the editor.
        Map<String,?> prefs = preferences.getAll();
        String keyBase = String.format(SUBCATEGORY_LAST_ACCESSED, "");
        for (String key : prefs.keySet()) {
            if (key.startsWith(keyBase))
                editor.remove(key);
        }
        editor.apply();
    }
    public static Instant getContentLastAccessed(SharedPreferences preferences, String subcategoryPath) {
        // An unvisited path reads as 0, which is the epoch instant, so it compares as older than
        // any real access time.
        return Instant.ofEpochMilli(preferences.getLong(String.format(SUBCATEGORY_LAST_ACCESSED, subcategoryPath), 0));
    }

    public static void setLastPushOpened(SharedPreferences prefs, Instant openedTime) {
        prefs.edit().putLong(LAST_PUSH_OPENED, openedTime.toEpochMilli()).apply();
    }

    public static Instant getLastPushOpened(SharedPreferences prefs) {
        // Gives the epoch instant when no push has been recorded as opened.
        return Instant.ofEpochMilli(prefs.getLong(LAST_PUSH_OPENED, 0));
    }

    public static boolean wasUserPromptedForWeather(SharedPreferences prefs) {
        return prefs.getBoolean(USER_PROMPTED_FOR_WEATHER_PUSH, false);
    }


    public static void setUserPromptedForWeather(SharedPreferences prefs, boolean prompted) {
        prefs.edit().putBoolean(USER_PROMPTED_FOR_WEATHER_PUSH, prompted).apply();
    }

    public static Set<String> getDeferredUnregisterRequests(SharedPreferences preferences) {
        // Gives an empty set when nothing is queued.
        return preferences.getStringSet(DEFERRED_UNREGISTER_PUSH,
                Collections.<String>emptySet());
    }

    public static void requestDeferredUnregister(SharedPreferences preferences, String request) {
        // The set returned by getStringSet must not be changed in place, so a new ImmutableSet is
        // built with the old entries plus the request. A request that is already queued is stored
        // once.
        Set<String> requests = getDeferredUnregisterRequests(preferences);
        Set<String> newReqs =
                ImmutableSet.<String>builder().addAll(requests).add(request).build();

        preferences.edit().putStringSet(DEFERRED_UNREGISTER_PUSH, newReqs).apply();
    }

    public static void clearDeferredUnregisterRequests(SharedPreferences preferences) {
        // Stores an empty set rather than removing the key. Reads return empty either way.
        preferences.edit().putStringSet(DEFERRED_UNREGISTER_PUSH,
                Collections.<String>emptySet()).apply();
    }

    public static void requestUnregisterOldGCMToken(SharedPreferences preferences) {
        preferences.edit().putBoolean(SHOULD_UNREGISTER_OLD_GCM_TOKEN, true).apply();
    }

    public static boolean shouldUnregisterOldGCMToken(SharedPreferences preferences) {
        // Defaults to true, so this reports true until clearUnregisterOldGCMToken stores false,
        // even when requestUnregisterOldGCMToken was never called.
        return preferences.getBoolean(SHOULD_UNREGISTER_OLD_GCM_TOKEN,
                true);
    }

    public static void clearUnregisterOldGCMToken(SharedPreferences preferences) {
        preferences.edit().putBoolean(SHOULD_UNREGISTER_OLD_GCM_TOKEN,
                false).apply();
    }

    public static Set<String> getDeferredRegistrationRequests(SharedPreferences preferences) {
        return preferences.getStringSet(DEFERRED_REGISTER_PUSH,
                Collections.<String>emptySet());
    }

    public static void requestDeferredRegister(SharedPreferences preferences, String request) {
        // Same copy-then-add pattern as requestDeferredUnregister, kept under its own key.
        Set<String> requests = getDeferredRegistrationRequests(preferences);
        Set<String> newReqs =
                ImmutableSet.<String>builder().addAll(requests).add(request).build();

        preferences.edit().putStringSet(DEFERRED_REGISTER_PUSH, newReqs).apply();
    }

    public static void clearDeferredRegisterRequests(SharedPreferences preferences) {
        preferences.edit().putStringSet(DEFERRED_REGISTER_PUSH,
                Collections.<String>emptySet()).apply();
    }
    public static String getLastHandledPushUuid(SharedPreferences preferences) {
        return preferences.getString(LAST_HANDLED_PUSH_UUID, null);
    }

    public static void setLastHandledPushUuid(SharedPreferences preferences, String pushUuid) {
        preferences.edit().putString(LAST_HANDLED_PUSH_UUID, pushUuid)
                .apply();
    }

    public static List<String> getUnreadPushTitles(SharedPreferences preferences,
                                                   PushType type) {
        // A JSON array of strings is stored under the key for this type.
        String json = preferences.getString(String.format(UNREAD_PUSH_KEY_FORMAT, type.toString()), null);
        ImmutableList<String> defaultValue =  ImmutableList.of();
        // A missing or empty string gives an empty list. Otherwise the JSON array is parsed into
        // an immutable list in its stored order.
        return !Strings.isNullOrEmpty(json) ? ImmutableList.copyOf(DataUtils.gson().fromJson(json, String[].class)) : defaultValue;
    }

    public static void setUnreadPushTitles(SharedPreferences preferences, PushType type, List<String> titles) {
        String key = String.format(UNREAD_PUSH_KEY_FORMAT, type.toString());
        // Gson writes the list as a JSON array, which is the form getUnreadPushTitles parses.
        String json = DataUtils.gson().toJson(titles);

        preferences.edit().putString(key, json).apply();
    }

    public static void clearUnreadPushTitles(SharedPreferences preferences, PushType... types) {
        SharedPreferences.Editor editor = preferences.edit();
        for (PushType type : types) {
            // String.format calls toString() on the type for %s, so this builds the same key as
            // the getter and setter.
            editor.remove(String.format(UNREAD_PUSH_KEY_FORMAT, type));
        }
        editor.apply();
    }

    public static void removeUnreadPushTitle(SharedPreferences preferences, PushType type, String title) {
        // Copied into an ArrayList because the getter returns an immutable list.
        List<String> titles = new ArrayList<>(getUnreadPushTitles(preferences, type));
        // Only the first matching title is removed. Example: ["a","b","a"] without "a" becomes
        // ["b","a"].
        int index = titles.indexOf(title);
        if (index > -1) {
            titles.remove(index);
            // The shortened list is written back under the same type key, so an emptied list is
            // stored as "[]" rather than removed.
            setUnreadPushTitles(preferences,
                    type,
                    titles);
            Timber.d("Removed title from unread pushes, new total is %s", titles.size());
        } else {
            // A missing title is only logged, and nothing is written.
            Timber.i("Failed to find unread push title with type=%s and title=%s", type, title);
        }
    }

    public static Instant getLastPushSound(SharedPreferences preferences) {
        // Gives the epoch instant when no push sound time has been stored.
        return Instant.ofEpochMilli(preferences.getLong(LAST_PUSH_SOUND, 0));
    }

    public static void setLastPushSound(SharedPreferences preferences, Instant lastSound) {
        preferences.edit().putLong(LAST_PUSH_SOUND, lastSound.toEpochMilli()).apply();
    }

    // Autoplay setting
    public static Boolean autoPlayExists(SharedPreferences preferences) {
        // Tells an unset autoplay choice apart from a stored one, since getAutoPlay reads true in
        // both the unset and the stored-true case.
        return preferences.contains(AUTO_PLAY);
    }

    public static void removeAutoPlay(SharedPreferences preferences) {
        preferences.edit().remove(AUTO_PLAY).apply();
    }

    public static Boolean getAutoPlay(SharedPreferences preferences) {
        // Defaults to true when the key is absent, for example after removeAutoPlay.
        return preferences.getBoolean(AUTO_PLAY, true);
    }

    public static Boolean shouldShowWeatherTutorial(SharedPreferences preferences) {
        return preferences.getBoolean(SHOW_WEATHER_TUTORIAL, true);
    }

    public static void setShowWeatherTutorial(SharedPreferences preferences, Boolean show) {
        preferences.edit().putBoolean(SHOW_WEATHER_TUTORIAL, show).apply();
    }


    public static Boolean shouldShowLocationTutorial(SharedPreferences preferences) {
        return preferences.getBoolean(SHOW_LOCATION_TUTORIAL, true);
    }

    public static void setShowLocationTutorial(SharedPreferences preferences, Boolean show) {
        preferences.edit().putBoolean(SHOW_LOCATION_TUTORIAL, show).apply();

    }

    public static String getLastLaunchCode(SharedPreferences preferences) {
        // Gives a non-null empty string when no launch code is stored.
        return preferences.getString(LAST_LAUNCH_CODE, "");
    }

    public static void setLastLaunchCode(SharedPreferences preferences, String code) {
        preferences.edit().putString(LAST_LAUNCH_CODE, code).apply();
    }


    public static void setShouldShowHomeScreenScroller(SharedPreferences preferences, Boolean showScroller) {
        preferences.edit().putBoolean(SHOULD_SHOW_HOME_SCREEN_SCROLLER, showScroller).apply();
    }

    public static Boolean getShouldShowHomeScreenScroller(SharedPreferences preferences) {
        // Defaults to true, so the scroller shows until false is stored.
        return preferences.getBoolean(SHOULD_SHOW_HOME_SCREEN_SCROLLER, true);
    }

    public static void setTopicList(SharedPreferences preferences, Set<String> topicList) {
        preferences.edit().putStringSet(SCROLLER_LIST, topicList).apply();
    }

    public static Set<String> getOldTopicList(SharedPreferences preferences) {
        // Reads the same key that setTopicList writes. Gives an empty set when nothing is stored.
        return preferences.getStringSet(SCROLLER_LIST, Collections.<String>emptySet());
    }

    /**
     * Tint and weather-banner overrides are removed, so their getters return null. Hidden content
     * is set to false, which reads the same as unset.
     */
    public static void clearDebugOverrides(SharedPreferences preferences) {
        clearDebugColorOverride(preferences);
        clearDebugTintOverride(preferences);
        setShowHiddenContent(preferences, false);
        clearDebugWeatherBannerOverride(preferences);
    }

    @Nullable
    public static String getDebugColorOverride(SharedPreferences pref) {
        return pref.getString(DEBUG_COLOR_OVERRIDE, null);
    }

    public static void setDebugColorOverride(SharedPreferences preferences,
                                             @Nullable String colorHexValue) {
        preferences.edit().putString(DEBUG_COLOR_OVERRIDE, colorHexValue).apply();
    }

    private static void clearDebugColorOverride(SharedPreferences preferences) {
        // putString with null removes the entry, so getDebugColorOverride then returns null.
        preferences.edit().putString(DEBUG_COLOR_OVERRIDE, null).apply();
    }

    @Nullable
    public static Boolean getDebugTintOverride(SharedPreferences pref) {
        // Three-state read: null when no override is stored, otherwise the stored boolean. The
        // getBoolean default is never used because the key is checked first.
        if (!pref.contains(DEBUG_TINT_OVERRIDE)) {
            return null;
        } else {
            return pref.getBoolean(DEBUG_TINT_OVERRIDE, false);
        }
    }

    public static void setDebugTintOverride(SharedPreferences prefs, @Nullable Boolean tintValue) {
        // Null removes the key, which brings the getter back to "no override" (null).
        if (tintValue == null) {
            clearDebugTintOverride(prefs);
        } else {
            prefs.edit().putBoolean(DEBUG_TINT_OVERRIDE, tintValue).apply();
        }
    }

    private static void clearDebugTintOverride(SharedPreferences prefs) {
        prefs.edit().remove(DEBUG_TINT_OVERRIDE).apply();
    }

    @Nullable
    public static Boolean getDebugWeatherBannerOverride(SharedPreferences pref) {
        // Same three-state pattern as the tint override: null means no override is set.
        if (!pref.contains(DEBUG_WEATHER_BANNER_OVERRIDE)) {
            return null;
        } else {
            return pref.getBoolean(DEBUG_WEATHER_BANNER_OVERRIDE, true);
        }
    }

    public static void setDebugWeatherBannerOverride(SharedPreferences prefs,
                                                     @Nullable Boolean showDynamicWeather) {
        // Null clears the override instead of storing a value.
        if (showDynamicWeather == null) {
            clearDebugWeatherBannerOverride(prefs);
        } else {
            prefs.edit().putBoolean(DEBUG_WEATHER_BANNER_OVERRIDE, showDynamicWeather).apply();
        }
    }

    private static void clearDebugWeatherBannerOverride(SharedPreferences prefs) {
        prefs.edit().remove(DEBUG_WEATHER_BANNER_OVERRIDE).apply();
    }

    public static boolean shouldShowHiddenContent(SharedPreferences preferences) {
        // Defaults to false when the key is absent.
        return preferences.getBoolean(DEBUG_HIDDEN_CONTENT_OVERRIDE, false);
    }

    public static void setShowHiddenContent(SharedPreferences preferences, boolean showHidden) {
        preferences.edit().putBoolean(DEBUG_HIDDEN_CONTENT_OVERRIDE, showHidden).apply();
    }

    public static int getUserSamplingValue(SharedPreferences sharedPreferences) {
        if (!sharedPreferences.contains(ANALYTIC_SAMPLE_VALUE_KEY)) {
            // First call only: picks a value from 0 up to, but not including, 100, and stores it
            // so the user stays in the same sample bucket.
            sharedPreferences
                    .edit()
                    .putInt(ANALYTIC_SAMPLE_VALUE_KEY, kotlin.random.Random.Default.nextInt(0, 100))
                    .apply();
        }


        // The key is present after the write above, because apply() updates the in-memory
        // preferences at once. So the default of 99 is only a fallback.
        return sharedPreferences.getInt(ANALYTIC_SAMPLE_VALUE_KEY, 99);
    }

    public static boolean hasShownCcpa(SharedPreferences sharedPreferences) {
        // Defaults to false until setHasShownCcpa stores true.
        return sharedPreferences.getBoolean(HAS_SHOWN_CCPA, false);
    }

    public static void setHasShownCcpa(SharedPreferences sharedPreferences, boolean hasShown) {
        sharedPreferences.edit().putBoolean(HAS_SHOWN_CCPA, hasShown).apply();
    }

    public static void clearHasShownCcpa(SharedPreferences sharedPreferences) {
        setHasShownCcpa(sharedPreferences, false);
    }

    public static boolean getCcpaCanTrack(SharedPreferences sharedPreferences, Context context) {
        // The key comes from a string resource instead of a constant here, so a Context is needed
        // to resolve it.
        String key = context.getString(R.string.PREFS_CCPA_CAN_TRACK);
        if (!sharedPreferences.contains(key)) {
            // When nothing is stored, true is written so the key exists from then on. Tracking is
            // allowed until set to false.
            sharedPreferences.edit().putBoolean(key, true).apply();
        }
        return sharedPreferences.getBoolean(key, true);
    }

    public static void setCcpaCanTrack(
            SharedPreferences sharedPreferences,
            Context context,
            boolean canTrack
    ) {
        // Resolves the same resource key as getCcpaCanTrack, so the getter reads this value back.
        String key = context.getString(R.string.PREFS_CCPA_CAN_TRACK);
        sharedPreferences.edit().putBoolean(key, canTrack).apply();
    }

    public static String getAnalyticTrackingUUID(SharedPreferences sharedPreferences) {
        // The key is a plain literal with no TAG prefix. A random UUID is created once and stored,
        // and every later call returns that same string.
        if (!sharedPreferences.contains("ANALYTIC_TRACKING_UUID")) {
            sharedPreferences
                    .edit()
                    .putString("ANALYTIC_TRACKING_UUID", UUID.randomUUID().toString())
                    .apply();
        }

        // The fallback is only returned if the key is still missing, which the write above
        // prevents because apply() updates memory at once.
        return sharedPreferences.getString("ANALYTIC_TRACKING_UUID", "example_default_android_user");
    }
}

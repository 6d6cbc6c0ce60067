/*
 * Builds the multi-section debug text shown on the debug screen. getDebugTextBlob first refreshes
 * the heap summary through init, then appends sections into one SpannableStringBuilder in a fixed
 * order, with each header made bold by appendHeader. The heap summary lives in a static field,
 * which getHeapDebugInfo also reads. The sections read live state from the session, the
 * application, the push module and the weather module.
 */
package com.obdaro.android.mln.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.weather.data.CurrentWeatherState;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.Locale;

import org.threeten.bp.format.DateTimeFormatter;

public class DebugUtils {

    /**
     * Null until init runs, so getHeapDebugInfo returns null before then.
     */
    private static String heapDebugInfo = null;

    public static void init(Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memoryClass = am.getMemoryClass();
        final int largeMemoryClass = am.getLargeMemoryClass();
        // Integer division turns bytes into whole MiB: for example, 268435456 bytes gives 256, and
        // the summary reads "class 256/512, max 256". Locale.US keeps the digits ASCII.
        int maxHeapSize = (int) ((Runtime.getRuntime().maxMemory() / 1024) / 1024);
        heapDebugInfo = String.format(Locale.US, "class %d/%d, max %d", memoryClass, largeMemoryClass, maxHeapSize);
    }

    public static Spannable getDebugTextBlob(Context context) {
        // init runs on every call, so the heap line is current each time the text is built.
        init(context);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        setText(context, builder);
        return builder;
    }

    public static String getHeapDebugInfo() {
        return heapDebugInfo;
    }

    /**
     * The order of calls is the order of sections in the output; the debug state line lands under
     * the Phone Information header with no header of its own.
     */
    private static void setText(Context context, final SpannableStringBuilder textBuilder) {
        appendAppIdInformation(context, textBuilder);
        appendPhoneInformation(context, textBuilder);
        appendDebugState(context, textBuilder);
        appendSessionInformation(context, textBuilder);
        appendLocationInformation(context, textBuilder);
        appendPushInformation(context, textBuilder);
        appendWeatherInformation(context, textBuilder);
    }


    private static void appendPhoneInformation(Context context, final SpannableStringBuilder textBuilder) {
        appendHeader(context, textBuilder, "Phone Information");

        textBuilder
                .append("Model: ")
                .append(MobileLocalNews.getPhoneModel())
                .append('\n');
        textBuilder
                .append("Phone: ")
                .append(Build.DISPLAY)
                .append("\n");
        textBuilder
                .append("Android: ").append(MobileLocalNews.getOsVersion())
                .append('\n');


        // The heap line is skipped when the summary is null or empty.
        if (!Strings.isNullOrEmpty(heapDebugInfo)) {
            textBuilder.append("Heap: ").append(heapDebugInfo).append('\n');
        }

        appendLayoutStats(context, textBuilder);
    }

    private static void appendAppIdInformation(Context context, final SpannableStringBuilder textBuilder) {
        appendHeader(context, textBuilder, "App Information");
        textBuilder.append("App Id: " + MobileLocalNews.getAppId());
        // Test builds get a " (TEST APP)" suffix on the App Id line. The name and version lines
        // after it are fixed text.
        if (BuildConfig.TEST_MODE) textBuilder.append(" (TEST APP)");
        textBuilder.append('\n');
        textBuilder.append("App Name: Example Gazette").append('\n');
        textBuilder.append("App Version: v4.35.5.2").append('\n');
        textBuilder.append("App Version Code: 4908027").append('\n');
    }

    /**
     * Shows milliseconds and a numeric zone offset (such as +0000); it is used for the session
     * start and end times.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");

    private static void appendDebugState(Context context, final SpannableStringBuilder textBuilder) {
        boolean debugMode = MLNSession.getExistingInstance(context).inDebugMode();
        // %b prints true or false.
        textBuilder.append(String.format("Debug:\t%b", debugMode)).append('\n');
    }

    private static void appendPushInformation(Context context, final SpannableStringBuilder textBuilder) {
        PushModule pushModule = MobileLocalNews.getPushModule();
        appendHeader(context, textBuilder, "Push Information");
        textBuilder.append("App Supports Push: " + pushModule.doesAppSupportPush()).append('\n');
        textBuilder.append("Device Supports Push: " + pushModule.doesDeviceSupportPush()).append('\n');
        textBuilder.append("Push UUID: ").append(MobileLocalNews.getUUID(context)).append('\n');
        // Shows the fallback text when no FCM token is present.
        textBuilder.append("Push Token:").append('\n')
                .append(pushModule.getFcmPushToken().or("No Token Available")).append('\n');
        textBuilder.append("Breaking News Push:").append("\n")
                .append("\t\t").append(
                context.getString(
                        R.string.debug_user_subscribed,
                        MobileLocalNews.getPushModule().getPushManager().isPushEnabled()
                )
        ).append("\n");

    }

    private static void appendSessionInformation(Context context, final SpannableStringBuilder textBuilder) {
        MLNSession ses = MLNSession.getExistingInstance(context);

        appendHeader(context, textBuilder, "Session Information");
        textBuilder.append("Run Id:").append('\n')
                .append(ses.getSessionId()).append('\n');
        textBuilder.append("Session start:").append('\n')
                .append(FORMATTER.format(ses.getStartDate())).append('\n');
        textBuilder.append("Session end:").append('\n')
                .append(FORMATTER.format(ses.getEndDate())).append('\n');
    }

    private static void appendLayoutStats(Context context, final SpannableStringBuilder textBuilder) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Exact float equality against the standard density buckets: 2.0 gives "xhdpi", while a
        // density such as 2.625 gives "unknown".
        float rawDensity = metrics.density;
        String densityType = "unknown";
        if (rawDensity == .75) densityType = "ldpi";
        else if (rawDensity == 1) densityType = "mdpi";
        else if (rawDensity == 1.5) densityType = "hdpi";
        else if (rawDensity == 2) densityType = "xhdpi";
        else if (rawDensity == 3) densityType = "xxhdpi";
        else if (rawDensity == 4) densityType = "xxxhdpi";

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // Fills size with the display size in pixels that applications can use.
        display.getSize(size);

        // Width in dp is pixels divided by density, cut to an int: for example, 1080 px at density
        // 2.625 gives 411.
        textBuilder.append(context.getString(R.string.debug_layout_screen_width, (int) (metrics.widthPixels / metrics.density))).append('\n');
        textBuilder.append(context.getString(R.string.debug_layout_denisty, rawDensity, densityType)).append('\n');
        textBuilder.append(context.getString(R.string.debug_layout_viewport_size, size.x, size.y)).append('\n');
    }

    private static void appendLocationInformation(Context context, final SpannableStringBuilder textBuilder) {
        Location location = MobileLocalNews.getDetectedLocation();
        double lat;
        double lng;
        String provider;

        // With no detected location, the build's default coordinates are shown and the provider
        // reads "default location".
        if (location == null) {
            lat = BuildConfig.DEFAULT_LATITUDE;
            lng = BuildConfig.DEFAULT_LONGITUDE;
            provider = "default location";
        } else {
            lat = location.getLatitude();
            lng = location.getLongitude();
            provider = location.getProvider();
        }

        appendHeader(context, textBuilder, "Location Information");

        textBuilder.append(context.getString(R.string.debug_location_provider, provider)).append('\n');
        textBuilder.append(context.getString(R.string.debug_lat, Double.toString(lat))).append('\n');
        textBuilder.append(context.getString(R.string.debug_lng, Double.toString(lng))).append('\n');
    }

    private static void appendHeader(Context context, final SpannableStringBuilder textBuilder, String headerTitle) {
        // The bold span covers the leading newline, the title and the trailing newline.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended right after it from turning bold.
        int sIndex = textBuilder.length();
        textBuilder
                .append('\n')
                .append(headerTitle)
                .append('\n');
        int eIndex = textBuilder.length();
        textBuilder.setSpan(new StyleSpan(Typeface.BOLD), sIndex, eIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    private static void appendWeatherInformation(Context context, SpannableStringBuilder textBuilder) {
        appendHeader(context, textBuilder, "Weather Channels");

        WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        ChannelManager<WeatherContentChannel> weatherManager = MobileLocalNews.getPushModule().getPushManager().weatherManager;

        final CurrentWeatherState curState = weatherModule.getState();
        Optional<String> userChannelId = curState.getUserActivatedChannelId();
        Optional<WeatherContentChannel> resolvedChannel = curState.getResolvedLocationChannel();
        WeatherContentChannel defaultChannel = curState.getDefaultChannel();
        String channelId, sourceDesc;


        // The current channel is chosen in this order: user-activated, then resolved by location,
        // then the default channel.
        if (userChannelId.isPresent()) {
            channelId = userChannelId.get();
            sourceDesc = "user";
        } else if (resolvedChannel.isPresent()) {
            channelId = resolvedChannel.get().getId();
            sourceDesc = "resolved";
        } else {
            channelId = defaultChannel.getId();
            sourceDesc = "default";
        }

        textBuilder.append(context.getString(R.string.debug_current_channel, channelId, sourceDesc)).append("\n");
        textBuilder.append("\n");

        // The default channel line leaves out the user choice: it is the resolved channel if there
        // is one, otherwise the configured default.
        if (resolvedChannel.isPresent()) {
            channelId = resolvedChannel.get().getId();
            sourceDesc = "from location";
        } else {
            channelId = defaultChannel.getId();
            sourceDesc = "from settings";
        }

        textBuilder.append(context.getString(R.string.debug_default_channel, channelId, sourceDesc)).append("\n");

        appendHeader(context, textBuilder, "User Weather Channels");

        // Subscriptions are numbered from 1. "c-" shows the channel's own push flag and "u-"
        // whether the user is subscribed, and Enabled or Disabled mirrors the "u-" flag.
        int n = 1;
        for (ChannelManager.UserSubscription sub : weatherManager.getAllSubscriptions()) {
            // Each subscription's channel is cast to WeatherContentChannel.
            WeatherContentChannel channel = (WeatherContentChannel) sub.channel;
            boolean channelPushEnabled = channel.isPushEnabled();
            String modPush = channelPushEnabled ? "c-yes" : "c-no";
            boolean userSubscribed = weatherManager.isSubscribed(channel.getId());
            String modUsersPush = userSubscribed ? "u-yes" : "u-no";
            String modUserEnabled = userSubscribed ? "Enabled" : "Disabled";
            textBuilder.append(context.getString(R.string.debug_user_channel, n, channel.getId(), modPush, modUsersPush, channel.getName(), modUserEnabled));
            textBuilder.append("\n\n");
            n++;
        }

    }
}

package com.obdaro.android.mln;

/** Written by the build from pom.xml's mln.* properties. */
public final class BuildConfig {
    public static final String APP_ID = "${mln.appId}";
    public static final String APP_NAME = "${mln.appName}";
    public static final String BACKEND_HOST = "${mln.backendHost}";
    public static final boolean TEST_MODE = ${mln.testMode};
    public static final boolean USE_FIREBASE = ${mln.useFirebase};
    public static final boolean HAS_SPONSORED_SPLASH = ${mln.hasSponsoredSplash};
    public static final boolean APP_TINT_INVERTED = ${mln.appTintInverted};
    public static final boolean HAS_CUSTOM_PUSH_SOUND = ${mln.hasCustomPushSound};
    public static final double DEFAULT_LATITUDE = ${mln.defaultLatitude};
    public static final double DEFAULT_LONGITUDE = ${mln.defaultLongitude};
}

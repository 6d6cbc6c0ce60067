/*
 * Carries four app and device strings as public final fields; PushService.Impl copies each into a
 * query parameter of its register URL.
 */
package com.obdaro.mlndata.push.data.v2;

/** The app version and platform the device registers with. */
public class AppVpd {

    public final String appVersion;
    public final String device;
    public final String osSdkInt;
    public final String osRelease;

    public AppVpd(String appVersion, String device, String osSdkInt, String osRelease) {
        this.appVersion = appVersion;
        this.device = device;
        this.osSdkInt = osSdkInt;
        this.osRelease = osRelease;
    }
}

package com.obdaro.paywall;

/** The remote paywall setting: {"enabled": true, "service": "pressplus", ...}. */
public class PaywallConfig {
    /**
     * Both keep their defaults, false and null, when the setting omits them.
     */
    private boolean enabled;
    private String service;

    public boolean isEnabled() {
        return enabled;
    }

    public String getService() {
        return service;
    }
}

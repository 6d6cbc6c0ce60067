package com.obdaro.paywall.support;

/** {"url": "https://host", "loginValidDurationDays": 30}: where to sign in, and for how long it holds. */
public class ProviderData {
    private String url;
    /**
     * 0 when omitted; UserStore then rejects any sign-in at or before the current time.
     */
    private int loginValidDurationDays;

    public String getUrl() {
        return url;
    }

    public int getLoginValidDurationDays() {
        return loginValidDurationDays;
    }
}

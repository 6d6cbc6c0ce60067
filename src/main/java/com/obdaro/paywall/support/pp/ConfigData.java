package com.obdaro.paywall.support.pp;

import com.obdaro.paywall.support.ProviderData;

/** Press+ "data": url and loginValidDurationDays, plus zoneId, sessionId and affiliateUuid. */
public class ConfigData extends ProviderData {
    /**
     * Each null when "data" omits it; url and loginValidDurationDays come from ProviderData.
     */
    private String zoneId;
    private String sessionId;
    private String affiliateUuid;

    public String getZoneId() {
        return zoneId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAffiliateUuid() {
        return affiliateUuid;
    }
}

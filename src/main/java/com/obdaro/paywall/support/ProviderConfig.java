package com.obdaro.paywall.support;

import com.obdaro.paywall.PaywallConfig;
import com.obdaro.paywall.meter.MeterPolicy;

/** A provider's paywall setting: the meter's "policy" and the provider's "data". */
public class ProviderConfig<D> extends PaywallConfig {
    /**
     * Both null when the setting omits them; each provider's subclass fixes D.
     */
    private MeterPolicy policy;
    private D data;

    public MeterPolicy getPolicy() {
        return policy;
    }

    public D getData() {
        return data;
    }
}

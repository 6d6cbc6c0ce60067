/*
 * Describes the outcome of one item request: the result, whether the paywall is on, the meter's
 * count and limit, and any user. Fields start as an absent user, false, null and null, and
 * whatever the builder does not set keeps those defaults.
 */
package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;

/** The answer to an item request; its builder's setters change it in place. */
public class PaywallResponse {

    public enum Result { ALLOWED, ALLOWED_BY_METER, DENIED_BY_METER }

    private Optional<PaywallUser> user = Optional.absent();
    private boolean paywallEnabled;
    private MeterStatus meterStatus;
    private Result requestResult;

    public static Builder newBuilder() {
        return new Builder();
    }

    public Optional<PaywallUser> getUser() {
        return user;
    }

    public boolean isPaywallEnabled() {
        return paywallEnabled;
    }

    public MeterStatus getMeterStatus() {
        return meterStatus;
    }

    public Result getRequestResult() {
        return requestResult;
    }

    public static class Builder {
        /**
         * Each builder owns one response, and build returns that same object. A setter called
         * after build therefore alters the response already handed out, and two builds give one
         * shared instance.
         */
        private final PaywallResponse response = new PaywallResponse();

        public Builder user(Optional<PaywallUser> user) {
            response.user = user;
            return this;
        }

        public Builder paywallEnabled(boolean enabled) {
            response.paywallEnabled = enabled;
            return this;
        }

        public Builder meterStatus(MeterStatus meterStatus) {
            response.meterStatus = meterStatus;
            return this;
        }

        public Builder requestResult(Result result) {
            response.requestResult = result;
            return this;
        }

        public PaywallResponse build() {
            return response;
        }
    }
}

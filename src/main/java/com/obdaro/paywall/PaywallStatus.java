/*
 * Snapshot of the paywall's state: the enabled flag, meter status, whether the user is authorized
 * and the user if any. A builder fills it in place; unset fields stay false, null or absent.
 */
package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;

public class PaywallStatus {
    private boolean paywallEnabled;
    private MeterStatus meterStatus;
    private boolean userAuthorized;
    /**
     * Absent rather than null by default, so callers can test isPresent without a null check
     * unless the builder is given null.
     */
    private Optional<PaywallUser> user = Optional.absent();

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isPaywallEnabled() {
        return paywallEnabled;
    }

    public MeterStatus getMeterStatus() {
        return meterStatus;
    }

    public boolean isUserAuthorized() {
        return userAuthorized;
    }

    public Optional<PaywallUser> getUser() {
        return user;
    }

    public static class Builder {
        /**
         * build returns this same instance each time, so setters called afterwards change a status
         * already returned.
         */
        private final PaywallStatus status = new PaywallStatus();

        public Builder paywallEnabled(boolean enabled) {
            status.paywallEnabled = enabled;
            return this;
        }

        public Builder meterStatus(MeterStatus meterStatus) {
            status.meterStatus = meterStatus;
            return this;
        }

        public Builder userAuthorized(boolean authorized) {
            status.userAuthorized = authorized;
            return this;
        }

        public Builder user(Optional<PaywallUser> user) {
            status.user = user;
            return this;
        }

        public PaywallStatus build() {
            return status;
        }
    }
}

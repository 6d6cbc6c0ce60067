/*
 * Concrete sign-in result, built in place by its builder; the status and message stay null and the
 * user absent unless set.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.google.common.base.Optional;

public class PaywallAuthData implements PaywallAuthorization {
    private Status status;
    private String message;
    /**
     * Defaults to absent, so the UNAUTHORIZED and ERROR results that ProviderService builds
     * without a user still give a non-null optional.
     */
    private Optional<PaywallUser> userOptional = Optional.absent();

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Optional<PaywallUser> getUserOptional() {
        return userOptional;
    }

    public static class Builder {
        /**
         * build hands back this one instance, so later setter calls change it too.
         */
        private final PaywallAuthData data = new PaywallAuthData();

        public Builder status(Status status) {
            data.status = status;
            return this;
        }

        public Builder message(String message) {
            data.message = message;
            return this;
        }

        public Builder userOptional(Optional<PaywallUser> user) {
            data.userOptional = user;
            return this;
        }

        public PaywallAuthData build() {
            return data;
        }
    }
}

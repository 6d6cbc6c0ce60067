/*
 * Declares a paywall's operations: sign-in service, status, active user and authorization,
 * per-item access checks, logout and an optional meter policy.
 */
package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterPolicy;
import com.google.common.base.Optional;

public interface Paywall {

    AuthenticationService getAuthenticationService();

    PaywallStatus getStatus();

    Optional<PaywallUser> getActiveUser();

    boolean isActiveUserAuthorized();

    PaywallResponse requestItemAccess(String itemId);

    void logout();

    Optional<MeterPolicy> getMeterPolicy();
}

/*
 * Decorates a Paywall so that each method runs through one helper, which catches runtime
 * exceptions, prints the stack trace and returns a fixed fallback. The fallbacks are an allow-all
 * sign-in service, no user, not authorized, an ALLOWED item response, no meter policy, and a meter
 * counting nothing against an unreachable limit. Errors that are not RuntimeExceptions still
 * propagate.
 */
package com.obdaro.paywall;

import com.obdaro.paywall.internal.AlwaysAllowAuthenticationService;
import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Hands every call to the wrapped paywall; a call that fails answers as a disabled paywall would,
 * like the session's fallback when a paywall cannot be built.
 */
public class FailSafePaywall implements Paywall {

    /**
     * Count 0 against Integer.MAX_VALUE: a meter that shows nothing read and can never reach its
     * limit.
     */
    private static final MeterStatus NO_METER = new MeterStatus(0, Integer.MAX_VALUE);

    private final Paywall paywall;

    public FailSafePaywall(Paywall paywall) {
        this.paywall = checkNotNull(paywall);
    }

    /**
     * The caller evaluates the fallback before the call, so each use builds its fallback even when
     * the wrapped call succeeds.
     */
    private static <T> T safely(Supplier<T> call, T fallback) {
        try {
            return call.get();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return fallback;
        }
    }

    @Override
    public AuthenticationService getAuthenticationService() {
        return safely(paywall::getAuthenticationService, new AlwaysAllowAuthenticationService());
    }

    @Override
    public PaywallStatus getStatus() {
        return safely(paywall::getStatus, PaywallStatus.newBuilder().meterStatus(NO_METER).build());
    }

    @Override
    public Optional<PaywallUser> getActiveUser() {
        return safely(paywall::getActiveUser, Optional.<PaywallUser>absent());
    }

    @Override
    public boolean isActiveUserAuthorized() {
        return safely(paywall::isActiveUserAuthorized, false);
    }

    @Override
    public PaywallResponse requestItemAccess(String itemId) {
        return safely(() -> paywall.requestItemAccess(itemId), PaywallResponse.newBuilder()
                .meterStatus(NO_METER).requestResult(PaywallResponse.Result.ALLOWED).build());
    }

    @Override
    public void logout() {
        // Logout returns nothing, so it is wrapped as a supplier yielding null to reuse the same
        // catch-and-log path.
        safely(() -> {
            paywall.logout();
            return null;
        }, null);
    }

    @Override
    public Optional<MeterPolicy> getMeterPolicy() {
        return safely(paywall::getMeterPolicy, Optional.<MeterPolicy>absent());
    }
}

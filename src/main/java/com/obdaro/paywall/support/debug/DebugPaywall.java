package com.obdaro.paywall.support.debug;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.google.common.base.Optional;

import org.threeten.bp.Clock;

/** The testers' paywall: any sign-in succeeds and lasts until logout or restart. */
public class DebugPaywall implements BasicAuthenticationService {

    private final Clock clock;
    private Optional<PaywallUser> user = Optional.absent();

    public DebugPaywall(Clock clock) {
        this.clock = clock;
    }

    @Override
    public ProcessType getType() {
        return ProcessType.BASIC;
    }

    @Override
    public PaywallAuthorization authorize(String username, String password) {
        PaywallUser debugUser = new PaywallUser();
        debugUser.setAuthData(AuthData.createAuthAt(clock.millis()));
        user = Optional.of(debugUser);
        return PaywallAuthData.newBuilder()
                .status(PaywallAuthorization.Status.AUTHORIZED)
                .message("Debug sign-in.")
                .userOptional(user)
                .build();
    }

    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        return user;
    }

    @Override
    public void logout() {
        user = Optional.absent();
    }
}

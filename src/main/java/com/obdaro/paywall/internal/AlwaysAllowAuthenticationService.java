package com.obdaro.paywall.internal;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallUser;
import com.google.common.base.Optional;

/** No sign-in and no user; the paywall around it lets everything through. */
public class AlwaysAllowAuthenticationService implements AuthenticationService {

    @Override
    public ProcessType getType() {
        return ProcessType.NONE;
    }

    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        // No user at all, so this service never reports a sign-in.
        return Optional.absent();
    }

    /**
     * Nothing is stored, so there is nothing to remove.
     */
    @Override
    public void logout() {
    }
}

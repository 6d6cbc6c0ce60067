package com.obdaro.paywall;

import com.google.common.base.Optional;

public interface AuthenticationService {

    /** How a user signs in: NONE has no sign-in, BASIC takes a username and password. */
    enum ProcessType { NONE, BASIC }

    ProcessType getType();

    /**
     * Absent when no one is signed in or the sign-in has lapsed.
     */
    Optional<PaywallUser> getAuthorizedUser();

    void logout();
}

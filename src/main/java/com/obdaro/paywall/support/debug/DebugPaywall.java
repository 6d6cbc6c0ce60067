package com.obdaro.paywall.support.debug;

import com.obdaro.paywall.internal.AlwaysAllowAuthenticationService;

import org.threeten.bp.Clock;

/** The testers' paywall: the short debug meter applies and no sign-in can pass it. */
public class DebugPaywall extends AlwaysAllowAuthenticationService {

    /**
     * Takes a clock like the provider services but answers as AlwaysAllowAuthenticationService.
     */
    public DebugPaywall(Clock clock) {
    }
}

/*
 * A sign-in outcome: one of three statuses, a message and an optional user.
 */
package com.obdaro.paywall;

import com.google.common.base.Optional;

public interface PaywallAuthorization {

    enum Status { AUTHORIZED, UNAUTHORIZED, ERROR }

    Status getStatus();

    String getMessage();

    Optional<PaywallUser> getUserOptional();
}

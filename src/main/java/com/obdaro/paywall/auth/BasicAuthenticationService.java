package com.obdaro.paywall.auth;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;

/** Signs in with a username and password; blocks, so call it off the main thread. */
public interface BasicAuthenticationService extends AuthenticationService {

    /**
     * ProviderService reports failures through the returned status rather than by throwing.
     */
    PaywallAuthorization authorize(String username, String password);
}

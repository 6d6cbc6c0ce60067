/*
 * A signed-in user, holding the AuthData that records authorization and its sign-in time.
 */
package com.obdaro.paywall;

public class PaywallUser {
    private AuthData authData;

    public AuthData getAuthData() {
        return authData;
    }

    public void setAuthData(AuthData authData) {
        this.authData = authData;
    }
}

package com.obdaro.paywall;

/** A provider's authorization reply ({"authorized": true}); stored with the time of sign-in. */
public class AuthData {
    /**
     * Parsed from a reply, authTime stays 0; only createAuthAt records a sign-in time.
     */
    private boolean authorized;
    private long authTime;

    public static AuthData createAuthAt(long epochMillis) {
        AuthData data = new AuthData();
        data.authorized = true;
        data.authTime = epochMillis;
        return data;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public long getAuthTime() {
        return authTime;
    }
}

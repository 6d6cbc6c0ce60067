package com.obdaro.paywall.support.pp;

import com.obdaro.paywall.PaywallUser;

/** The Press+ sign-in reply, {"user": {"uuid": "..."}}, kept with its AuthData. */
public class User extends PaywallUser {
    /**
     * Null when the stored JSON has no "user" object; uuid likewise.
     */
    private Info user;

    public Info getUser() {
        return user;
    }

    public static class Info {
        private String uuid;

        public String getUuid() {
            return uuid;
        }
    }
}

/*
 * Persists one user to a file as JSON and reads it back, with subclasses supplying the conversion
 * both ways. A read returns the user only if it parses, has AuthData marked authorized and is
 * recent enough; removal deletes the file.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;
import com.google.common.base.Optional;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.threeten.bp.Clock;

/** Keeps the signed-in user as JSON in one file. */
public abstract class UserStore {

    private final File storage;

    protected UserStore(File accountStorage) {
        storage = accountStorage;
    }

    public abstract String converUserToJson(PaywallUser user);

    public abstract PaywallUser converUserFromJson(String json);

    public void setActiveUser(PaywallUser user) throws IOException {
        // Overwrites any previous user, so the store holds at most one; write failures surface as
        // IOException.
        FileUtils.writeStringToFile(storage, converUserToJson(user), StandardCharsets.UTF_8);
    }

    /** Absent when no user is stored or its sign-in is validDays old or older. */
    public Optional<PaywallUser> getActiveUser(Clock clock, long validDays) {
        try {
            // A missing or unreadable file throws IOException and bad JSON throws
            // JsonParseException; both end as absent. An empty file may convert to null, which the
            // next line handles.
            PaywallUser user = converUserFromJson(FileUtils.readFileToString(storage, StandardCharsets.UTF_8));
            AuthData auth = user == null ? null : user.getAuthData();
            if (auth != null && auth.isAuthorized()
                    && clock.millis() - auth.getAuthTime() < TimeUnit.DAYS.toMillis(validDays)) {
                return Optional.of(user);
            }
        } catch (IOException | JsonParseException e) {
            // no readable stored user
        }
        return Optional.absent();
    }

    public void removeUser() {
        // Deletes without throwing, even if the file is already gone.
        FileUtils.deleteQuietly(storage);
    }
}

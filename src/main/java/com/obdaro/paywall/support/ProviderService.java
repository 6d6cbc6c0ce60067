/*
 * Base for provider sign-ins that differ only in the request path. On success the user is
 * recorded, stamped with the clock's time, in a file-backed store. Later checks accept that user
 * for the provider's configured number of days, and logout deletes the file.
 */
package com.obdaro.paywall.support;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.obdaro.paywall.internal.UserStore;
import com.obdaro.paywall.internal.Utils;
import com.obdaro.paywall.support.pp.PressPlusService;
import com.google.common.base.Optional;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.threeten.bp.Clock;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A provider's sign-in: posts {"email", "password"} as JSON to the provider's path on the
 * configured host; a reply below 400 of {"authorized": true} signs the user in.
 */
public abstract class ProviderService implements BasicAuthenticationService {

    /**
     * Sign-in path; it replaces any path in the configured URL.
     */
    private final String path;
    private final ProviderData data;
    private final Clock clock;
    private final OkHttpClient network;
    private final UserStore userStore;

    protected ProviderService(String path, ProviderData data, File storage, Clock clock, OkHttpClient network) {
        this.path = path;
        this.data = data;
        checkNotNull(data.getUrl(), "Cannot use null url");
        this.clock = checkNotNull(clock);
        this.network = network;
        // The store writes and reads the declared PaywallUser type with the shared Gson, so only
        // PaywallUser's own field, its AuthData, goes to and from the file.
        userStore = new UserStore(storage) {
            @Override
            public String converUserToJson(PaywallUser user) {
                return Utils.gson().toJson(user, PaywallUser.class);
            }

            @Override
            public PaywallUser converUserFromJson(String json) {
                return Utils.gson().fromJson(json, PaywallUser.class);
            }
        };
    }

    @Override
    public ProcessType getType() {
        return ProcessType.BASIC;
    }

    @Override
    public PaywallAuthorization authorize(String username, String password) {
        Map<String, String> credentials = new HashMap<>();
        credentials.put("email", username);
        credentials.put("password", password);
        try {
            Request request = new Request.Builder()
                    .url(HttpUrl.parse(data.getUrl()).newBuilder().encodedPath(path).build())
                    .addHeader("Accept", "application/json")
                    .post(RequestBody.create(PressPlusService.JSON, Utils.gson().toJson(credentials)))
                    .build();
            try (Response response = network.newCall(request).execute()) {
                String reply = response.body().string();
                // Only a status below 400 is parsed. A body of {"authorized": false}, an empty
                // body or a 4xx/5xx status each gives UNAUTHORIZED with the raw reply.
                AuthData auth = response.code() < 400 ? Utils.gson().fromJson(reply, AuthData.class) : null;
                if (auth == null || !auth.isAuthorized()) {
                    return PaywallAuthData.newBuilder()
                            .status(PaywallAuthorization.Status.UNAUTHORIZED)
                            .message("Authorize failed: " + reply)
                            .build();
                }
            }
            // The reply itself is not kept: the stored user gets a fresh AuthData marked
            // authorized at the clock's current time, which starts the validity window.
            PaywallUser user = new PaywallUser();
            user.setAuthData(AuthData.createAuthAt(clock.millis()));
            userStore.setActiveUser(user);
            return PaywallAuthData.newBuilder()
                    .status(PaywallAuthorization.Status.AUTHORIZED)
                    .message("Successfully authorized.")
                    .userOptional(Optional.of(user))
                    .build();
        } catch (Exception e) {
            // Any exception, including network, parse and storage failures, becomes ERROR with a
            // fixed message; details appear only in the stack trace.
            e.printStackTrace();
            return PaywallAuthData.newBuilder()
                    .status(PaywallAuthorization.Status.ERROR)
                    .message("SERVICE ERROR")
                    .build();
        }
    }

    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        // Validity comes from loginValidDurationDays; with 0, any stored user counts as expired.
        return userStore.getActiveUser(clock, data.getLoginValidDurationDays());
    }

    @Override
    public void logout() {
        userStore.removeUser();
    }
}

/*
 * Signs a user in against a remote service in two HTTP steps and keeps the result in a local user
 * store. authorize posts the email and password as JSON to the sign-in path and reads the user's
 * uuid from the reply. It then asks the authorization path whether that uuid has access in the
 * configured zone, and only a positive answer stores the user with an auth timestamp from the
 * clock. getAuthorizedUser reads back the stored user, limited by the configured login duration in
 * days, and logout removes it.
 */
package com.obdaro.paywall.support.pp;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.obdaro.paywall.internal.UserStore;
import com.obdaro.paywall.internal.Utils;
import com.google.common.base.Optional;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.threeten.bp.Clock;

import static com.google.common.base.Preconditions.checkNotNull;

public class PressPlusService implements BasicAuthenticationService {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Both paths replace the path of the configured URL through encodedPath; the scheme and host
     * come from config.
     */
    private static final String AUTHENTICATE_PATH = "/v4/auth/signin.json";
    private static final String AUTHORIZE_PATH = "/v4/auth/authorization.json";

    private UserStore userStore;
    private final Clock clock;
    private final ConfigData configData;
    private OkHttpClient network;

    public PressPlusService(ConfigData configData,
                            File storage,
                            Clock clock,
                            OkHttpClient network) {
        this.configData = configData;
        // Only the URL is checked up front, because authorize parses it on every call; the other
        // config fields are read when requests are built.
        checkNotNull(configData.getUrl(), "Cannot use null url");
        userStore = new PPUserStore(storage);
        this.clock = checkNotNull(clock);
        this.network = network;
    }

    @Override
    public AuthenticationService.ProcessType getType() {
        return AuthenticationService.ProcessType.BASIC;
    }

    @Override
    public PaywallAuthorization authorize(String username, String password) {
        PaywallAuthData ret;
        try {
            PaywallUser user = null;
            Optional<AuthData> authData = Optional.absent();

            // HttpUrl.parse returns null for a malformed URL, so the call below throws; the catch
            // block turns that into an ERROR result.
            HttpUrl httpUrl = HttpUrl.parse(configData.getUrl())
                    .newBuilder()
                    .encodedPath(AUTHENTICATE_PATH)
                    .build();

            Gson gson = new Gson();
            Map<String, String> authenticationPost = new HashMap<>();
            authenticationPost.put("email", username);
            authenticationPost.put("password", password);

            Request.Builder requestBuilder = new Request.Builder().url(httpUrl)
                    .addHeader("Accept", "application/json");
            applyConfig(requestBuilder, configData);
            RequestBody requestBody = RequestBody.create(JSON, gson.toJson(authenticationPost));
            requestBuilder.post(requestBody);
            Request request = requestBuilder.build();
            Response response = network.newCall(request).execute();
            // Read whole (which closes it), so a failure below can still quote it.
            String responseBody = response.body().string();
            // Any status below 400 counts as a successful sign-in; otherwise authData stays absent
            // and the result is UNAUTHORIZED.
            if (response.code() < 400) {
                user = gson.fromJson(responseBody, User.class);
                if(user != null) {
                    // The cast holds because user was parsed from the sign-in body as User.
                    String uuid = ((User) user).getUser().getUuid();

                    HttpUrl authUrl = HttpUrl.parse(configData.getUrl())
                            .newBuilder()
                            .encodedPath(AUTHORIZE_PATH)
                            .addEncodedQueryParameter("z_uuid", configData.getZoneId())
                            .addEncodedQueryParameter("u_uuid", uuid)
                            .build();

                    Request.Builder authRequestBuilder = new Request.Builder().url(authUrl)
                            .addHeader("Accept", "application/json");
                    applyConfig(authRequestBuilder, configData);
                    Request authRequest = authRequestBuilder.build();
                    try (Response authResponse = network.newCall(authRequest).execute()) {
                        // A failing authorization status leaves authData absent, so the sign-in
                        // alone never authorizes the user.
                        if (authResponse.code() < 400) {
                            AuthData authDataT = gson.fromJson(authResponse.body().charStream(), AuthData.class);
                            authData = Optional.fromNullable(authDataT);
                        }
                    }
                }
            }

            // user is non-null here, because authData can only be set after the sign-in body
            // parsed to a user.
            if (authData.isPresent() && authData.get().isAuthorized()) {
                user.setAuthData(AuthData.createAuthAt(clock.millis()));
                userStore.setActiveUser(user);

                ret = PaywallAuthData.newBuilder()
                        .status(PaywallAuthorization.Status.AUTHORIZED)
                        .message("Successfully authorized.")
                        .userOptional(Optional.<PaywallUser>of(user))
                        .build();
            } else {
                // Holds the sign-in body even when sign-in succeeded and only the authorization
                // step refused access.
                String message = responseBody;
                ret = PaywallAuthData.newBuilder()
                        .status(PaywallAuthorization.Status.UNAUTHORIZED)
                        .message("Authorize failed: " + message)
                        .build();
            }
        } catch (Exception e) {
            // Network, parsing and URL errors are all reported as an ERROR result and never thrown
            // to the caller.
            e.printStackTrace();
            ret = PaywallAuthData.newBuilder()
                    .status(PaywallAuthorization.Status.ERROR)
                    .message("SERVICE ERROR")
                    .build();
        }
        return ret;
    }

    private void applyConfig(Request.Builder builder, ConfigData config) {
        builder.addHeader("Accept", "application/json");
        // OkHttp rejects a null header value, so a missing session id or affiliate uuid makes
        // authorize end in ERROR.
        builder.addHeader("fid", config.getSessionId());
        builder.addHeader("affiliateUuid", config.getAffiliateUuid());
    }

    /**
     * Retrieves a user that has already been authenticated by the service, if any.
     *
     * @return empty optional if no previously authenticated user is found.
     */
    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        // The store decides expiry from the clock and the number of days in config, and returns
        // absent once the login is too old.
        return userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
    }

    @Override
    public void logout() {
        userStore.removeUser();
    }

    /**
     * Serializes users as the concrete User class, so the fields User adds to PaywallUser are
     * written and read back.
     */
    private class PPUserStore extends UserStore {

        private PPUserStore(File accountStorage) {
            super(accountStorage);
        }

        @Override
        public String converUserToJson(PaywallUser user) {
            return Utils.gson().toJson(user, User.class);
        }

        @Override
        public PaywallUser converUserFromJson(String json) {
            return Utils.gson().fromJson(json, User.class);
        }
    }

}

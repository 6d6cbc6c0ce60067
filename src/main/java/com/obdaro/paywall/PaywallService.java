/*
 * Builds a paywall from a JSON config by choosing one authentication backend and one article
 * meter, then answers access requests and saves the meter to disk. The constructor reads only the
 * enabled flag and service name from the config, and init picks the backend by that name, giving
 * each backend its own meter file and user file under the storage directory. getMeter restores a
 * saved meter or starts a new one, and in both cases applies the policy from config.
 * requestItemAccess asks the authentication service first and consults the meter only when the
 * paywall is enabled and the user is not authorized, then schedules a write. Writes run on one
 * background thread, and only the most recently scheduled write does any work.
 */
package com.obdaro.paywall;

import com.obdaro.paywall.internal.AlwaysAllowAuthenticationService;
import com.obdaro.paywall.internal.Utils;
import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.paywall.meter.MeterResponse;
import com.obdaro.paywall.meter.PaywallMeter;
import com.obdaro.paywall.support.debug.DebugPaywall;
import com.obdaro.paywall.support.iservices.IServicesAuthService;
import com.obdaro.paywall.support.iservices.IServicesConfig;
import com.obdaro.paywall.support.mg2.Mg2Config;
import com.obdaro.paywall.support.mg2.Mg2Service;
import com.obdaro.paywall.support.mpp.MPPAuthService;
import com.obdaro.paywall.support.mpp.MPPConfig;
import com.obdaro.paywall.support.pp.PressPlusConfig;
import com.obdaro.paywall.support.pp.PressPlusService;
import com.obdaro.paywall.support.syncronex.SyncronexConfig;
import com.obdaro.paywall.support.syncronex.SyncronexService;
import com.obdaro.paywall.support.tncms.TownNewsCMSService;
import com.obdaro.paywall.support.tncms.TownNewsConfig;
import com.obdaro.paywall.support.vx.PianoVxConfig;
import com.obdaro.paywall.support.vx.PianoVxService;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.threeten.bp.Clock;

import static com.google.common.base.Preconditions.checkNotNull;

public class PaywallService implements Paywall {

    /**
     * Used only to parse config JSON; meter files are read and written with Utils.gson() instead.
     */
    private static final Gson GSON = new Gson();

    private final Clock clock;
    private final OkHttpClient network;

    /**
     * Milliseconds before a deferred meter write. Each new request replaces the pending task, so a
     * burst of requests inside this window ends in one write, made by the last task.
     */
    private static final int WRITE_DELAY = 500;

    /**
     * A single thread, so two meter writes never run at the same time.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private PaywallMeter meter;
    private AuthenticationService authenticationService;
    private boolean enabled;
    private File meterStorage;
    private File userStorage;
    /**
     * The newest write task; a WriteCallable compares itself with this field when it runs and
     * skips the write if a newer task has replaced it.
     */
    private Callable<Void> pendingCallable;

    /**
     * If the JSON parses to null, the service name stays empty and enabled stays false, so init
     * takes the always-allow setup with an unlimited meter.
     */
    PaywallService(String configJson, File storage, Clock clock, OkHttpClient network) {
        this.clock = checkNotNull(clock);
        this.network = checkNotNull(network);
        checkNotNull(storage);

        // Only the shared fields are read here; init parses the same JSON again into the config
        // class of the chosen backend.
        PaywallConfig config = GSON.fromJson(configJson, PaywallConfig.class);

        String service = "";
        boolean enabled = false;
        if (config != null) {
            enabled = config.isEnabled();
            service = config.getService();
        }

        init(configJson, storage, clock, service, enabled);
    }

    /**
     * Leaves meter, storage and authentication unset, so the static factories must call init
     * before returning the instance.
     */
    private PaywallService(Clock clock) {
        this.clock = clock;
        network = new OkHttpClient();
    }
    /**
     * doesn't have any authentication. everything is always allowed.
     */
    public static PaywallService createDisabledService(File storage) {
        Clock clock = Clock.systemDefaultZone();
        PaywallService paywallService = new PaywallService(clock);
        // A null config is accepted because the disabled branch of init never parses it.
        paywallService.init(null, storage, clock, "Disabled", false);
        return paywallService;
    }

    public PaywallService(String configJson, File storage, OkHttpClient okHttpClient) {
        this(configJson, storage, Clock.systemDefaultZone(), okHttpClient);
    }

    public static PaywallService createDebugService(File storage) {
        Clock clock = Clock.systemDefaultZone();
        PaywallService paywallService = new PaywallService(clock);
        // The debug branch of init reads no config, so null is accepted here too.
        paywallService.init(null, storage, clock, "debug", true);
        return paywallService;
    }

    /**
     * Sets meter, storage files and authenticationService, which every other method uses, so it
     * must run once before the instance is handed out.
     */
    private void init(String configJson, File storage, Clock clock, String service, boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            authenticationService = new AlwaysAllowAuthenticationService();
            meterStorage = new File(storage, "unlimited-meter.json");
            userStorage = new File(storage, "unlimited-user.json");
            meter = getMeter(MeterPolicy.UNLIMITED_POLICY, meterStorage);
        } else {
            if ("pressplus".equalsIgnoreCase(service)) {
                // getMeter rejects a null policy, so the backend config JSON must contain a policy
                // for this setup to succeed.
                PressPlusConfig config = GSON.fromJson(configJson, PressPlusConfig.class);
                meterStorage = new File(storage, "pressplus-meter.json");
                userStorage = new File(storage, "pressplus-user.json");
                meter = getMeter(config.getPolicy(), meterStorage);
                authenticationService = new PressPlusService(config.getData(), userStorage, clock, network);
            } else
            if ("townnews".equalsIgnoreCase(service)) {
                TownNewsConfig config = GSON.fromJson(configJson, TownNewsConfig.class);
                meterStorage = new File(storage, "townnews-meter.json");
                userStorage = new File(storage, "townnews-user.json");
                meter = getMeter(config.getPolicy(), meterStorage);
                authenticationService = new TownNewsCMSService(config.getData(), userStorage, clock, network);
            } else
            if ("mpp".equalsIgnoreCase(service)) {
                MPPConfig config = GSON.fromJson(configJson, MPPConfig.class);
                meterStorage = new File(storage, "mpp-meter.json");
                userStorage = new File(storage, "mpp-user.json");
                meter = getMeter(config.getPolicy(), meterStorage);
                authenticationService = new MPPAuthService(config.getData(), userStorage, clock, network);
            } else
            if ("iservices".equalsIgnoreCase(service)) {
                IServicesConfig config = GSON.fromJson(configJson, IServicesConfig.class);
                meterStorage = new File(storage, "iservices-meter.json");
                userStorage = new File(storage, "iservices-user.json");
                meter = getMeter(config.getPolicy(), meterStorage);
                authenticationService = new IServicesAuthService(config.getData(), userStorage, clock, network);
            } else
            if ("syncronex".equalsIgnoreCase(service)) {
                SyncronexConfig config = GSON.fromJson(configJson, SyncronexConfig.class);
                meterStorage = new File(storage, "syncronex-meter.json");
                userStorage = new File(storage, "syncronex-user.json");
                meter = getMeter(config.getPolicy(), meterStorage);
                authenticationService = new SyncronexService(config.getData(), userStorage, clock, network);
            } else
            if ("pianovx".equalsIgnoreCase(service)) {
                PianoVxConfig config = GSON.fromJson(configJson, PianoVxConfig.class);
                meterStorage = new File(storage, "pianovx-meter.json");
                userStorage = new File(storage, "pianovx-user.json");
                meter = getMeter(config.getPolicy(), meterStorage);
                authenticationService = new PianoVxService(config.getData(), userStorage, clock, network);
            } else
            if ("mg2".equalsIgnoreCase(service)) {
                Mg2Config config = GSON.fromJson(configJson, Mg2Config.class);
                meterStorage = new File(storage, "mg2-meter.json");
                userStorage = new File(storage, "mg2-user.json");
                meter = getMeter(config.getPolicy(), meterStorage);
                authenticationService = new Mg2Service(config.getData(), userStorage, clock, network);
            } else
            if ("debug".equalsIgnoreCase( service)) {
                //don't load a config for debug purposes
                meterStorage = new File(storage, "unlimited-meter.json");
                userStorage = new File(storage, "unlimited-user.json");
                // Debug meter: 3 articles per 1 day. It is reset on every start, so each debug
                // session begins with a full count.
                meter = getMeter(MeterPolicy.newBuilder().meterArticleCount(3).meterPeriodInDays(1).build(), meterStorage);
                meter.resetMeter();
                authenticationService = new DebugPaywall(clock);
            } else {
                // An unknown service name falls back to always-allow, but enabled stays true, so
                // status and responses still report the paywall as enabled.
                authenticationService = new AlwaysAllowAuthenticationService();
                meterStorage = new File(storage, "unlimited-meter.json");
                userStorage = new File(storage, "unlimited-user.json");
                meter = getMeter(MeterPolicy.UNLIMITED_POLICY, meterStorage);
            }
        }

        //always write to storage right away so that the meter file is always created
        scheduleWriteToStorage(true);
    }

    /**
     * @return a PaywallMeter for the given policy. will return either a restored meter from the given path,
     * or a new meter if a file doesn't exist, isn't readable or isn't writable.
     * <p>
     * This means that this method always returns non-null.
     * <p>
     * The MeterPolicy should be restored from the config, and never saved or restored. Anything other than the "counter"
     * should be recreated from config every time.
     */
    private PaywallMeter getMeter(MeterPolicy policy, File path) {
        // Example: a file that exists but holds invalid or empty JSON restores null, is deleted
        // and recreated empty, and a new meter starts. A file that exists but cannot be read or
        // written is deleted without being read.
        PaywallMeter firstAttempt = null;
        checkNotNull(policy);
        checkNotNull(path);
        boolean exists = path.exists();
        boolean usable = exists && path.canRead() && path.canWrite();

        try {
            if (usable) {
                firstAttempt = restoreMeterStore(path);
            }
            if (firstAttempt == null) {
                if (exists) {
                    FileUtils.forceDelete(path);
                }
                Utils.gson();

                if (!path.getParentFile().exists())
                    path.getParentFile().mkdirs();

                // Leaves an empty file at the path; the immediate write scheduled at the end of
                // init fills it in.
                path.createNewFile();
                firstAttempt = new PaywallMeter(policy, clock);
            }
        } catch (IOException e) {
            // Any IOException here leaves firstAttempt null, so the method ends in the
            // IllegalArgumentException below.
            System.err.println("Cannot remove existing meter policy storage file.");
            e.printStackTrace();
        }
        if (firstAttempt != null) {
            // A restored meter keeps only its saved counts; the policy always comes from the
            // current config.
            firstAttempt.setPolicy(policy);
            return firstAttempt;
        }
        throw new IllegalArgumentException("Cannot create or open meter at path: " + path.getAbsolutePath());
    }

    /**
     * Returns null when the file cannot be parsed, and also when it is empty, because Gson returns
     * null for an empty document.
     */
    private PaywallMeter restoreMeterStore(File path) throws IOException {
        PaywallMeter out;
        Gson gson = Utils.gson();
        try (Reader reader = new FileReader(path)) {
            out = gson.fromJson(reader, PaywallMeter.class);
        } catch (JsonParseException e) {
            // An unparseable file restores nothing, so getMeter replaces it with a new meter.
            return null;
        }
        if (out != null) {
            // The clock is not part of the saved JSON, so it comes from this service.
            out.attachToClock(clock);
        }
        return out;
    }

    @Override
    public AuthenticationService getAuthenticationService() {
        return authenticationService;
    }

    /**
     * Value is in seconds, as taken from the meter.
     */
    long getLastWriteTime() {
        return meter.getLastWriteTimeSeconds();
    }

    private void scheduleWriteToStorage() {
        scheduleWriteToStorage(false);
    }

    private void scheduleWriteToStorage(boolean immediate) {
        // Replacing pendingCallable before queuing makes any earlier queued task a no-op. An
        // immediate task can be skipped the same way if a later request replaces it before it
        // runs.
        pendingCallable = new WriteCallable(this);
        if(immediate) {
            executorService.submit(pendingCallable);
        } else {
            executorService.schedule(pendingCallable, WRITE_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public PaywallStatus getStatus() {
        // The user is fetched once, so the authorized flag and the user in the status always
        // agree.
        Optional<PaywallUser> user = getActiveUser();
        return PaywallStatus.newBuilder()
                .paywallEnabled(enabled)
                .meterStatus(meter.getStatus())
                .userAuthorized(user.isPresent())
                .user(user)
                .build();
    }

    @Override
    public Optional<PaywallUser> getActiveUser() {
        return authenticationService.getAuthorizedUser();
    }

    @Override
    public boolean isActiveUserAuthorized() {
        return authenticationService.getAuthorizedUser().isPresent();
    }

    @Override
    public PaywallResponse requestItemAccess(String itemId) {
        PaywallResponse.Builder response = PaywallResponse.newBuilder();

        final Optional<PaywallUser> userOptional = authenticationService.getAuthorizedUser();
        final boolean authorized = isActiveUserAuthorized();
        response.user(userOptional);
        response.paywallEnabled(enabled);
        // Disabled or authorized: the meter is not consulted and its count is left unchanged.
        if (!enabled || authorized) {
            // don't reduce the number of items if user is authorized
            response.meterStatus(meter.getStatus());
            response.requestResult(PaywallResponse.Result.ALLOWED);
        } else {
            MeterResponse meterResponse = meter.requestItemAccess(itemId);
            // Mapping: denied becomes DENIED_BY_METER; allowed with a decrement becomes
            // ALLOWED_BY_METER; allowed without a decrement becomes ALLOWED.
            response.requestResult(meterResponse.isAllowed() ?
                    (meterResponse.wasDecremented() ? PaywallResponse.Result.ALLOWED_BY_METER :
                            PaywallResponse.Result.ALLOWED) : PaywallResponse.Result.DENIED_BY_METER);
            response.meterStatus(meterResponse.getStatus());
        }
        // Scheduled on every request, including those that left the meter untouched.
        scheduleWriteToStorage();

        return response.build();
    }

    @Override
    public void logout() {
        authenticationService.logout();
    }

    private class WriteCallable implements Callable<Void> {
        private PaywallService paywallService;

        private WriteCallable(PaywallService ps) {
            paywallService = checkNotNull(ps);
        }

        @Override
        public Void call() throws Exception {
            try {
                // Only the newest scheduled task writes; older tasks that run after being replaced
                // return without touching the file.
                if(paywallService.pendingCallable == this) {
                    writeMeterToStorage();
                }
            } catch (Exception e) {
                e.printStackTrace(); //Don't throw out, but rather log. the meter can always be saved the next time around
            }
            return null;
        }

        private void writeMeterToStorage() throws IOException {
            File storage = paywallService.meterStorage;
            // Recreates the file if it was removed after init created it.
            if (!storage.exists() || !storage.canWrite()) {
                storage.createNewFile();
            }
            Gson gson = Utils.gson();
            // FileWriter truncates the file, so the new JSON fully replaces the old meter state.
            try (FileWriter fileWriter = new FileWriter(storage)) {
                // The meter's own lock keeps requestItemAccess from changing it mid-write.
                synchronized (paywallService.meter) {
                    gson.toJson(paywallService.meter, fileWriter);
                }
                fileWriter.flush();
            }
        }
    }

    @Override
    public Optional<MeterPolicy> getMeterPolicy() {
        // meter is null only if init has not run.
        return meter == null ? Optional.<MeterPolicy>absent() : Optional.of(meter.getPolicy());
    }
}

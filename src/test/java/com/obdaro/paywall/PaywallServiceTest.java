/*
 * Checks PaywallService over a temporary folder and a clock the test controls: how the meter
 * counts distinct items per period, how it is saved to and reloaded from its per-service JSON
 * file, and which authentication service the config selects. Every config from the helper sets a
 * meter of two items per one-day period, so the third new item is the first one denied.
 */
package com.obdaro.paywall;

import static com.obdaro.paywall.PaywallResponse.Result.ALLOWED;
import static com.obdaro.paywall.PaywallResponse.Result.ALLOWED_BY_METER;
import static com.obdaro.paywall.PaywallResponse.Result.DENIED_BY_METER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdaro.paywall.internal.AlwaysAllowAuthenticationService;
import com.obdaro.paywall.support.debug.DebugPaywall;
import com.obdaro.paywall.support.iservices.IServicesAuthService;
import com.obdaro.paywall.support.mg2.Mg2Service;
import com.obdaro.paywall.support.mpp.MPPAuthService;
import com.obdaro.paywall.support.pp.PressPlusService;
import com.obdaro.paywall.support.syncronex.SyncronexService;
import com.obdaro.paywall.support.tncms.TownNewsCMSService;
import com.obdaro.paywall.support.vx.PianoVxService;

import java.io.File;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;

public class PaywallServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final Instant T0 = Instant.parse("2024-03-01T10:00:00Z");

    /**
     * The paywall is enabled with a meter of two articles per day, and provider data holding a URL
     * and a 30-day login validity.
     */
    static String config(String service) {
        return "{\"enabled\":true,\"service\":\"" + service + "\","
                + "\"policy\":{\"meterArticleCount\":2,\"meterPeriodInDays\":1},"
                + "\"data\":{\"url\":\"http://localhost\",\"loginValidDurationDays\":30}}";
    }

    private PaywallService service(String config, Clock clock) {
        return new PaywallService(config, folder.getRoot(), clock, new OkHttpClient());
    }

    @Test
    public void meterCountsNewItemsDeniesPastTheLimitAndStartsAgainAfterThePeriod() {
        MovableClock clock = new MovableClock();
        PaywallService paywall = service(config("mg2"), clock);

        // a takes the first of two meter slots; reading a again is plain ALLOWED and spends
        // nothing, b takes the second, and c, a third new item, is denied with the count held at
        // 2.
        assertEquals(ALLOWED_BY_METER, paywall.requestItemAccess("a").getRequestResult());
        assertEquals(ALLOWED, paywall.requestItemAccess("a").getRequestResult());
        assertEquals(ALLOWED_BY_METER, paywall.requestItemAccess("b").getRequestResult());
        PaywallResponse denied = paywall.requestItemAccess("c");
        assertEquals(DENIED_BY_METER, denied.getRequestResult());
        assertEquals(2, denied.getMeterStatus().getCount());

        // At 23 hours the period has not ended and c stays denied; at exactly one day the meter
        // restarts, c becomes its first item and the count is 1.
        clock.now = T0.plus(Duration.ofHours(23));
        assertEquals(DENIED_BY_METER, paywall.requestItemAccess("c").getRequestResult());
        clock.now = T0.plus(Duration.ofDays(1));
        assertEquals(ALLOWED_BY_METER, paywall.requestItemAccess("c").getRequestResult());
        assertEquals(1, paywall.getStatus().getMeterStatus().getCount());
    }

    @Test
    public void meterSurvivesARestartThroughItsFile() throws Exception {
        Clock clock = Clock.fixed(T0, ZoneOffset.UTC);
        PaywallService first = service(config("mg2"), clock);
        first.requestItemAccess("a");
        first.requestItemAccess("b");
        File file = new File(folder.getRoot(), "mg2-meter.json");
        // The test does not assume the meter file is written before requestItemAccess returns, so
        // it polls up to 100 times at 50 ms, about five seconds, until b appears.
        for (int i = 0; i < 100 && !FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains("\"b\""); i++) {
            Thread.sleep(50);
        }

        // A new service over the same folder reloads the count of 2: a, already counted, is still
        // allowed, while c, a third item, is denied.
        PaywallService restarted = service(config("mg2"), clock);
        assertEquals(2, restarted.getStatus().getMeterStatus().getCount());
        assertEquals(ALLOWED, restarted.requestItemAccess("a").getRequestResult());
        assertEquals(DENIED_BY_METER, restarted.requestItemAccess("c").getRequestResult());
    }

    @Test
    public void unparseableMeterFileIsReplacedByANewMeter() throws Exception {
        // The file is cut off mid-array so it cannot parse; the service is expected to start a
        // fresh meter at zero rather than fail.
        FileUtils.writeStringToFile(new File(folder.getRoot(), "mg2-meter.json"), "{\"items\":[\"a\"", StandardCharsets.UTF_8);
        PaywallService paywall = service(config("mg2"), Clock.fixed(T0, ZoneOffset.UTC));
        assertEquals(0, paywall.getStatus().getMeterStatus().getCount());
        assertEquals(ALLOWED_BY_METER, paywall.requestItemAccess("a").getRequestResult());
    }

    @Test
    public void configChoosesTheService() {
        Clock clock = Clock.fixed(T0, ZoneOffset.UTC);
        // Parallel arrays: names[i] in the config is expected to select types[i], and other, a
        // name not listed, selects AlwaysAllowAuthenticationService.
        String[] names = {"PressPlus", "townnews", "mpp", "iservices", "syncronex", "pianovx", "mg2", "debug", "other"};
        Class<?>[] types = {PressPlusService.class, TownNewsCMSService.class, MPPAuthService.class,
                IServicesAuthService.class, SyncronexService.class, PianoVxService.class, Mg2Service.class,
                DebugPaywall.class, AlwaysAllowAuthenticationService.class};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], types[i], service(config(names[i]), clock).getAuthenticationService().getClass());
        }

        PaywallService unknown = service(config("other"), clock);
        // Under an unknown service, five new items, more than the meter's two, are never denied by
        // the meter, yet the paywall still reports itself enabled.
        for (int i = 0; i < 5; i++) {
            assertFalse(unknown.requestItemAccess("item" + i).getRequestResult() == DENIED_BY_METER);
        }
        assertTrue(unknown.getStatus().isPaywallEnabled());

        // With enabled false the always-allow service is used even though mg2 is named; a null
        // config also gives a disabled paywall.
        PaywallService disabled = service("{\"enabled\":false,\"service\":\"mg2\"}", clock);
        assertFalse(disabled.getStatus().isPaywallEnabled());
        assertTrue(disabled.getAuthenticationService() instanceof AlwaysAllowAuthenticationService);
        assertEquals(ALLOWED, disabled.requestItemAccess("a").getRequestResult());
        assertFalse(service(null, clock).getStatus().isPaywallEnabled());
    }

    /**
     * A Clock moved by assigning now, so meter periods can be crossed without waiting; withZone
     * returns itself, so the zone stays UTC.
     */
    static class MovableClock extends Clock {
        Instant now = T0;

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }
}

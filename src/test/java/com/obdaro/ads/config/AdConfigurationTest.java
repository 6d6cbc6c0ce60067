/*
 * Checks how AdConfiguration downloads and parses the ad configuration through a stubbed
 * OkNetwork. Networks and per-context placements are read from JSON, and an entry that fails is
 * dropped and recorded as a ParseIssue with its key and phase while the rest stays usable. A
 * transport error, an error status or a body of the wrong shape yields the error configuration,
 * which has no networks. Each requested URL is recorded so the address built from a host and an
 * app id can be checked.
 */
package com.obdaro.ads.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.PlacementId;
import com.obdaro.mlndata.network.OkNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.junit.Test;
import rx.Observable;

public class AdConfigurationTest {

    /**
     * URLs the stub network was asked for, in call order.
     */
    private final List<String> urls = new ArrayList<>();

    /**
     * Answers every request at once with the given status and JSON body, whatever the URL, after
     * recording the URL.
     */
    private OkNetwork network(int code, String body) {
        return new OkNetwork(new OkHttpClient()) {
            @Override
            public Observable<Response> getUrl(String url) {
                urls.add(url);
                return Observable.just(new Response.Builder().request(new Request.Builder().url(url).build())
                        .protocol(Protocol.HTTP_1_1).code(code).message("")
                        .body(ResponseBody.create(MediaType.parse("application/json"), body)).build());
            }
        };
    }

    private AdConfiguration load(int code, String body) {
        // create returns a Single, and blocking on its value keeps each test synchronous.
        return AdConfiguration.create(network(code, body), "https://localhost/x.json").toBlocking().value();
    }

    /**
     * Ids of the networks a placement asks for, in placement order.
     */
    private static List<String> ids(AdConfiguration config, ContextId context, PlacementId placement) {
        return config.getPlacement(context, placement).getNetworks().stream()
                .map(AdNetworkConfig::getId).collect(Collectors.toList());
    }

    @Test
    public void sampleParsesWithItsOneBadEntrySkipped() throws IOException {
        // The sample yields six usable networks and one entry, keyed legacy, that fails in the
        // network phase. Contexts and placements missing from it resolve to PlacementConfig.NONE
        // rather than null.
        AdConfiguration config = load(200, new String(Files.readAllBytes(
                Paths.get("stubs/backend/data/ad_config/v4/prod/2136.json")), "UTF-8"));
        assertFalse(AdConfiguration.isErrorConfig(config));
        Map<String, AdNetworkConfig> networks = config.getAdNetworks();
        assertEquals(new HashSet<>(Arrays.asList("dfp", "house", "facebook", "nativo", "vast", "taboola")), networks.keySet());
        AdNetworkConfig.DFP dfp = (AdNetworkConfig.DFP) networks.get("dfp");
        assertEquals("a9", dfp.getHeaderNetworkId());
        assertEquals(5000, dfp.getTimeOut());
        assertEquals("https://localhost/news", ((AdNetworkConfig.Nativo) networks.get("nativo")).getSectionUrls().get("news"));
        assertEquals("https://localhost/house_ads/2136/request.json", ((AdNetworkConfig.MLN) networks.get("house")).getRequestUrl());
        assertEquals("stub-a9-slot", config.getHeaderNetworks().get("a9").getSlotUuid());
        assertEquals(Arrays.asList("house", "dfp", "facebook"), ids(config, ContextId.FRONT_PAGE, PlacementId.STREAM));
        assertEquals(Arrays.asList("vast"), ids(config, ContextId.MEDIA, PlacementId.PREROLL));
        assertEquals(7, config.getTotalPlacements());
        assertEquals(1, config.getParseErrors().size());
        assertEquals("legacy", config.getParseErrors().get(0).getKey());
        assertSame(ParseIssue.Phase.AdNetworks, config.getParseErrors().get(0).getPhase());
        assertSame(PlacementConfig.NONE, config.getPlacement(ContextId.ARTICLE, PlacementId.STREAM));
        assertSame(PlacementConfig.NONE, config.getPlacement(ContextId.APP_OPEN, PlacementId.BANNER));
    }

    @Test
    public void badEntriesAreSkippedAndRecorded() {
        // Network m differs from f only in lacking timeOut, so m alone is dropped. Issue keys nest
        // as context, context/placement and context/placement/network: the whole home context and
        // category/side are rejected, while in category/banner only the unknown network x is
        // removed, leaving f.
        AdConfiguration config = load(200, "{\"adNetworks\": {\"m\": {\"type\": \"FACEBOOK\", \"placement\": \"p\"},"
                + " \"f\": {\"type\": \"FACEBOOK\", \"placement\": \"p\", \"timeOut\": 1}},"
                + " \"placements\": {\"home\": {\"banner\": {\"networks\": [\"f\"]}},"
                + " \"category\": {\"side\": {\"networks\": [\"f\"]}, \"banner\": {\"networks\": [\"x\", \"f\"]}}}}");
        assertEquals(new HashSet<>(Arrays.asList("f")), config.getAdNetworks().keySet());
        assertEquals(Arrays.asList("f"), ids(config, ContextId.CATEGORY, PlacementId.BANNER));
        assertEquals(Arrays.asList("m", "home", "category/side", "category/banner/x"),
                config.getParseErrors().stream().map(ParseIssue::getKey).collect(Collectors.toList()));
        // Skipped entries alone do not make this the error configuration.
        assertFalse(AdConfiguration.isErrorConfig(config));
    }

    @Test
    public void failedDownloadGivesTheErrorConfig() {
        // A 500 status and a JSON array in place of an object both give the error configuration.
        assertTrue(AdConfiguration.isErrorConfig(load(500, "{}")));
        assertTrue(AdConfiguration.isErrorConfig(load(200, "[]")));
        OkNetwork failing = new OkNetwork(new OkHttpClient()) {
            @Override
            public Observable<Response> getUrl(String url) {
                return Observable.error(new IOException("offline"));
            }
        };
        // A transport error also ends in a value rather than a failed Single: the error
        // configuration, with no networks.
        AdConfiguration config = AdConfiguration.create(failing, "https://localhost/x.json").toBlocking().value();
        assertTrue(AdConfiguration.isErrorConfig(config));
        assertTrue(config.getAdNetworks().isEmpty());
    }

    @Test
    public void createAsksForTheAppsConfiguration() {
        // From a host and an app id, the URL is https, the host, /ad_config/v4/prod/, then the id
        // with .json.
        AdConfiguration.create(network(200, "{}"), "ads.localhost", "2136").toBlocking().value();
        assertEquals(Arrays.asList("https://ads.localhost/ad_config/v4/prod/2136.json"), urls);
    }
}

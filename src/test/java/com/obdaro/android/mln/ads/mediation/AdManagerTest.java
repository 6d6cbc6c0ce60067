/*
 * Builds AdManager from a hand-made configuration and stub factories, then checks what it asks and
 * returns for the front page stream placement. Each stub records its network id joined with the
 * request's bid map, so the asked list shows both the order of calls and the header-bid key-values
 * each network saw. Only the first network's config names the header bidder's id, and only that
 * network receives its key-values; the others get an empty map.
 */
package com.obdaro.android.mln.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.AdNetworkConfig;
import com.obdaro.ads.config.HeaderNetworkConfig;
import com.obdaro.ads.config.PlacementConfig;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.HeaderNetworkType;
import com.obdaro.ads.config.constants.NetworkType;
import com.obdaro.ads.config.constants.PlacementId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kotlin.Unit;
import rx.Observable;

/** Mediation: networks are asked in the placement's order until one fills; failures and no fill fall through. */
public class AdManagerTest {

    private final List<String> asked = new ArrayList<>();
    private final AdResponse fill = new AdResponse.Preroll("fill");

    /**
     * The factory's networks record their id and the request's bid map, then give the fixed
     * answer.
     */
    private AdNetwork.Factory network(Observable<AdResponse> answer) {
        return config -> request -> {
            asked.add(config.getId() + request.getBid());
            return answer;
        };
    }

    /**
     * The placement lists five networks. The second's type gets no factory, the first errors, the
     * third completes empty, the fourth fills, and the fifth would fill too, so asking it would
     * show the run went past a fill.
     */
    private AdManager manager(boolean headerFails) {
        AdNetworkConfig dfp = new AdNetworkConfig.DFP("dfp", "/1", 30, null, "a9", true, true, 5000);
        AdNetworkConfig nativo = new AdNetworkConfig.Nativo("nativo", Collections.emptyMap(), 3000);
        AdNetworkConfig fb = new AdNetworkConfig.Facebook("fb", "p", 3000);
        AdNetworkConfig house = new AdNetworkConfig.MLN("house", "https://h/r", "https://h/c", "https://h/i", 30, 5000);
        AdNetworkConfig vast = new AdNetworkConfig.Vast("vast", "https://v", null);
        Map<String, AdNetworkConfig> networks = new LinkedHashMap<>();
        for (AdNetworkConfig c : Arrays.asList(dfp, nativo, fb, house, vast)) networks.put(c.getId(), c);
        AdConfiguration config = new AdConfiguration(
                Collections.singletonMap("a9", new HeaderNetworkConfig("a9", HeaderNetworkType.A9, "k", "s")),
                networks,
                Collections.singletonMap(ContextId.FRONT_PAGE, Collections.singletonMap(PlacementId.STREAM,
                        new PlacementConfig(Arrays.asList(dfp, nativo, fb, house, vast)))),
                Collections.emptyList());
        // The builder callback registers stub factories by type; returning Unit.INSTANCE satisfies
        // the Kotlin lambda's return type from Java.
        return AdManager.create(config, b -> {
            b.getHeaderFactories().put(HeaderNetworkType.A9, c -> request -> headerFails
                    ? Observable.error(new IllegalStateException("bid"))
                    : Observable.just(Collections.singletonMap("amzn", "1")));
            b.getNetworkFactories().put(NetworkType.DFP, network(Observable.error(new IllegalStateException("sdk"))));
            b.getNetworkFactories().put(NetworkType.FACEBOOK, network(Observable.empty()));
            b.getNetworkFactories().put(NetworkType.MLN, network(Observable.just(fill)));
            b.getNetworkFactories().put(NetworkType.VAST, network(Observable.just(new AdResponse.Preroll("late"))));
            return Unit.INSTANCE;
        });
    }

    private List<AdResponse> request(AdManager manager, boolean adsEnabled) {
        // toList gathers every emitted response, so a second fill would show up as a second
        // element.
        return manager.request(ContextId.FRONT_PAGE, PlacementId.STREAM, new AdTargeting(null, "c", "s", adsEnabled))
                .toList().toBlocking().single();
    }

    @Test
    public void firstFillInOrder_failureNoFillAndMissingFactoryFallThrough() {
        List<AdResponse> ads = request(manager(false), true);
        assertEquals(1, ads.size());
        assertSame(fill, ads.get(0));
        // Trace: the first network errors, the second has no factory and is never asked, the third
        // completes empty, the fourth fills, and the fifth is not asked.
        assertEquals(Arrays.asList("dfp{amzn=1}", "fb{}", "house{}"), asked);
    }

    @Test
    public void failedHeaderBidStillAsksNetwork() {
        request(manager(true), true);
        // With the bid failed, the first network is still asked, but with an empty bid map.
        assertEquals("dfp{}", asked.get(0));
    }

    @Test
    public void adsOffAsksNoNetwork() {
        assertTrue(request(manager(false), false).isEmpty());
        assertTrue(asked.isEmpty());
    }
}

/*
 * Tests when a live-tile alert is shown and how the alert services fetch their feeds. A
 * MockWebServer, reached through Redirect, answers with sample JSON files in the order they were
 * enqueued. Afterwards the URL behind each request is read back to check that every feed path
 * hangs off the alerts base URL returned by the settings.
 */
package com.obdaro.mlndata.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdaro.mlndata.Redirect;
import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.base.Optional;

import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.ZonedDateTime;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * Start and end are spliced in as raw JSON, which is why callers pass quoted strings or the
     * literal null, and a null bound stays unset.
     */
    private static LiveTileAlert tile(String start, String end) {
        return OkUtil.gson().fromJson("{\"displayStart\": " + start + ", \"displayEnd\": " + end + "}", LiveTileAlert.class);
    }

    @Test
    public void liveTileShowsFromItsStartUntilBeforeItsEnd() {
        ZonedDateTime now = ZonedDateTime.parse("2024-05-01T12:00:00Z");
        assertTrue(AppAlerts.shouldShowAlert(tile(null, null), now));
        // The start is inclusive, so a tile that starts exactly at now is shown.
        assertTrue(AppAlerts.shouldShowAlert(tile("\"2024-05-01T12:00:00Z\"", "\"2024-05-01T12:00:01Z\""), now));
        // A start one second after now hides the tile.
        assertFalse(AppAlerts.shouldShowAlert(tile("\"2024-05-01T12:00:01Z\"", null), now));
        // 13:00 at +01:00 is the same instant as now, so the end bound is exclusive.
        assertFalse(AppAlerts.shouldShowAlert(tile(null, "\"2024-05-01T13:00:00+01:00\""), now));
    }

    @Test
    public void alertsComeFromTheAppsAlertFeeds() throws Exception {
        server.enqueue(Redirect.sample("2136/alerts/content/news/local.json"));
        server.enqueue(Redirect.sample("2136/alerts/livetile.json"));
        // Every key gives the same base URL, and each service appends its own feed path to it.
        SettingRetriever settings = key -> Optional.of("https://alerts.localhost/content/2136/alerts");

        List<ContentAlert> alerts = new ContentAlertService(Redirect.to(server), settings)
                .getAlerts(new MlnNavUri("news", "local")).toList().toBlocking().single();
        assertEquals(Article.Type.WEATHER, alerts.get(0).getType());
        assertEquals(Article.Style.WARNING, alerts.get(0).getStyle());
        assertEquals(ClickAction.ScreenType.ARTICLE_VIEWER, alerts.get(1).getClickAction().getScreenType());
        assertFalse(alerts.get(1).getEndAlertDisplay().isPresent());
        LiveTileAlert tile = new AppAlertService(Redirect.to(server), settings).getLiveTileAlert().toBlocking().single();
        assertEquals("mln://content/news/local", tile.getTargetUri().toString());

        // Requests come back in the order they were made: the content feed first, then the live
        // tile.
        assertEquals("https://alerts.localhost/content/2136/alerts/content/news/local.json", Redirect.taken(server));
        assertEquals("https://alerts.localhost/content/2136/alerts/livetile.json", Redirect.taken(server));
        // With the setting absent, the live-tile stream is expected to complete without emitting a
        // tile.
        assertTrue(new AppAlertService(Redirect.to(server), key -> Optional.absent()).getLiveTileAlert().isEmpty().toBlocking().single());
    }
}

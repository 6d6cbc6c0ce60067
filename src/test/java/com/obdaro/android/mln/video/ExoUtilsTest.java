/*
 * Covers video playback. The first test opens the live weather page from the home screen, taps the
 * player and follows the tap through to the comScore calls recorded by Analytics, then uses the
 * send button on the fourth tab. The second test gives ExoUtils.resolveMediaType a URL that a mock
 * server redirects, and waits for the type it emits.
 */
package com.obdaro.android.mln.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.comscore.Analytics;
import com.google.android.exoplayer2.C;
import com.google.android.material.tabs.TabLayout;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.uri.MlnUris;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExoUtilsTest {

    /** The live video page: its HLS stream is prepared and a tap plays it in place of the poster, metered by comScore; the UGC tab e-mails a story. */
    @Test
    public void liveVideoPlaysAndStoriesAreSent() throws Exception {
        // Only calls recorded after this index belong to this test.
        int from = Analytics.getCalls().size();
        AppHost host = new AppHost();
        // Autoplay off: the user starts the stream with a tap.
        MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cnt_autoplay", RuntimeEnvironment.getApplication().getString(R.string.disabled_value)).commit();
        host.start(AppHost.launcherIntent());
        host.runUntil(HomeScreenActivity.class, 500);
        // tryParseUri returns an optional, and get fails the test if the URI does not parse.
        host.start(MlnUriIntents.forSubcategory(RuntimeEnvironment.getApplication(), MlnUris.tryParseUri("mln://content/weather/live").get()));
        ViewCategoryActivity page = host.runUntil(ViewCategoryActivity.class, 1_500);

        View frame = page.findViewById(R.id.player_frame);
        View poster = frame.findViewById(R.id.poster);
        assertEquals(View.VISIBLE, poster.getVisibility());
        // With autoplay off, the poster stays until this tap, which hides it.
        frame.performClick();
        assertEquals(View.GONE, poster.getVisibility());
        // comScore hears the stream (of length 0, as live), with no pre-roll: the page has no ads.
        List<String> calls = Analytics.getCalls().subList(from, Analytics.getCalls().size());
        // Only the most recent call is matched, so the content start must be the last call
        // recorded after the tap.
        assertTrue(calls.get(calls.size() - 1).startsWith("playVideoContentPart 112 {ns_st_ci=live, ns_st_cl=0,"));
        assertFalse(calls.stream().anyMatch(call -> call.startsWith("playVideoAdvertisement")));

        ((TabLayout) page.findViewById(R.id.navigation_tabs)).getTabAt(3).select();
        host.run(300);
        page.findViewById(R.id.launch_button).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the
        // recipients are read from the inner intent.
        Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Both recipients must be present, in this order.
        assertArrayEquals(new String[] {"tips@localhost", "news@localhost"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** A video's media type is that of the URL its request ends at, after redirects. */
    @Test
    public void mediaTypeIsThatOfTheRedirectedUrl() throws Exception {
        MockWebServer server = new MockWebServer();
        // The first response redirects to a path ending in .m3u8; the second, empty response
        // answers the redirected request.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/storm.m3u8"));
        server.enqueue(new MockResponse());
        // A one-element array lets the subscriber lambda write the result; -2 marks that no type
        // has arrived yet.
        int[] type = {-2};
        ExoUtils.resolveMediaType(server.url("/watch/video-2").toString()).subscribe(t -> type[0] = t);
        // Polls up to 100 times, 20 ms apart (about two seconds), and idles the main looper each
        // time so that a result delivered there reaches the subscriber.
        for (int i = 0; i < 100 && type[0] == -2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.shutdown();
        // HLS shows the type came from the redirected .m3u8 URL, not from the first path, which
        // has no extension.
        assertEquals(C.TYPE_HLS, type[0]);
    }
}

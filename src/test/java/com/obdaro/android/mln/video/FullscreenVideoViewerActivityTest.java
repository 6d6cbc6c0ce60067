/*
 * Checks, in landscape, that videos opened from a push play full screen and that Back leaves full
 * screen before it leaves a screen. The tap helper builds a router intent for a push about video-2
 * with a given screen type and starts it. It then waits for the expected activity and runs the
 * host until comScore has recorded video-2's content start. The single test uses tap for a viewer
 * push and a gallery push, and checks where the player frame is attached after each Back.
 */
package com.obdaro.android.mln.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.comscore.Analytics;
import com.google.gson.Gson;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.threeten.bp.Instant;

/** In landscape, as the viewer's manifest entry holds it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FullscreenVideoViewerActivityTest {

    /**
     * Returns the opened activity only once video-2 has played. The loop gives up after 20 seconds
     * of wall time, and the assertion after it is what fails.
     */
    static <T extends Activity> T tap(AppHost host, String screenType, Class<T> screen) throws Exception {
        MlnUri uri = new MlnUri("weather", "video", "video-2");
        RouterActivity.IntentBuilder push = new RouterActivity.IntentBuilder(Instant.now());
        // The click action is built from JSON, so only its screen type and content URI are set;
        // the title and push type are passed to setUri.
        push.setUri(uri, "Storm over the river", null, PushType.NEWS, null, new Gson().fromJson(
                "{\"screenType\":\"" + screenType + "\",\"contentUri\":\"mln://content/weather/video/video-2\"}", ClickAction.class));
        // The screen type's hash gives the viewer push and the gallery push different ids.
        push.setPushId(uri, screenType.hashCode());
        // The call index is taken before the push starts, so a play from an earlier push is not
        // counted.
        int from = Analytics.getCalls().size();
        host.start(push.createIntent(RuntimeEnvironment.getApplication()));
        T opened = host.runUntil(screen, 100);
        for (long until = System.currentTimeMillis() + 20_000; !playedStorm(from) && System.currentTimeMillis() < until; ) {
            host.run(100);
        }
        assertTrue(playedStorm(from));
        return opened;
    }

    /** Whether comScore heard video-2's content start since {@code from}. */
    static boolean playedStorm(int from) {
        // Matches the content start for video-2 whose length field is 14500.
        return Analytics.getCalls().subList(from, Analytics.getCalls().size()).stream()
                .anyMatch(call -> call.startsWith("playVideoContentPart 112 {ns_st_ci=video-2, ns_st_cl=14500,"));
    }

    /**
     * A push's video viewer plays its video full screen at once, and Back leaves it for the video page;
     * a video gallery push plays the list's video it names; Back on a full-screen list returns to the list first.
     */
    @Test
    public void pushedVideosPlayFullScreen() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        host.runUntil(HomeScreenActivity.class, 300);
        FullscreenVideoViewerActivity viewer = tap(host, "VIDEO_VIEWER", FullscreenVideoViewerActivity.class);
        // Full screen is checked by parentage: the player frame is attached directly to the
        // window's decor view.
        assertSame(viewer.getWindow().getDecorView(), viewer.findViewById(R.id.player_frame).getParent());
        viewer.onBackPressed();
        // Back on the video page, full screen in landscape, returns to its list first.
        ViewCategoryActivity page = host.runUntil(ViewCategoryActivity.class, 100);
        View pageFrame = page.findViewById(R.id.player_frame);
        assertSame(page.getWindow().getDecorView(), pageFrame.getParent());
        page.onBackPressed();
        // The first Back takes the frame out of the decor view but keeps the page open.
        assertNotSame(page.getWindow().getDecorView(), pageFrame.getParent());
        assertFalse(page.isFinishing());

        VideoStreamActivity gallery = tap(host, "VIDEO_GALLERY", VideoStreamActivity.class);
        View frame = gallery.findViewById(R.id.player_frame);
        assertSame(gallery.getWindow().getDecorView(), frame.getParent());
        gallery.onBackPressed();
        host.run(100);
        // After the first Back the gallery is still on top; only its player has left full screen.
        assertSame(gallery, host.top());
        assertNotSame(gallery.getWindow().getDecorView(), frame.getParent());
        gallery.onBackPressed();
        // The second Back leaves the gallery, and the video page below it on the stack comes back.
        host.runUntil(ViewCategoryActivity.class, 100);
    }
}

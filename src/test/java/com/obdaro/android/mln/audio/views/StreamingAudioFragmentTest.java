/*
 * Opens the weather radio subcategory, taps Listen, and follows the audio dash that appears in the
 * screen's audio frame through a page change and a Stop. The player is reached through the dash
 * fragment's private playback field, so the test checks the player's real state and not only the
 * button text.
 */
package com.obdaro.android.mln.audio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.tabs.TabLayout;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.video.VideoPlayback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StreamingAudioFragmentTest {

    /** Listen puts the playing dash in the screen's audio frame; it plays on across pages until Stop. */
    @Test
    public void listenPlaysInTheDashUntilStop() throws Exception {
        AppHost host = new AppHost();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("mln://content/weather/radio"))
                .setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 1_000);
        Button listen = category.findViewById(R.id.audio_button);
        assertEquals("Listen", listen.getText().toString());
        listen.performClick();
        host.run(1_000);

        FrameLayout frame = category.findViewById(R.id.audio_dash_frame);
        assertEquals("Radio", ((TextView) frame.findViewById(R.id.audio_title)).getText().toString());
        // The dash fragment keeps its VideoPlayback in a private field, which is read here by
        // reflection to get the ExoPlayer instance.
        SimpleExoPlayer player = ((VideoPlayback) ReflectionHelpers.getField(
                category.getSupportFragmentManager().findFragmentById(R.id.audio_dash_frame), "playback")).getPlayer();
        ((TabLayout) category.findViewById(R.id.navigation_tabs)).getTabAt(4).select();
        host.run(500);
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.STATE_READY, player.getPlaybackState());

        // The dash's own audio button now reads Stop; pressing it removes the dash from the frame
        // and leaves the player idle.
        Button stop = frame.findViewById(R.id.audio_button);
        assertEquals("Stop", stop.getText().toString());
        stop.performClick();
        host.run(300);
        assertEquals(0, frame.getChildCount());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}

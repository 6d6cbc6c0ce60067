package com.obdaro.android.mln.app.ui.stream.video.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.comscore.Analytics;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamFragmentTest {

    /** The comScore video calls since {@code from}, with the content labels cut to id and length. */
    static List<String> videoCalls(int from) {
        List<String> calls = new ArrayList<>();
        // The comScore calls persist across tests, so only calls after from are read.
        for (String call : Analytics.getCalls().subList(from, Analytics.getCalls().size())) {
            // Only play and stop calls are kept. Labels from ns_st_pu to the closing brace are
            // cut, so "…ns_st_cl=14500, ns_st_pu=Daily Journal, …}" becomes "…ns_st_cl=14500}".
            if (call.startsWith("play") || call.equals("stop")) calls.add(call.replaceAll(", ns_st_pu=[^}]*", ""));
        }
        return calls;
    }

    /** Runs the app until comScore has heard {@code count} video calls since {@code from}, at most 20 s. */
    static void awaitCalls(AppHost host, int from, int count) throws InterruptedException {
        // This loop never fails itself. A shortfall shows up in the test's final list assert.
        for (long until = System.currentTimeMillis() + 20_000; videoCalls(from).size() < count && System.currentTimeMillis() < until; ) {
            host.run(100);
        }
    }

    static RecyclerView list(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            RecyclerView found = child instanceof RecyclerView ? (RecyclerView) child
                    : child instanceof ViewGroup ? list((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Each video start yields three calls: this ad, then "stop", then the content part.
     */
    static final String AD = "playVideoAdvertisement 211 {ns_st_cl=1000}";
    static final String PARADE = "playVideoContentPart 112 {ns_st_ci=video-1, ns_st_cl=95500}";
    static final String STORM = "playVideoContentPart 112 {ns_st_ci=video-2, ns_st_cl=14500}";

    /**
     * The video page autoplays its first video after the VAST pre-roll; a tap on a cell plays that video
     * (with captions, as its HLS playlist has subtitles), previous and next step through the list, a tap
     * on the player pauses; comScore hears each ad, content (with the length read from the media) and stop.
     */
    @Test
    public void videosPlayWithPrerollsAndComscoreMetrics() throws Exception {
        // The count is taken before the host starts, so calls from earlier tests are excluded.
        int from = Analytics.getCalls().size();
        AppHost host = new AppHost();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("mln://content/weather/video"))
                .setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
        ViewCategoryActivity page = host.runUntil(ViewCategoryActivity.class, 100);
        // Three calls cover the autoplayed first video: ad, stop, content.
        awaitCalls(host, from, 3);
        View frame = page.findViewById(R.id.player_frame);
        View captions = frame.findViewById(R.id.captions);
        RecyclerView list = list((ViewGroup) frame.getParent());
        assertEquals(2, list.getAdapter().getItemCount());
        // Captions stay hidden for the first video; the second one's playlist has subtitles.
        assertEquals(View.GONE, captions.getVisibility());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Each further step adds three calls, so the targets are 6, 9 and 12.
        awaitCalls(host, from, 6);
        assertEquals(View.VISIBLE, captions.getVisibility());
        captions.performClick();
        assertTrue(captions.isSelected());

        frame.findViewById(R.id.previous).performClick();
        awaitCalls(host, from, 9);
        frame.findViewById(R.id.next).performClick();
        awaitCalls(host, from, 12);
        // The pause adds the final "stop", making 13 calls in the expected list.
        frame.performClick();
        // The labels take the publisher's and station's settings.
        assertTrue(Analytics.getCalls().stream().anyMatch(call -> call.startsWith("playVideoContentPart 112 {ns_st_ci=video-2, "
                + "ns_st_cl=14500, ns_st_pu=Daily Journal, ns_st_pr=Storm over the river, ") && call.contains(", ns_st_st=WDJ-TV, ns_st_c3=https://localhost, ")));
        assertEquals(Arrays.asList(AD, "stop", PARADE, AD, "stop", STORM, AD, "stop", PARADE, AD, "stop", STORM, "stop"),
                videoCalls(from));
    }
}

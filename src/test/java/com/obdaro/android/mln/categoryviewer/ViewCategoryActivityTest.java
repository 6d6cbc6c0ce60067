package com.obdaro.android.mln.categoryviewer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ImageView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewCategoryActivityTest {

    /** J5: the video page's previous and next reach its player through the category viewer. */
    @Test
    public void previousAndNextStepThroughTheVideoPage() throws Exception {
        AppHost host = new AppHost();
        host.start(CategoryViewerTest.link("mln://content/weather/video"));
        ViewCategoryActivity viewer = host.runUntil(ViewCategoryActivity.class, 1_000);
        ImageView poster = viewer.findViewById(R.id.poster);
        // The newest video (video-1) has no picture; video-2's poster is photo-2.
        assertNull(poster.getDrawable());
        viewer.findViewById(R.id.next).performClick();
        host.run(1_000);
        assertNotNull(poster.getDrawable());
        viewer.findViewById(R.id.previous).performClick();
        host.run(500);
        assertNull(poster.getDrawable());
    }
}

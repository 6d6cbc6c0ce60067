package com.obdaro.android.mln.categoryviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.mlndata.content.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewCategoryActivityTest {

    /** The video page's previous and next reach its player through the category viewer. */
    @Test
    public void previousAndNextStepThroughTheVideoPage() throws Exception {
        AppHost host = new AppHost();
        host.start(CategoryViewerTest.link("mln://content/weather/video"));
        ViewCategoryActivity viewer = host.runUntil(ViewCategoryActivity.class, 1_000);
        ImageView poster = viewer.findViewById(R.id.poster);
        // The newest video (video-1) has no picture; video-2's poster is photo-2.
        assertNull(poster.getDrawable());
        // Next moves to video-2, whose poster needs time to load its picture.
        viewer.findViewById(R.id.next).performClick();
        host.run(1_000);
        assertNotNull(poster.getDrawable());
        // Previous returns to video-1, which has no picture, so the poster is cleared rather than
        // kept.
        viewer.findViewById(R.id.previous).performClick();
        host.run(500);
        assertNull(poster.getDrawable());
    }

    /** Another category's page at the shown index is selected: left and shown again, the viewer keeps that category. */
    @Test
    public void anotherCategoryAtTheShownIndexIsSelected() throws Exception {
        AppHost host = new AppHost();
        host.start(CategoryViewerTest.link("mln://content/news"));
        ViewCategoryActivity viewer = host.runUntil(ViewCategoryActivity.class, 1_000);
        // Reconfigures the open viewer with another category's first subcategory while the pager
        // keeps its shown index.
        Category weather = MobileLocalNews.getContentRetriever().getCategories().get(1);
        viewer.configureForCategory(weather, weather.getSubcategories().get(0));
        // Covering the viewer with the debug screen and then finishing that screen sends the
        // viewer through stop and resume. The title must still name the category set last.
        host.start(DebugActivity.newIntent(viewer)).finish();
        host.runUntil(ViewCategoryActivity.class, 300);
        assertEquals("Weather & Video", viewer.<TextView>findViewById(R.id._title).getText().toString());
    }
}

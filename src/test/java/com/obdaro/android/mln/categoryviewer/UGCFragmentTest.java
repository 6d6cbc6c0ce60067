package com.obdaro.android.mln.categoryviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.mlndata.content.uri.MlnNavUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UGCFragmentTest {

    /** The pager hands back the page it built before: its story still goes to each address once. */
    @Test
    public void aReturnedPageSendsToEachAddressOnce() throws Exception {
        AppHost host = new AppHost();
        host.start(CategoryViewerTest.link("mln://content/weather/tips"));
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 1_000);
        UGCFragment page = (UGCFragment) CategoryViewerTest.shownPage(category);
        // The host draws nothing, so a tab's smooth scroll never ends; a finished swipe lands as this jump does.
        ViewPager pager = category.findViewById(R.id.pager);
        // Jumping far from page 3 and back makes the pager hand back the page it built before,
        // which the next assertion checks is the same object.
        pager.setCurrentItem(7, false);
        host.run(300);
        pager.setCurrentItem(3, false);
        host.run(300);
        assertEquals(page, CategoryViewerTest.shownPage(category));

        // The returned page must still send once to each address: two entries, with none repeated
        // by the page's second showing.
        category.findViewById(R.id.launch_button).performClick();
        // The started activity is a chooser; the send intent rides in its EXTRA_INTENT.
        Intent send = shadowOf(category).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"tips@localhost", "news@localhost"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("text/plain", send.getType());
    }

    /** Without addresses there is no button, and the page says the paper takes no stories. */
    @Test
    public void noAddressesHidesTheButton() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 200);
        // An address string of only a space counts as no address at all.
        UGCFragment page = UGCFragment.newInstance(new MlnNavUri("weather", "tips"), " ");
        // commitNow makes the page's view exist before the assertions read it.
        home.getSupportFragmentManager().beginTransaction().add(page, "ugc").commitNow();
        assertEquals(View.GONE, page.getView().findViewById(R.id.launch_button).getVisibility());
        assertEquals("Riverside Courier does not take stories from the app yet.",
                ((TextView) page.getView().findViewById(R.id.explanation_view)).getText().toString());
    }
}

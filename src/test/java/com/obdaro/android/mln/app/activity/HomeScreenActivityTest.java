/*
 * Starts the app from its launcher intent in AppHost, runs it until the home screen is current,
 * then checks that screen end to end. A Timber tree collects log messages to confirm the
 * front-page view event was logged. The stream is checked for its scroll position, item order, the
 * banner below it, the tiles' loaded images and its texts. Finally the settings menu and a tile
 * click must each start the expected activity.
 */
package com.obdaro.android.mln.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    @Test
    public void launcherOpensHomeScreenWithTilesAlertsWeatherAndMenus() throws Exception {
        List<String> logs = new ArrayList<>();
        // Planted before launch so messages logged during start-up are caught.
        Timber.plant(new Timber.Tree() {
            @Override protected void log(int priority, String tag, String message, Throwable t) {
                logs.add(message);
            }
        });
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 3_000);
        assertTrue(logs.stream().anyMatch(m -> m.endsWith("FrontPageViewEvent")));
        assertNotNull(((ImageView) home.findViewById(R.id.nav_icon_view)).getDrawable());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("HomeScreenActivity.FRAGMENT_TAG_NOTIFICATION_MENU"));

        // The stream stays at its top as the live tile and alerts arrive above the weather tile,
        // ends above the banner and shows the tiles' images.
        RecyclerView stream = home.findViewById(R.id.homescreen_fragment);
        assertFalse(stream.canScrollVertically(-1));
        assertEquals("Election night: live results", ((TextView) stream.getChildAt(0).findViewById(R.id.alert_title)).getText().toString());
        // The stream's bottom edge equals the banner's top, so the list ends exactly where the
        // banner begins.
        assertEquals(stream.getBottom(), banner(home).getTop());
        // Scrolling to the end and running the host gives image loads time to finish; the last two
        // children are then the two tiles.
        stream.scrollToPosition(5);
        host.run(1_000);
        for (int tile : new int[]{1, 2}) {
            ImageView image = stream.getChildAt(stream.getChildCount() - tile).findViewById(R.id.category_image);
            assertTrue(image.getDrawable() instanceof BitmapDrawable); // not the placeholder
        }
        // Back to the top before the tall layout, so that child 0 is again the live tile.
        stream.scrollToPosition(0);
        host.run(300);

        // The whole stream, as the user sees it scrolling down.
        stream.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        stream.layout(0, 0, 320, 4000);
        List<String> texts = new ArrayList<>();
        texts(stream, texts);
        assertTrue(texts.toString(), texts.containsAll(List.of("Election night: live results", "Storm warning for Sangamon County",
                "Springfield", "72°F", "News", "Weather & Video")));
        assertEquals(6, stream.getChildCount()); // live tile, one alert, weather, front-page ad, two tiles

        // Robolectric records started activities rather than launching them;
        // getNextStartedActivity takes the settings intent off that record, so
        // peekNextStartedActivity then sees the tile's intent.
        shadowOf(home).clickMenuItem(R.id.menu_setting_id);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Child 5 is the last tile, and clicking it opens its category.
        stream.getChildAt(5).performClick();
        assertEquals(ViewCategoryActivity.class.getName(), shadowOf(home).peekNextStartedActivity().getComponent().getClassName());
    }

    /** The screen's banner: the view at the bottom of its ad container that the others keep clear of. */
    public static View banner(HomeScreenActivity home) {
        CoordinatorLayout container = home.findAdContainerView();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (((CoordinatorLayout.LayoutParams) container.getChildAt(i).getLayoutParams()).insetEdge == Gravity.BOTTOM) {
                return container.getChildAt(i);
            }
        }
        // Null when no child is inset at the bottom.
        return null;
    }

    /**
     * Adds the text of every TextView, hidden or not, depth first in child order.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}

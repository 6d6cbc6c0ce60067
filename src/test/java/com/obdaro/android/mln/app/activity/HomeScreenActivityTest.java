package com.obdaro.android.mln.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

        // The whole stream, as the user sees it scrolling down.
        RecyclerView stream = home.findViewById(R.id.homescreen_fragment);
        stream.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        stream.layout(0, 0, 320, 4000);
        List<String> texts = new ArrayList<>();
        texts(stream, texts);
        assertTrue(texts.toString(), texts.containsAll(List.of("Election night: live results", "Storm warning for Sangamon County",
                "Springfield", "72°F", "News", "Weather & Video")));
        assertEquals(6, stream.getChildCount()); // live tile, one alert, weather, front-page ad, two tiles

        shadowOf(home).clickMenuItem(R.id.menu_setting_id);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        stream.getChildAt(5).performClick();
        assertEquals(ViewCategoryActivity.class.getName(), shadowOf(home).peekNextStartedActivity().getComponent().getClassName());
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}

/*
 * Walks from the home screen's weather tile to the forecast and radar pages, asserting on the text
 * of every TextView in each window. Two texts helpers do the walk. The recursive one collects
 * TextViews depth first from a root view, and the other turns an activity's collected views into
 * strings for contains checks.
 */
package com.obdaro.android.mln.weather.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.weather.WeatherFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen's weather tile shows the current conditions; a tap opens the forecast with alerts, days and hours; the radar page loads its image. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTileTest {

    @Test
    public void tileOpensForecast() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 2_000);
        List<TextView> tile = texts(home.getWindow().getDecorView(), new ArrayList<>());
        // The tile is found by its Springfield label, and get fails the test if no text matches.
        View location = tile.stream().filter(t -> t.getText().toString().equals("Springfield")).findFirst().get();
        assertTrue(texts(home).contains("72°F"));
        while (!location.hasOnClickListeners()) location = (View) location.getParent();
        location.performClick();

        Activity forecast = host.runUntil(WeatherFragmentActivity.class, 2_000);
        List<String> lines = texts(forecast);
        // Each string must be the whole text of a single TextView, spacing included.
        assertTrue(lines.contains("72°F  Partly Cloudy"));
        assertTrue(lines.contains("Severe Thunderstorm Watch: Storms with large hail are possible this evening."));
        assertTrue(lines.contains("Wednesday  75°F / 55°F  Partly Cloudy"));
        assertTrue(lines.contains("2 PM  72°F  Partly Cloudy"));

        // The radar page is opened directly by intent for the Springfield channel id, not from the
        // forecast; start hands back the activity it opened.
        Activity radar = host.start(WeatherFragmentActivity.Companion.newIntent(home, WeatherFragmentActivity.Feature.RADAR, "wx-springfield"));
        host.run(2_000);
        // After two seconds the radar status view must be hidden.
        assertEquals(View.GONE, radar.findViewById(R.id.radar_status).getVisibility());
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) texts.add(view.getText().toString());
        return texts;
    }

    private static List<TextView> texts(View view, List<TextView> into) {
        // A view is checked as a TextView before its children are visited in index order, so the
        // list follows the layout depth first. The list is returned so the caller can use it
        // straight away.
        if (view instanceof TextView) into.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }
}

package com.obdaro.android.mln.weather.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.weather.service.WeatherService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J10: the location selector sets the units and adds a location found by search, which the home tile then shows. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSelectionTest {

    @Test
    public void unitsAndSearchedLocation() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 2_000);
        Activity selection = host.start(ChannelSelectionActivity.newIntent(home));
        host.run(500);
        selection.findViewById(R.id.weather_units_metric).performClick();
        selection.findViewById(R.id.weather_add_location).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Chicago");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.runUntil(HomeScreenActivity.class, 2_000);
        assertEquals(WeatherService.Units.METRIC, MobileLocalNews.getWeatherModule().getState().getTemperatureUnit());
        List<String> texts = new ArrayList<>();
        texts(home.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Chicago"));
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void texts(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
    }
}

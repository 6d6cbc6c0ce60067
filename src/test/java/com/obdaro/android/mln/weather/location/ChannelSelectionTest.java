/*
 * Drives the weather location selector from the home screen and checks what the weather module
 * stores afterwards. One test picks metric units and adds a searched city through the add-location
 * dialog. The other shadows Geocoder with LocatedGeocoder: each locate call sets its static
 * address, presses the dialog's neutral button, simulates a device location and reads back the
 * channel the user has activated. find and texts walk a view tree depth first, to reach the
 * dialog's text field and the home screen's text.
 */
package com.obdaro.android.mln.weather.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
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
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** The location selector sets the units and adds a location found by search, which the home tile then shows. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSelectionTest {

    @Test
    public void unitsAndSearchedLocation() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 2_000);
        // The selector starts on top of the home screen; the test keeps the home reference to read
        // its text later.
        Activity selection = host.start(ChannelSelectionActivity.newIntent(home));
        host.run(500);
        selection.findViewById(R.id.weather_units_metric).performClick();
        selection.findViewById(R.id.weather_add_location).performClick();
        // The add-location button shows a dialog, and its text field is found by type rather than
        // by id.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Chicago");
        // The positive button submits the search text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Back on the home screen, the unit choice is read from the module's state rather than
        // from a view.
        host.runUntil(HomeScreenActivity.class, 2_000);
        assertEquals(WeatherService.Units.METRIC, MobileLocalNews.getWeatherModule().getState().getTemperatureUnit());
        List<String> texts = new ArrayList<>();
        texts(home.getWindow().getDecorView(), texts);
        // The collected texts are the failure message, so a miss lists what the home screen
        // showed.
        assertTrue(texts.toString(), texts.contains("Chicago"));
    }

    /** "Use my location" adds the postal code's channel when none bears the locality's name, and the nearest one for an address without a locality. */
    @Test
    @Config(shadows = LocatedGeocoder.class)
    public void locatedChannelFallsBack() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 1_000);
        // Fine location is granted once, and both locate calls run under it.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Worked cases: for 60601 with locality Loop, the expected channel is wx-chicago, the
        // postal code's channel. For 61602 with no locality, the nearest channel to 40.69, -89.59
        // is expected, wx-peoria.
        assertEquals("wx-chicago", locate(host, home, 41.88, -87.62, "60601", "Loop"));
        assertEquals("wx-peoria", locate(host, home, 40.69, -89.59, "61602", null));
    }

    private static String locate(AppHost host, Activity home, double lat, double lon, String postalCode, String locality) throws Exception {
        Address address = new Address(Locale.US);
        address.setPostalCode(postalCode);
        address.setLocality(locality);
        // The shadow reads this static field, so it must be set before the dialog looks up the
        // address; each call overwrites the previous one.
        LocatedGeocoder.address = address;
        Activity selection = host.start(ChannelSelectionActivity.newIntent(home));
        host.run(500);
        selection.findViewById(R.id.weather_add_location).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.run(100);
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // The location is built for the best enabled provider the manager reports, so
        // simulateLocation reaches listeners of that provider.
        Location location = new Location(manager.getBestProvider(new Criteria(), true));
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf(manager).simulateLocation(location);
        host.runUntil(HomeScreenActivity.class, 500);
        // orNull gives null if no channel was activated, and that null then fails the equality
        // check.
        return MobileLocalNews.getWeatherModule().getState().getUserActivatedChannelId().orNull();
    }

    /** The Geocoder's answer for the device's location. */
    @Implements(Geocoder.class)
    public static class LocatedGeocoder {
        /**
         * Shared by every call of the shadow; each locate call sets it before the lookup.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored, and each lookup answers with the one stored
            // address. List.of throws if that address is null.
            return List.of(address);
        }
    }

    private static <T> T find(View view, Class<T> type) {
        // Returns the first match in depth-first order, testing the view itself before its
        // children, or null when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        // The instanceof test in the loop condition stops a plain View from being cast to
        // ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void texts(View view, List<String> into) {
        // Collects strings directly, depth first, in child index order.
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
    }
}

/*
 * Checks how AdTag fills the bracketed tokens of a VAST tag URL with app, device and targeting
 * values. Values are URL-encoded, the category is lowercased with spaces and the ampersand
 * collapsed into single underscores, a missing subcategory becomes empty, and coordinates are
 * shortened to two decimals. Without a location the latitude and longitude tokens stay unreplaced.
 */
package com.obdaro.android.mln.ads.networks.vast;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.obdaro.android.mln.ads.mediation.AdTargeting;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTagTest {

    private static final String TAG = "https://v/x.xml?app=[APP_NAME]&ua=[DEVICE_UA]&ifa=[AD_IDFA]"
            + "&cat=[CATEGORY]&sub=[SUBCATEGORY]&lat=[LATITUDE]&lon=[LONGITUDE]";

    @Test
    public void fillsEncodedSanitizedTargetingAndBlursLocation() {
        Location location = new Location("gps");
        location.setLatitude(39.78173);
        location.setLongitude(-89.65015);
        // The ad id holds a space, a slash and a dollar sign; parsing the URL and reading it back
        // unchanged shows it was encoded rather than taken as URL syntax.
        HttpUrl url = HttpUrl.get(new AdTag(TAG).renderUrl("a b/$1", new AdTargeting(location, "Local News & Sports", null, true)));

        assertEquals("Morning Ledger", url.queryParameter("app"));
        assertEquals("DoAppMLN/4", url.queryParameter("ua"));
        assertEquals("a b/$1", url.queryParameter("ifa"));
        assertEquals("local_news_sports", url.queryParameter("cat"));
        assertEquals("", url.queryParameter("sub"));
        assertEquals("39.78", url.queryParameter("lat"));
        assertEquals("-89.65", url.queryParameter("lon"));
    }

    @Test
    public void noLocationLeavesItsTokens() {
        String url = new AdTag(TAG).renderUrl("id", AdTargeting.frontpage(null));
        // Checks the raw string because the unreplaced tokens would not read back as plain query
        // values.
        assertEquals(true, url.endsWith("&lat=[LATITUDE]&lon=[LONGITUDE]"));
    }
}

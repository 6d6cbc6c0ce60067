/*
 * Checks how ModifiableURL rewrites query values in place and which inputs it refuses to parse.
 */
package com.obdaro.mlndata.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ModifiableURLTest {

    @Test
    public void tokensReplaceTheFirstParameterWithThatValueElseName() {
        ModifiableURL url = ModifiableURL.parse(
                "https://localhost/wx/page?lat=_LATITUDE_&lon=_LATITUDE_&units=imperial&run=_RUN_ID_");
        // lat and lon hold the same token, but only lat, the first match, is expected to change.
        url.replaceFirstMatchingValue("_LATITUDE_", "39.5");
        // No value here is units, so the parameter is matched by its name instead.
        url.replaceFirstMatchingValue("units", "us");
        // The expected %20 and %26 keep the new value's space and ampersand inside one parameter.
        url.replaceFirstMatchingValue("_RUN_ID_", "a b&c");
        assertFalse(url.replaceFirstMatchingValue("_POSTAL_CODE_", "62701"));
        assertEquals("https://localhost/wx/page?lat=39.5&lon=_LATITUDE_&units=us&run=a%20b%26c", url.toString());
    }

    @Test
    public void onlyHttpUrlsParse() {
        assertNull(ModifiableURL.parse("file:///sdcard/page.html"));
        assertNull(ModifiableURL.parse(null));
    }
}

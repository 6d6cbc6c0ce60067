/*
 * Checks both modes of AppThemeTinter for a red theme colour. Plain mode keeps the colour for the
 * invert colour and the SRC_IN filter, and tinting gives the activity a white status bar with the
 * light-status-bar flag set, so its icons draw dark. Inverted mode uses white as the invert
 * colour, colours the status bar with the darker shade and clears that flag.
 */
package com.newscycle.android.mln.views.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppThemeTinterTest {

    @Test
    public void inversionPutsWhiteOverTheColourAndADarkStatusBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppThemeTinter plain = new AppThemeTinter(Color.RED, false);
        AppThemeTinter inverted = new AppThemeTinter(Color.RED, true);

        assertEquals(Color.RED, plain.getInvertColor());
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), plain.invertibleColorFilter());
        plain.tintActivity(activity, null);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
                activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        assertEquals(Color.WHITE, inverted.getInvertColor());
        // The expected dark shade is 80 percent of each channel: red 255 becomes 204, and green
        // and blue stay 0.
        assertEquals(Color.rgb(204, 0, 0), inverted.getDarkColor());
        inverted.tintActivity(activity, null);
        assertEquals(Color.rgb(204, 0, 0), activity.getWindow().getStatusBarColor());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}

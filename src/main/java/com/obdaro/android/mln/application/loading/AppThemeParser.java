package com.obdaro.android.mln.application.loading;

import android.graphics.Color;

import androidx.annotation.Nullable;

import com.obdaro.mlndata.content.SettingRetriever;
import com.newscycle.android.mln.views.utils.AppThemeTinter;

/** The app's theme: the tint colour (setting APP_TINT, "#RRGGBB") and whether it is inverted. */
public class AppThemeParser {

    /** A debug colour or inversion override wins over the setting and the defaults. */
    public static AppThemeTinter fromSettings(SettingRetriever settings, int defaultColor,
                                              @Nullable String debugColorHex, boolean defaultInverted,
                                              @Nullable Boolean persistedInversion) {
        // A debug colour replaces the setting even when it is malformed; in that case the default
        // is used, not the setting.
        String hex = debugColorHex != null ? debugColorHex : settings.getSettingForKey("APP_TINT").orNull();
        int color = defaultColor;
        if (hex != null) {
            try {
                color = Color.parseColor(hex);
            } catch (IllegalArgumentException e) {
                // A malformed colour keeps the default.
            }
        }
        // An inversion saved earlier wins over the default; the settings have no say in it.
        return new AppThemeTinter(color, persistedInversion != null ? persistedInversion : defaultInverted);
    }
}

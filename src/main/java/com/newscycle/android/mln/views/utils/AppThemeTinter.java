/*
 * Derives bar, icon, text and status-bar colours from one theme colour and an inverted flag, then
 * applies them. tintActivity and tintAppBar use the private helpers to choose colours and hand
 * them to the static colorize methods, which also serve callers with their own colours. inflater
 * gives views the dark or light action-bar overlay to match the bar colour. Drawables are mutated
 * before a filter or tint is set, so shared drawable state used elsewhere is left unchanged.
 */
package com.newscycle.android.mln.views.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

/**
 * The app's theme colour. Not inverted, bars are light with the colour on their icons; inverted,
 * bars take the colour with white on top.
 */
public class AppThemeTinter {

    private final int color;
    private final boolean inverted;

    public AppThemeTinter(int color, boolean inverted) {
        this.color = color;
        this.inverted = inverted;
    }

    public int getColor() {
        return color;
    }

    public boolean isInverted() {
        return inverted;
    }

    /** The colour darkened, as for a status bar over a bar of the colour. */
    public int getDarkColor() {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales HSV value to 80% and keeps the alpha; a colour at value 1.0 comes out at 0.8.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** The colour of icons and menu items on the bars. */
    public int getInvertColor() {
        return inverted ? Color.WHITE : color;
    }

    public int getStatusColor() {
        return inverted ? getDarkColor() : Color.WHITE;
    }

    private int barColor() {
        return inverted ? color : Color.WHITE;
    }

    private int barTextColor() {
        return inverted ? Color.WHITE : Color.BLACK;
    }

    public ColorFilter invertibleColorFilter() {
        return new PorterDuffColorFilter(getInvertColor(), PorterDuff.Mode.SRC_IN);
    }

    public Drawable tintDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // mutate keeps the tint off other users of the same drawable resource.
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    /** An inflater whose views (e.g. a toolbar) suit the bars' colour. */
    public LayoutInflater inflater(Context context) {
        // The dark overlay gives light text and icons on the coloured inverted bar; the plain
        // overlay suits the white bar.
        return LayoutInflater.from(context).cloneInContext(new ContextThemeWrapper(context, inverted
                ? androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar
                : androidx.appcompat.R.style.ThemeOverlay_AppCompat_ActionBar));
    }

    public void tintActivity(Activity activity, @Nullable Toolbar toolbar) {
        if (toolbar != null) {
            colorizeToolbar(toolbar, new ColorDrawable(barColor()), getInvertColor(), barTextColor(), activity);
        }
        // Not inverted, the status bar is white, so light is true to ask for dark status icons;
        // inverted, it is the darkened colour with light icons.
        colorizeStatusBar(getStatusColor(), false, !inverted, activity);
    }

    public void tintAppBar(AppBarLayout appBar, TabLayout tabs) {
        appBar.setBackgroundColor(barColor());
        int text = barTextColor();
        // Keeps the text colour's RGB and sets alpha to 0xBB, 187 of 255, so unselected tabs are
        // dimmer; black gives 0xBB000000.
        colorizeTabLayout(tabs, new ColorDrawable(barColor()), (text & 0xFFFFFF) | 0xBB000000, text, getInvertColor());
    }

    public static void colorizeToolbar(Toolbar toolbar, Drawable background, int menuColor, int textColor, Activity activity) {
        toolbar.setBackground(background);
        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().mutate().setColorFilter(menuColor, PorterDuff.Mode.SRC_IN);
        }
        if (toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().mutate().setColorFilter(menuColor, PorterDuff.Mode.SRC_IN);
        }
        // Only menu items present now get the filter; items added later keep their own colours.
        colorizeMenu(toolbar.getMenu(), menuColor);
    }

    public static void colorizeTabLayout(TabLayout tabs, Drawable background, int textColor, int selectedTextColor, int sliderColor) {
        tabs.setBackground(background);
        tabs.setTabTextColors(textColor, selectedTextColor);
        tabs.setSelectedTabIndicatorColor(sliderColor);
    }

    public static void colorizeMenu(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Colours the status bar, and the navigation bar too if asked; light asks for dark status
     * icons (API 23+).
     */
    public static void colorizeStatusBar(int color, boolean navigationBar, boolean light, Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(color);
        if (navigationBar) {
            window.setNavigationBarColor(color);
        }
        // Below API 23 only the colours are set and the status icons keep the system's look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // The flag is cleared when light is false, so a light state set earlier does not carry
            // over.
            decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}

/*
 * Checks push-topic customization from two entry points under Robolectric: the toolbar's alert
 * submenu and the settings screen. Each test starts the app with AppHost, clicks through to the
 * customization screen, flips a switch, then asks the local push backend over HTTP what it now
 * holds for this device, through registration. collect gathers only shown Button views, so indexes
 * into its list follow the visible switches and rows in tree order. Each backend check is preceded
 * by host.run, so the request made by the click has time to arrive.
 */
package com.obdaro.android.mln.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.gson.Gson;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushCustomizationActivityTest {

    /** The alert icon's menu opens the topic list; a switch (un)subscribes at the push backend. */
    @Test
    public void alertMenuCustomizesTopics() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 2_000);
        // The first toolbar item is the alert icon, and its submenu's second entry is the
        // customize item, checked by its title before it is used.
        Menu alerts = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().getItem(0).getSubMenu();
        assertEquals(home.getString(R.string.alert_icon_customize), alerts.getItem(1).getTitle().toString());
        ((MenuBuilder) alerts).performItemAction(alerts.getItem(1), 0);
        host.run(1_000);
        assertTrue(host.top() instanceof PushCustomizationActivity);

        List<TextView> views = new ArrayList<>();
        collect(host.top().getWindow().getDecorView(), views);
        // SwitchCompat is a Button subclass, so collect picks it up, and the first shown one is
        // the Local topic.
        SwitchCompat topic = (SwitchCompat) views.get(0);
        assertEquals("Local", topic.getText().toString());
        assertTrue(topic.isEnabled());
        // It starts unchecked, so the first click subscribes and the second unsubscribes.
        assertFalse(topic.isChecked());
        topic.performClick();
        // The pause lets the subscribe request reach the backend before registration reads it
        // back.
        host.run(500);
        // The switch labelled Local is stored at the backend under the topic id "news-local".
        assertEquals(List.of("news-local"), registration().get("topics"));
        topic.performClick();
        host.run(500);
        // After the second click the backend holds an empty topic list.
        assertEquals(List.of(), registration().get("topics"));
        assertFalse(topic.isChecked());
    }

    /** Settings show the push block with a token; customize leads on to the weather channels, whose switch reaches the backend. */
    @Test
    public void settingsCustomizeWeatherChannels() throws Exception {
        // Chicago was added as a weather location earlier, its alerts off.
        MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ChannelRepos.2136.weather", "[{\"channelId\":\"wx-chicago\",\"userSubscribed\":false}]").commit();
        // The seeded preference is written with commit before the app starts, so it is already on
        // disk when the app reads its weather channels on launch.
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 1_000);
        shadowOf(home).clickMenuItem(R.id.menu_setting_id);
        host.run(1_000);
        SettingsActivity settings = (SettingsActivity) host.top();
        // SettingsActivity hosts its preference fragment in android.R.id.content.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment.findPreference(settings.getString(R.string.PREFS_PUSH_CATEGORY)).isVisible());
        assertTrue(fragment.findPreference(settings.getString(R.string.ns_system_settings)).isVisible());
        // From Android 8 the system's channel settings stand for the push switch, sound and vibrate.
        assertFalse(fragment.findPreference(settings.getString(R.string.ns_news_alerts)).isVisible());
        // The notification sound entry is hidden for the same reason as the push switch.
        assertFalse(fragment.findPreference(settings.getString(R.string.PREFS_SETTINGS_NOTIFICATION_SOUND)).isVisible());
        Preference customize = fragment.findPreference(settings.getString(R.string.ns_customize_alerts));
        assertTrue(customize.isVisible());
        customize.performClick();
        host.run(1_000);

        List<TextView> topics = new ArrayList<>();
        collect(host.top().getWindow().getDecorView(), topics);
        // The entry that leads to weather channels is the last shown button on the topics screen.
        TextView toWeather = topics.get(topics.size() - 1);
        assertEquals("Weather alerts", toWeather.getText().toString());
        toWeather.performClick();
        host.run(1_000);
        List<TextView> channels = new ArrayList<>();
        collect(host.top().getWindow().getDecorView(), channels);
        // Chicago is the only seeded channel, so the first shown button is its switch, and because
        // it was stored with userSubscribed false, the click subscribes it.
        assertEquals("Chicago", channels.get(0).getText().toString());
        channels.get(0).performClick();
        host.run(500);
        // The backend lists the subscribed channel under "weather" by its channelId.
        assertEquals(List.of("wx-chicago"), registration().get("weather"));
    }

    /** What the push backend holds for this device. */
    private static Map<?, ?> registration() throws Exception {
        // The query carries the app id and the UUID the app reports for this install, so the
        // answer is this device's registration.
        URL url = new URL("https://localhost/push/v2/registration?appId=2136&uuid=" + MobileLocalNews.getUUID(RuntimeEnvironment.getApplication()));
        try (InputStreamReader in = new InputStreamReader(url.openStream())) {
            // Gson parses into a raw Map, so JSON arrays come back as Lists and compare equal to
            // the List.of values in the assertions.
            return new Gson().fromJson(in, Map.class);
        }
    }

    private static void collect(View view, List<TextView> out) {
        // Only shown Button views, switches included, are kept, so hidden rows don't shift the
        // indexes the tests use.
        if (view instanceof Button && view.isShown()) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

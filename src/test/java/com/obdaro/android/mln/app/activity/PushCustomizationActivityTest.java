package com.obdaro.android.mln.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.channels.PushManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushCustomizationActivityTest {

    /** J12: the alert icon's menu opens the topic list; a switch subscribes through the push manager. */
    @Test
    public void alertMenuCustomizesTopics() throws Exception {
        // No FCM token here: the tester's device push override stands in for Play services.
        MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREFS_TESTER_DEVICE_PUSH_SUPPORT", "enabled").commit();
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 2_000);
        Menu alerts = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().getItem(0).getSubMenu();
        assertEquals(home.getString(R.string.alert_icon_customize), alerts.getItem(1).getTitle().toString());
        ((MenuBuilder) alerts).performItemAction(alerts.getItem(1), 0);
        host.run(1_000);
        assertTrue(host.top() instanceof PushCustomizationActivity);

        List<SwitchCompat> switches = new ArrayList<>();
        collect(host.top().getWindow().getDecorView(), switches);
        assertFalse(switches.isEmpty());
        SwitchCompat topic = switches.get(0);
        assertTrue(topic.isEnabled());
        PushManager manager = MobileLocalNews.getPushModule().getPushManager();
        String id = MobileLocalNews.getPushModule().getTopicList(false).get(0).getChannel().getId();
        boolean before = manager.topicManager.isSubscribed(id);
        topic.performClick();
        host.run(500);
        assertEquals(!before, manager.topicManager.isSubscribed(id));
        assertEquals(!before, topic.isChecked());
    }

    private static void collect(View view, List<SwitchCompat> out) {
        if (view instanceof SwitchCompat && view.isShown()) out.add((SwitchCompat) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

package com.obdaro.android.mln.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.application.MobileLocalNews;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NcmFirebaseListenerServiceTest {

    /** J11: a delivered push for this app shows on the alert channel; foreign, unparsable and out-of-range ones don't. */
    @Test
    public void deliveredPushesAreFilteredAndShown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MobileLocalNews.getSharedPreferences(app).edit().putString("PREFS_TESTER_DEVICE_PUSH_SUPPORT", "enabled").commit();
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        host.runUntil(HomeScreenActivity.class, 1_000);
        NcmFirebaseListenerService service = Robolectric.setupService(NcmFirebaseListenerService.class);

        deliver(service, "{\"title\":\"Elsewhere\"}", "{\"uuid\":\"a\",\"appId\":\"9999\",\"type\":\"news\"}");
        deliver(service, "not json", "{\"uuid\":\"b\",\"appId\":\"2136\"}");
        deliver(service, "{\"title\":\"Too new\"}", "{\"uuid\":\"c\",\"appId\":\"2136\",\"type\":\"news\",\"minVersion\":\"v4.99.0\",\"maxVersion\":\"v4.99.9\"}");
        deliver(service, "{\"title\":\"\"}", "{\"uuid\":\"d\",\"appId\":\"2136\",\"type\":\"news\"}");
        assertEquals(List.of(), titles(app));

        deliver(service, "{\"title\":\"Storm closes bridge\"}", "{\"uuid\":\"e\",\"appId\":\"2136\",\"type\":\"news\",\"sound\":\"default\"}");
        assertEquals(List.of("Storm closes bridge"), titles(app));
        Notification shown = notification(app, "Storm closes bridge");
        assertEquals("alerts", shown.getChannelId());
        assertEquals("NEWS", shown.getGroup());
        assertTrue(shown.contentIntent != null);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .anyMatch(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0));
    }

    private static void deliver(NcmFirebaseListenerService service, String message, String attrs) {
        service.onMessageReceived(new RemoteMessage.Builder("test@fcm").addData("message", message).addData("attrs", attrs).build());
    }

    private static List<String> titles(Context app) {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return titles;
    }

    private static Notification notification(Context app, String title) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        throw new AssertionError("no notification " + title);
    }
}

package com.obdaro.android.mln.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.web.ArticleStreamActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.network.util.OkUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NcmFirebaseListenerServiceTest {

    /** A delivered push shows on its channel; foreign, unparsable, out-of-range, unsubscribed and muted-channel ones don't. */
    @Test
    public void deliveredPushesAreFilteredAndShown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        // Home starts first so the push module and preferences exist before the service receives
        // anything.
        host.start(AppHost.launcherIntent());
        host.runUntil(HomeScreenActivity.class, 1_000);
        NcmFirebaseListenerService service = Robolectric.setupService(NcmFirebaseListenerService.class);

        // An appId other than 2136 belongs to another app and is dropped.
        deliver(service, "{\"title\":\"Elsewhere\"}", "{\"uuid\":\"a\",\"appId\":\"9999\",\"type\":\"news\"}");
        deliver(service, "not json", "{\"uuid\":\"b\",\"appId\":\"2136\"}");
        // A version range entirely above this app's version is dropped.
        deliver(service, "{\"title\":\"Too new\"}", "{\"uuid\":\"c\",\"appId\":\"2136\",\"type\":\"news\",\"minVersion\":\"v4.99.0\",\"maxVersion\":\"v4.99.9\"}");
        deliver(service, "{\"title\":\"\"}", "{\"uuid\":\"d\",\"appId\":\"2136\",\"type\":\"news\"}");
        String local = "\"appId\":\"2136\",\"type\":\"news\",\"channelId\":\"news-local\",\"audienceInfo\":{\"audienceId\":\"news-local\"}}";
        // The news-local audience is not subscribed, so this push shows nothing. The audience is
        // queued for a deferred unregister, as checked below.
        deliver(service, "{\"title\":\"Local only\"}", "{\"uuid\":\"f\"," + local);
        assertEquals(Set.of(), titles(app));
        assertEquals(Set.of("news-local"), Persistence.getDeferredUnregisterRequests(MobileLocalNews.getSharedPreferences(app)));
        PushManager manager = MobileLocalNews.getPushModule().getPushManager();
        // After subscribing, the same audience's next push is shown.
        manager.topicManager.setSubscribed(manager.topicManager.getSubscription("news-local").channel, true);
        deliver(service, "{\"title\":\"Local news\"}", "{\"uuid\":\"g\"," + local);
        // Weather pushes: only for a subscribed channel, on the weather channel.
        manager.weatherManager.setSubscribed(OkUtil.gson().fromJson("{\"id\":\"wx-chicago\"}", WeatherContentChannel.class), true);
        // wx-peoria has no subscription, so only the wx-chicago push shows.
        deliver(service, "{\"title\":\"Peoria frost\"}", "{\"uuid\":\"i\",\"appId\":\"2136\",\"type\":\"weather\",\"channelId\":\"wx-peoria\"}");
        deliver(service, "{\"title\":\"Tornado watch\"}", "{\"uuid\":\"j\",\"appId\":\"2136\",\"type\":\"weather\",\"channelId\":\"wx-chicago\"}");
        assertEquals(Set.of("Local news", "Tornado watch"), titles(app));
        assertEquals("weather", notification(app, "Tornado watch").getChannelId());

        // A plain news push goes on the alerts channel in the NEWS group, with a tap intent and a
        // group summary.
        deliver(service, "{\"title\":\"Storm closes bridge\"}", "{\"uuid\":\"e\",\"appId\":\"2136\",\"type\":\"news\",\"sound\":\"default\"}");
        assertEquals(Set.of("Local news", "Tornado watch", "Storm closes bridge"), titles(app));
        Notification shown = notification(app, "Storm closes bridge");
        assertEquals("alerts", shown.getChannelId());
        assertEquals("NEWS", shown.getGroup());
        assertTrue(shown.contentIntent != null);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .anyMatch(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0));
        // Ranges across major versions: 5.x only is too new, v4.0 to v5.0 takes this app in.
        deliver(service, "{\"title\":\"Next major\"}", "{\"uuid\":\"k\",\"appId\":\"2136\",\"type\":\"news\",\"minVersion\":\"5.0\",\"maxVersion\":\"5.9\"}");
        deliver(service, "{\"title\":\"Up to v5\"}", "{\"uuid\":\"l\",\"appId\":\"2136\",\"type\":\"news\",\"minVersion\":\"v4.0\",\"maxVersion\":\"v5.0\"}");

        // Opt-out from Android 8 on: the user turns the alerts channel off in the system's settings.
        NotificationManager system = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel's importance cannot be changed by creating it again. Deleting it
        // first lets it come back switched off, as a user's opt-out leaves it.
        system.deleteNotificationChannel("alerts");
        system.createNotificationChannel(new NotificationChannel("alerts", "News alerts", NotificationManager.IMPORTANCE_NONE));
        deliver(service, "{\"title\":\"Muted\"}", "{\"uuid\":\"h\",\"appId\":\"2136\",\"type\":\"news\"}");
        // "Muted" is absent, and "Up to v5" is present while "Next major" is not.
        assertEquals(Set.of("Local news", "Tornado watch", "Storm closes bridge", "Up to v5"), titles(app));
    }

    /** A tap on a shown push opens its article through the router; the summary opens the alerts; noise is throttled. */
    @Test
    public void tapOpensPushedContentAndNoiseIsThrottled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(app);
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        host.runUntil(HomeScreenActivity.class, 1_000);
        NcmFirebaseListenerService service = Robolectric.setupService(NcmFirebaseListenerService.class);
        String attrs = "{\"appId\":\"2136\",\"type\":\"news\",\"sound\":\"default\",\"url\":\"mln://content/news/local/local-1\",\"uuid\":\"";
        // Firebase delivers on a worker thread, where the large image may load.
        Thread fcm = new Thread(() -> {
            deliver(service, "{\"title\":\"Park approved\",\"imageUrl\":\"https://localhost/content/2136/images/photo-1.png\"}", attrs + "p1\"}");
            deliver(service, "{\"title\":\"Road closed\"}", attrs + "p2\"}");
        });
        fcm.start();
        fcm.join();
        Notification first = notification(app, "Park approved");
        Notification second = notification(app, "Road closed");
        // Only the first push names an image, so only it gets a large icon.
        assertNotNull(first.getLargeIcon());
        assertNull(second.getLargeIcon());
        // The second comes within 30 s of the first's sound: only the group may alert, and it alerts for children.
        assertEquals(Notification.GROUP_ALERT_ALL, first.getGroupAlertBehavior());
        assertEquals(Notification.GROUP_ALERT_SUMMARY, second.getGroupAlertBehavior());
        // Unread titles are kept in arrival order.
        assertEquals(List.of("Park approved", "Road closed"), Persistence.getUnreadPushTitles(prefs, PushType.NEWS));

        // Tapping the first push opens its article and marks only that push read.
        host.start(shadowOf(first.contentIntent).getSavedIntent());
        ArticleStreamActivity article = host.runUntil(ArticleStreamActivity.class, 1_000);
        assertEquals("mln://content/news/local/local-1", String.valueOf(article.getIntent().getSerializableExtra("ArticleStreamActivity.EXTRA_URI")));
        assertEquals(List.of("Road closed"), Persistence.getUnreadPushTitles(prefs, PushType.NEWS));

        Notification summary = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0).findFirst().get();
        // The summary's tap opens the category viewer and clears every unread news title.
        host.start(shadowOf(summary.contentIntent).getSavedIntent());
        host.runUntil(ViewCategoryActivity.class, 1_000);
        assertEquals(List.of(), Persistence.getUnreadPushTitles(prefs, PushType.NEWS));
    }

    /** From Android 8 on, the push channels are silent when the sound setting is off and blocked for a kept silent opt-in. */
    @Test
    public void channelsFollowSoundSettingAndSilentOptIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(app);
        NotificationManager system = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sound and vibration are off before the app starts, so the alerts channel is created at
        // low importance.
        prefs.edit().putBoolean(PushUtils.SETTING_SOUND, false).putBoolean(PushUtils.SETTING_VIBRATE, false).commit();
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        host.runUntil(HomeScreenActivity.class, 500);
        assertEquals(NotificationManager.IMPORTANCE_LOW, system.getNotificationChannel("alerts").getImportance());

        // An update from a version that stored the user's silent choice under the old key.
        Persistence.setUserOptInStatus(prefs, 2);
        host = new AppHost();
        host.start(AppHost.launcherIntent());
        host.runUntil(HomeScreenActivity.class, 500);
        assertEquals(NotificationManager.IMPORTANCE_NONE, system.getNotificationChannel("alerts").getImportance());
    }

    /**
     * The service reads the push from the data keys "message" and "attrs".
     */
    private static void deliver(NcmFirebaseListenerService service, String message, String attrs) {
        service.onMessageReceived(new RemoteMessage.Builder("test@fcm").addData("message", message).addData("attrs", attrs).build());
    }

    /**
     * Titles of shown pushes, excluding group summaries; the push title sits in EXTRA_TEXT.
     */
    private static Set<String> titles(Context app) {
        Set<String> titles = new HashSet<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return titles;
    }

    /**
     * Finds a push by its text; fails the test when no notification matches.
     */
    private static Notification notification(Context app, String title) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        throw new AssertionError("no notification " + title);
    }
}

/*
 * Tests how PushManager keeps and retries push settings. Managers are built over in-memory
 * repositories that persist for the whole test, so a second load sees exactly what the first one
 * stored. Topic channels come from a fixed category structure and topic order from a stub ordering
 * service. Weather channels are resolved by id into bare channels. A recording PushService
 * captures the weather ids sent to the backend, while a failing service leaves changes pending in
 * the shared push state.
 */
package com.obdaro.mlndata.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdaro.mlndata.channels.data.PushState;
import com.obdaro.mlndata.channels.data.Repository;
import com.obdaro.mlndata.channels.managers.ChannelManagerBuilder;
import com.obdaro.mlndata.channels.managers.PushManagerBuilder;
import com.obdaro.mlndata.channels.managers.TopicManagerBuilder;
import com.obdaro.mlndata.channels.topics.TopicChannels;
import com.obdaro.mlndata.channels.topics.TopicOrderingService;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.push.PushService;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rx.Completable;
import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    /**
     * Holds one value in a field. get returns null until put is called, so a first load starts
     * from nothing.
     */
    private static class Memory<T> implements Repository<T> {
        T value;

        @Override public T get() {
            return value;
        }

        @Override public void put(T value) {
            this.value = value;
        }
    }

    /**
     * Local and top share the audience t-local, video has none, and sports uses t-sports, so two
     * topics are expected: t-local and t-sports.
     */
    private static final String STRUCTURE = "[{\"id\": \"news\", \"subcategories\": ["
            + "{\"id\": \"local\", \"name\": \"Local\", \"path\": \"l\", \"devices\": [\"android\"], \"pushAudienceId\": \"t-local\"},"
            + "{\"id\": \"top\", \"path\": \"l\", \"devices\": [\"android\"], \"pushAudienceId\": \"t-local\"},"
            + "{\"id\": \"video\", \"path\": \"v\", \"devices\": [\"android\"]},"
            + "{\"id\": \"sports\", \"path\": \"s\", \"devices\": [\"android\"], \"pushAudienceId\": \"t-sports\"}]}]";

    private final Memory<PushState> state = new Memory<>();
    private final Memory<List<String>> topicOrder = new Memory<>();
    private final Memory<List<UserChannel>> userTopics = new Memory<>();
    private final Memory<List<UserChannel>> weather = new Memory<>();
    /**
     * Topics are derived from a warden built directly from the parsed structure instead of loaded
     * from a server.
     */
    private final TopicChannels topics = TopicChannels.fromContent(new ContentWarden(null, null,
            Collections.emptyMap(), OkUtil.gson().fromJson(STRUCTURE, CategoryData[].class), false));
    private final List<List<String>> registeredWeather = new ArrayList<>();
    /**
     * Records the weather ids of each backend call and always succeeds.
     */
    private final PushService recording = (enabled, topicIds, weatherIds) -> {
        registeredWeather.add(weatherIds);
        return Completable.complete();
    };

    /**
     * A channel with only its id set, which is also what the resolver in load returns.
     */
    private static WeatherContentChannel channel(String id) {
        return OkUtil.gson().fromJson("{\"id\": \"" + id + "\"}", WeatherContentChannel.class);
    }

    /**
     * Each call builds a new manager over the same repositories and blocks until it is ready, so
     * anything an earlier manager saved is read back.
     */
    private PushManager load(PushService service, TopicOrderingService ordering) {
        return PushManagerBuilder.create(state, service, new TopicManagerBuilder.Config(topicOrder, userTopics, topics, ordering),
                new ChannelManagerBuilder.Config<>(weather, id -> Observable.just(channel(id)))).toBlocking().value();
    }

    /**
     * Channel ids in the order getAllSubscriptions returns them.
     */
    private static List<String> ids(ChannelManager<?> manager) {
        List<String> ids = new ArrayList<>();
        for (ChannelManager.UserSubscription subscription : manager.getAllSubscriptions()) {
            ids.add(subscription.channel.getId());
        }
        return ids;
    }

    @Test
    public void subscriptionsAndTheSwitchOutliveTheManager() {
        // The ordering service puts t-sports first, and t-local follows it.
        PushManager first = load(PushService.NO_OP, () -> Observable.just(Collections.singletonList("t-sports")));
        assertEquals(Arrays.asList("t-sports", "t-local"), ids(first.topicManager));
        // A topic in the list is not subscribed until the user sets it.
        assertFalse(first.topicManager.isSubscribed("t-local"));
        // The topic's content URI points to local, the first subcategory with that audience.
        assertEquals("mln://content/news/local", first.topicManager.getSubscription("t-local").channel.contentUri().toString());

        first.topicManager.setSubscribed(first.topicManager.getSubscription("t-local").channel, true);
        first.weatherManager.setSubscribed(channel("wx-1"), true);
        // The no-op service accepts every change, so nothing stays pending, and the disabled
        // switch is stored in state, where the static accessors read it without a manager.
        first.setPushEnabled(false);
        assertFalse(PushManager.hasPending(state));
        assertFalse(PushManager.isPushEnabled(state));

        // This time the ordering service fails, yet the order stored by the first load is still
        // used.
        PushManager second = load(PushService.NO_OP, () -> Observable.error(new IOException("offline")));
        assertEquals(Arrays.asList("t-sports", "t-local"), ids(second.topicManager));
        assertTrue(second.topicManager.isSubscribed("t-local"));
        assertTrue(second.weatherManager.isSubscribed("wx-1"));
        assertFalse(second.isPushEnabled());
    }

    @Test
    public void changesStayPendingUntilTheBackendAcceptsThem() {
        // Seeds a stored weather subscription to wx-1 before the first load.
        weather.put(Collections.singletonList(new UserChannel("wx-1", true)));
        PushManager failing = load((enabled, topicIds, weatherIds) -> Completable.error(new IOException("down")),
                () -> Observable.just(Collections.emptyList()));
        // The backend rejects every call, so removing wx-1 and adding wx-2 become pending weather
        // changes and the stored weather list is left alone.
        failing.weatherManager.removeChannel("wx-1");
        failing.weatherManager.setSubscribed(channel("wx-2"), true);
        assertEquals(ImmutableMap.of("wx-2", true), PushManager.getPendingWeather(state));
        // Both known topics are pending too, each as unsubscribed.
        assertEquals(ImmutableMap.of("t-local", false, "t-sports", false), PushManager.getPendingTopics(state));
        // The repository still holds wx-1 because the backend never accepted the change.
        assertEquals("wx-1", weather.get().get(0).getChannelId());

        // A new manager over the same state applies the pending changes when it loads, so its
        // weather list already shows wx-2 alone.
        PushManager retried = load(recording, () -> Observable.just(Collections.emptyList()));
        assertEquals(Collections.singletonList("wx-2"), ids(retried.weatherManager));
        // Exactly one backend call is recorded across the load and forceUpdate, and wx-2 is its
        // only weather id.
        retried.forceUpdate();
        assertEquals(Collections.singletonList(Collections.singletonList("wx-2")), registeredWeather);
        // Once the backend accepts the changes, the pending state is cleared, getPendingWeather
        // returns null rather than an empty map, and the repository now holds wx-2.
        assertFalse(PushManager.hasPending(state));
        assertNull(PushManager.getPendingWeather(state));
        assertEquals("wx-2", weather.get().get(0).getChannelId());
        assertTrue(PushManager.isMainTopic("main-topic"));
    }
}

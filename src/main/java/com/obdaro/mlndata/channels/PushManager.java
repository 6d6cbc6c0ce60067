/*
 * Every change to the push switch or to either channel manager goes through changed(). It bumps a
 * version counter, stores the whole wanted state as pending and starts a new backend registration
 * in place of any earlier one. When the backend accepts, registered() writes the sent maps to the
 * topic and weather repositories. It clears the pending maps only if no newer change arrived in
 * the meantime. The static helpers read the stored state without a manager and default to push on
 * with nothing pending.
 */
package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.data.PushState;
import com.obdaro.mlndata.channels.data.Repository;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.subscriptions.Subscriptions;
import timber.log.Timber;

/**
 * The push switch and the topic and weather subscriptions. Every change is kept in the state
 * repository as pending and sent to the push backend; once the backend accepts it, the user
 * channel repositories hold it and nothing is pending.
 */
public class PushManager {

    public static final String MAIN_TOPIC = "main-topic";

    public final ChannelManager.Mutable<ContentChannel> topicManager;
    public final ChannelManager.Mutable<WeatherContentChannel> weatherManager;

    private final Repository<PushState> stateRepo;
    private final Repository<List<UserChannel>> userTopicRepo;
    private final Repository<List<UserChannel>> weatherRepo;
    private final PushService pushService;
    private boolean pushEnabled;
    /**
     * Each registration remembers the version it sent. Example: change A makes version 1 and
     * change B makes version 2; if A's success still arrives, A's maps are written, but the
     * pending state is kept for B.
     */
    private int version;
    /**
     * Starts empty so that the first register() has something to unsubscribe.
     */
    private Subscription registration = Subscriptions.empty();

    public PushManager(Repository<PushState> stateRepo, PushService pushService,
                       Repository<List<UserChannel>> userTopicRepo, Repository<List<UserChannel>> weatherRepo,
                       boolean pushEnabled, List<ChannelManager.UserSubscription> topics,
                       List<ChannelManager.UserSubscription> weather) {
        this.stateRepo = stateRepo;
        this.pushService = pushService;
        this.userTopicRepo = userTopicRepo;
        this.weatherRepo = weatherRepo;
        this.pushEnabled = pushEnabled;
        // The managers call changed() after releasing their own lock, so this object's lock is
        // never taken while a manager's lock is held.
        this.topicManager = new ChannelManager.Mutable<>(topics, this::changed);
        this.weatherManager = new ChannelManager.Mutable<>(weather, this::changed);
    }

    public synchronized boolean isPushEnabled() {
        return pushEnabled;
    }

    public synchronized void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
        changed();
    }

    /** Sends the current state to the push backend again. */
    public synchronized void forceUpdate() {
        // Leaves version unchanged, so a success here can clear the pending state left by the last
        // change.
        register();
    }

    private synchronized void changed() {
        version++;
        // The pending maps hold every tracked channel with its flag, not only subscribed ones, so
        // a reload restores unsubscribed channels too.
        stateRepo.put(new PushState(pushEnabled, topicManager.toMap(), weatherManager.toMap()));
        register();
    }

    private synchronized void register() {
        registration.unsubscribe();
        // Snapshots are taken under the lock, so the callback records exactly what was sent, even
        // if the managers change before the backend answers.
        final int sent = version;
        final boolean enabled = pushEnabled;
        final Map<String, Boolean> topics = topicManager.toMap();
        final Map<String, Boolean> weather = weatherManager.toMap();
        // Only ids flagged true are sent. A failure is only logged, so the pending state stays
        // stored for forceUpdate or the next load.
        registration = pushService.register(enabled, subscribed(topics), subscribed(weather))
                .subscribe(() -> registered(sent, enabled, topics, weather),
                        e -> Timber.w(e, "Push registration failed"));
    }

    private synchronized void registered(int sent, boolean enabled, Map<String, Boolean> topics, Map<String, Boolean> weather) {
        userTopicRepo.put(UserChannel.fromMap(topics));
        weatherRepo.put(UserChannel.fromMap(weather));
        // The accepted maps are stored whatever the version, but pending is cleared only when
        // nothing changed after this registration was sent.
        if (sent == version) {
            // Null pending maps are what hasPending reads as nothing waiting.
            stateRepo.put(new PushState(enabled, null, null));
        }
    }

    private static List<String> subscribed(Map<String, Boolean> subscriptions) {
        // Follows the map's order, so the backend gets ids in display order.
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : subscriptions.entrySet()) {
            if (entry.getValue()) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    public static PushState getState(Repository<PushState> stateRepo) {
        PushState state = stateRepo.get();
        // An empty repository reads as the PushState defaults: push on, nothing pending.
        return state == null ? new PushState() : state;
    }

    public static boolean isPushEnabled(Repository<PushState> stateRepo) {
        return getState(stateRepo).pushEnabled;
    }

    public static boolean hasPending(Repository<PushState> stateRepo) {
        PushState state = getState(stateRepo);
        return state.pendingTopics != null || state.pendingWeather != null;
    }

    public static Map<String, Boolean> getPendingTopics(Repository<PushState> stateRepo) {
        return getState(stateRepo).pendingTopics;
    }

    public static Map<String, Boolean> getPendingWeather(Repository<PushState> stateRepo) {
        return getState(stateRepo).pendingWeather;
    }

    /** The topic every user receives. */
    public static boolean isMainTopic(String topicId) {
        return MAIN_TOPIC.equals(topicId);
    }
}

/*
 * Builds a PushManager from the stored push state by loading the topic and the weather
 * subscriptions, each from its pending map when present, and zipping both lists into the manager
 * along with the repositories they were kept in.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.data.PushState;
import com.obdaro.mlndata.channels.data.Repository;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.PushService;

import rx.Observable;
import rx.Single;

public class PushManagerBuilder {

    /** The push manager with the stored state, once the topics are ordered and the weather channels looked up. */
    public static Single<PushManager> create(Repository<PushState> stateRepo, PushService pushService,
                                             TopicManagerBuilder.Config topics,
                                             ChannelManagerBuilder.Config<WeatherContentChannel> weather) {
        // defer reads the state repository when the Single is subscribed, not when create is
        // called.
        return Observable.defer(() -> {
            PushState state = PushManager.getState(stateRepo);
            // Each load emits exactly one list, so zip emits one manager; an error from either
            // load fails the Single.
            return Observable.zip(TopicManagerBuilder.load(topics, state.pendingTopics),
                    ChannelManagerBuilder.load(weather, state.pendingWeather),
                    (topicSubscriptions, weatherSubscriptions) -> new PushManager(stateRepo, pushService,
                            topics.userTopicRepo, weather.channelRepo, state.pushEnabled,
                            topicSubscriptions, weatherSubscriptions));
        }).toSingle();
    }
}

/*
 * Fetches the topic order and stores it, or falls back to the last stored order when the service
 * fails or emits nothing. It then sorts the content's topics by that order and flags each topic
 * from the pending map if there is one, else from the accepted user topics.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager.UserSubscription;
import com.obdaro.mlndata.channels.ContentChannel;
import com.obdaro.mlndata.channels.data.Repository;
import com.obdaro.mlndata.channels.topics.TopicChannels;
import com.obdaro.mlndata.channels.topics.TopicOrderingService;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rx.Observable;
import timber.log.Timber;

/** The topic subscriptions: the content's topics, ordered by the ordering service. */
public class TopicManagerBuilder {

    public static class Config {

        final Repository<List<String>> topicRepo;
        final Repository<List<UserChannel>> userTopicRepo;
        final TopicChannels contentTopics;
        final TopicOrderingService orderingService;

        /** topicRepo keeps the last order read, used when the ordering service fails. */
        public Config(Repository<List<String>> topicRepo, Repository<List<UserChannel>> userTopicRepo,
                      TopicChannels contentTopics, TopicOrderingService orderingService) {
            this.topicRepo = topicRepo;
            this.userTopicRepo = userTopicRepo;
            this.contentTopics = contentTopics;
            this.orderingService = orderingService;
        }
    }

    /** A topic is subscribed as pending says, else as last accepted; a new topic is not. */
    static Observable<List<UserSubscription>> load(Config config, Map<String, Boolean> pending) {
        Map<String, Boolean> subscribed = pending != null ? pending : UserChannel.toMap(config.userTopicRepo.get());
        return config.orderingService.getTopicOrder()
                .firstOrDefault(null)
                .onErrorReturn(e -> {
                    Timber.w(e, "Topic order unavailable");
                    return null;
                })
                .map(order -> {
                    if (order == null) {
                        order = config.topicRepo.get();
                    } else {
                        // A fresh order is stored so that a later failure can fall back to it.
                        config.topicRepo.put(order);
                    }
                    // With no order at all, every topic sorts equally and keeps content order.
                    List<String> ids = order == null ? Collections.emptyList() : order;
                    List<UserSubscription> subscriptions = new ArrayList<>();
                    for (ContentChannel topic : Ordering.natural().onResultOf((ContentChannel channel) -> {
                        int index = ids.indexOf(channel.getId());
                        // Unlisted topics sort after listed ones, and the stable sort keeps ties
                        // in content order. Example: order [b, a] with content topics a, b, c
                        // gives b, a, c.
                        return index < 0 ? Integer.MAX_VALUE : index;
                    }).sortedCopy(config.contentTopics.getChannels())) {
                        // A missing or null flag counts as unsubscribed. Ids in the subscription
                        // map that are not content topics are dropped.
                        subscriptions.add(new UserSubscription(topic, Boolean.TRUE.equals(subscribed.get(topic.getId()))));
                    }
                    return subscriptions;
                });
    }
}

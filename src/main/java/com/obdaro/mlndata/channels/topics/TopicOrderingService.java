package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import rx.Observable;

/** The order topics are listed in. */
public interface TopicOrderingService {

    /** Topic ids in display order; topics it leaves out follow in content order. */
    Observable<List<String>> getTopicOrder();

    /**
     * Loads the order over the network on each call.
     */
    class Impl implements TopicOrderingService {

        private final OkNetwork network;
        private final String url;

        private Impl(OkNetwork network, String url) {
            this.network = network;
            this.url = url;
        }

        /** Reads the JSON array of topic ids at the TOPIC_ORDER_URL setting. */
        public static TopicOrderingService from(OkNetwork network, SettingRetriever settings) {
            return new Impl(network, settings.getSettingForKey("TOPIC_ORDER_URL").orNull());
        }

        @Override
        public Observable<List<String>> getTopicOrder() {
            if (url == null) {
                // Failing rather than emitting empty lets the caller log it and use the stored
                // order.
                return Observable.error(new IOException("No TOPIC_ORDER_URL setting"));
            }
            return network.getUrl(url)
                    .compose(OkUtil.responseAsType(String[].class))
                    .map(Arrays::asList);
        }
    }
}

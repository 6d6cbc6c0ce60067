package com.obdaro.mlndata.push;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.push.data.v2.AppVpd;
import com.google.common.base.Joiner;

import java.util.List;

import okhttp3.HttpUrl;
import rx.Completable;

/** Registers the device and its channel subscriptions with the push backend. */
public interface PushService {

    /** For a device without a push token or an app that is not the real one: registers nothing. */
    PushService NO_OP = (pushEnabled, topicIds, weatherIds) -> Completable.complete();

    /** Completes once the backend has the device's whole state: the switch and the subscribed channel ids. */
    Completable register(boolean pushEnabled, List<String> topicIds, List<String> weatherIds);

    class Impl implements PushService {

        private final OkNetwork network;
        private final HttpUrl registerUrl;

        /**
         * Identity and device fields are fixed here, and register adds only the per-call state. A
         * malformed domain throws here.
         */
        public Impl(OkNetwork network, String domain, String appId, String token, String uuid, AppVpd vpd) {
            this.network = network;
            // A null value is written as a bare parameter name without "=".
            registerUrl = new HttpUrl.Builder()
                    .scheme("https")
                    .host(domain)
                    .addPathSegments("push/v2/register")
                    .addQueryParameter("appId", appId)
                    .addQueryParameter("uuid", uuid)
                    .addQueryParameter("token", token)
                    .addQueryParameter("platform", "android")
                    .addQueryParameter("appVersion", vpd.appVersion)
                    .addQueryParameter("device", vpd.device)
                    .addQueryParameter("osSdkInt", vpd.osSdkInt)
                    .addQueryParameter("osRelease", vpd.osRelease)
                    .build();
        }

        @Override
        public Completable register(boolean pushEnabled, List<String> topicIds, List<String> weatherIds) {
            // Builds on the stored URL each time, so no call leaves parameters behind for the
            // next.
            HttpUrl url = registerUrl.newBuilder()
                    .addQueryParameter("enabled", pushEnabled ? "1" : "0")
                    .addQueryParameter("topics", Joiner.on(',').join(topicIds))
                    .addQueryParameter("weather", Joiner.on(',').join(weatherIds))
                    .build();
            // Nothing is sent until subscription. AS_STRING turns a non-2xx reply into an error,
            // and the body is read and dropped.
            return network.getUrl(url.toString()).compose(OkNetwork.AS_STRING).toCompletable();
        }
    }
}

/*
 * Builds https URLs under the channels/v1/weather path on two hosts and parses JSON responses into
 * WeatherContentChannel objects. Search queries flatten a returned array into one emission per
 * channel, while the id lookup parses a single object.
 */
package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;

import okhttp3.HttpUrl;
import rx.Observable;

/**
 * Finds weather channels: near a place or by name or postal code on the discovery host, by id on
 * the id lookup host.
 */
public class WeatherChannelDiscovery implements ChannelIdLookup<WeatherContentChannel> {

    private final OkNetwork network;
    private final HttpUrl discoverUrl;
    private final HttpUrl idLookupUrl;

    public WeatherChannelDiscovery(OkNetwork network, String discoverHost, String idLookupHost) {
        this.network = network;
        discoverUrl = channelsUrl(discoverHost);
        idLookupUrl = channelsUrl(idLookupHost);
    }

    private static HttpUrl channelsUrl(String host) {
        // The base URL for the given host; each query appends its own segments and parameters to a
        // copy.
        return new HttpUrl.Builder().scheme("https").host(host).addPathSegments("channels/v1/weather").build();
    }

    public Observable<WeatherContentChannel> lookupChannelByGeo(double latitude, double longitude) {
        // The coordinates are written with String.valueOf, so 40.5 becomes "40.5".
        return list(discoverUrl.newBuilder().addPathSegment("geo")
                .addQueryParameter("lat", String.valueOf(latitude))
                .addQueryParameter("lon", String.valueOf(longitude)).build());
    }

    public Observable<WeatherContentChannel> lookupChannelByName(String name) {
        return list(discoverUrl.newBuilder().addPathSegment("search").addQueryParameter("q", name).build());
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelById(String channelId) {
        // addPathSegment encodes the id, so an id containing a slash stays one segment.
        return network.getUrl(idLookupUrl.newBuilder().addPathSegment("id").addPathSegment(channelId).build().toString())
                .compose(OkUtil.responseAsType(WeatherContentChannel.class));
    }

    /** The first channel of the DEFAULT_CHANNELS setting's JSON array; an error when it has none. */
    public Observable<WeatherContentChannel> extractChannelsFromDefaultsJson(String json) {
        // first() errors when the array is empty, and fromCallable turns a parse exception into an
        // error emission.
        return Observable.fromCallable(() -> OkUtil.gson().fromJson(json, WeatherContentChannel[].class))
                .flatMap(Observable::from)
                .first();
    }

    private Observable<WeatherContentChannel> list(HttpUrl url) {
        // The array arrives as one emission, and flatMap emits its channels one by one.
        return network.getUrl(url.toString())
                .compose(OkUtil.responseAsType(WeatherContentChannel[].class))
                .flatMap(Observable::from);
    }
}

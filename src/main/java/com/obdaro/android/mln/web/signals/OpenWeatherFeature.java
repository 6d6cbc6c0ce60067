/*
 * A navigation signal that opens the weather screen on a given feature and channel. fromUri parses
 * two query parameters into an instance. It returns null when either parameter is missing or the
 * type names no known feature. getIntent then builds the weather Activity intent, and handleIntent
 * starts it.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdaro.android.mln.weather.WeatherFragmentActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import timber.log.Timber;

public class OpenWeatherFeature extends OpenSignal {

    private static final String PARAM_CHANNEL = "channel";
    private static final String PARAM_TYPE = "type";

    private final WeatherFragmentActivity.Feature requestedFeature;
    private final String channelId;

    /**
     * For example ?channel=abc&type=radar yields a signal only if the feature enum has a RADAR
     * constant; without a channel, or with an unknown type, it logs and returns null, so callers
     * must check for null.
     */
    public static OpenWeatherFeature fromUri(Uri uri) {
        OpenWeatherFeature signal = null;
        if (uri != null) {
            final String channel = uri.getQueryParameter(PARAM_CHANNEL);
            final String feature = uri.getQueryParameter(PARAM_TYPE);
            WeatherFragmentActivity.Feature weatherFeature;
            try {
                // valueOf matches constant names exactly, hence the upper-casing; it throws
                // IllegalArgumentException for unmatched names, which is caught below.
                weatherFeature = feature != null
                        ? WeatherFragmentActivity.Feature.valueOf(feature.toUpperCase())
                        : null;
            } catch (IllegalArgumentException e) {
                Timber.w("Unable to create OpenWeatherFeature signal for unknown feature %s", feature);
                weatherFeature = null;
            }
            if (weatherFeature != null && channel != null) {
                signal = new OpenWeatherFeature(weatherFeature, channel);
            }
        }
        if (signal == null) {
            Timber.w("Unable to get OpenWeatherFeature from uri %s", uri);
        }
        return signal;
    }

    private OpenWeatherFeature(final WeatherFragmentActivity.Feature requestedFeature, final String channel) {
        this.requestedFeature = requestedFeature;
        this.channelId = channel;
    }

    @Override
    public Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article,
                                      final ImmutableList<Article> listArticles) {
        return Optional.of(WeatherFragmentActivity.Companion.newIntent(context, requestedFeature, channelId));
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }
}

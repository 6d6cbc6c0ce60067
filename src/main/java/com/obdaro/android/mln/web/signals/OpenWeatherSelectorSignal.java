/*
 * A signal that ignores the subcategory and articles it is given and always yields an intent for
 * the channel selection screen, which handleIntent starts as a new activity.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.weather.location.ChannelSelectionActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class OpenWeatherSelectorSignal extends OpenSignal {

    @Override
    public Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article,
                                      final ImmutableList<Article> listArticles) {

        // Never absent, so callers always get an intent to launch.
        return Optional.of(ChannelSelectionActivity.newIntent(context));
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }
}

package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.newscycle.android.mln.streams.adapter.StreamData
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.channels.ContentChannel
import com.obdaro.mlndata.channels.weather.WeatherContentChannel

/** A push channel the user can subscribe to: a content topic or a weather channel. */
class PushTopicData(val channel: ContentChannel) : StreamData() {

    /**
     * The value is read from the push manager on every access and not kept here, so it reflects
     * changes made elsewhere.
     */
    val isSubscribed: Boolean
        get() = MobileLocalNews.getPushModule().pushManager.run {
            if (channel is WeatherContentChannel) weatherManager.isSubscribed(channel.id) else topicManager.isSubscribed(channel.id)
        }

    /** The push manager keeps the choice and sends it to the push backend. */
    fun setSubscribed(subscribed: Boolean) {
        val pushManager = MobileLocalNews.getPushModule().pushManager
        // Weather channels go to the weather manager and every other channel to the topic manager.
        // isSubscribed uses the same split.
        if (channel is WeatherContentChannel) {
            pushManager.weatherManager.setSubscribed(channel, subscribed)
        } else {
            pushManager.topicManager.setSubscribed(channel, subscribed)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(channel: ContentChannel) = PushTopicData(channel)
    }
}

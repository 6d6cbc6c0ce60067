/*
 * Reads the push type from the intent, picks the matching list and title, and shows the rows in a
 * StreamAdapter inside a RecyclerView that is the screen's whole content.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.newscycle.android.mln.streams.adapter.StreamData
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonData
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MLNBaseActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushType

/**
 * Lists the news topics or the weather channels with a switch each; a switch subscribes through
 * the push manager. A button leads to the other list when it can be customized too.
 */
class PushCustomizationActivity : MLNBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing after the base class's setup runs when isExpiring is set.
        if (isExpiring) return
        // Any type but WEATHER, a missing extra included, gives the news topic list.
        val weather = intent.getSerializableExtra(EXTRA_TYPE) == PushType.WEATHER
        val pushModule = MobileLocalNews.getPushModule()
        setTitle(titleOf(weather))
        // A null list gives an empty screen; the copy into an ArrayList lets the button row be
        // appended.
        val items = ArrayList<StreamData>((if (weather) pushModule.getWeatherChannelList() else pushModule.getTopicList(false)).orEmpty())
        // Each screen asks about the opposite type: the weather list checks topics, the news list
        // checks weather.
        val canCustomizeOther = if (weather) PushModule.canCustomizeTopics(pushModule)
                else PushModule.canCustomizeWeather(MobileLocalNews.getWeatherModule())
        if (canCustomizeOther) {
            // The button is labelled with the other list's title and starts a new screen for that
            // type, e.g. WEATHER opens NEWS, so Back returns here.
            items.add(ButtonData(getString(titleOf(!weather))) {
                startActivity(getLaunchIntent(this, if (weather) PushType.NEWS else PushType.WEATHER))
            })
        }
        // The subscription cells are told whether the device supports push.
        val adapter = StreamAdapter(StreamExtensionBuilder()
                .subscriptionCell(pushModule.doesDeviceSupportPush())
                .buttonCell()
                .createExtensions())
        adapter.setData(items)
        setContentView(RecyclerView(this).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        })
    }

    companion object {
        private const val EXTRA_TYPE = "PushCustomizationActivity.TYPE"

        private fun titleOf(weather: Boolean) =
                if (weather) R.string.wx_notification_channel_name else R.string.alert_notification_channel_name

        @JvmStatic
        fun getLaunchIntent(context: Context, type: PushType): Intent =
                Intent(context, PushCustomizationActivity::class.java).putExtra(EXTRA_TYPE, type)
    }
}

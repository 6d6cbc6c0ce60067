/*
 * Builds a stream adapter from extensions and fills it with one list: optional tutorials, the
 * units row, the automatic location and each other tracked channel. Selecting a row or adding a
 * location writes to the shared weather state and finishes. Adding goes through a search dialog or
 * the device location, and results are collected into a list: one result is added directly, while
 * several open a picker. Location permission can be requested from the tutorial or from locate,
 * and only the latter retries after it is granted.
 */
package com.obdaro.android.mln.weather.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MLNBaseActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.android.mln.weather.location.items.TutorialStreamData
import com.obdaro.android.mln.weather.location.items.WeatherLocationStreamData
import com.obdaro.android.mln.weather.location.items.WeatherLocationViewHolder
import com.obdaro.android.mln.weather.location.items.WeatherUnitPresenter
import com.obdaro.android.mln.weather.location.items.WeatherUnitStreamData
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.newscycle.android.mln.streams.adapter.StreamData
import com.newscycle.android.mln.streams.adapter.StreamRouter
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

/**
 * The weather locations: the automatic one and the user's channels (the push weather manager's),
 * the units, adding a location by search or by the device's location, and the two tutorials.
 * Choosing or adding a location makes it the one shown and closes the screen.
 */
class ChannelSelectionActivity : MLNBaseActivity(), WeatherLocationViewHolder.OnSelectedListener,
        WeatherUnitPresenter.LocationAdder, StreamRouter.Acceptor {

    private lateinit var module: WeatherModule
    private lateinit var channels: ChannelManager.Mutable<WeatherContentChannel>
    private lateinit var adapter: StreamAdapter
    private val subscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On this early return the lateinit fields stay unset, which is why onDestroy checks
        // adapter.
        if (isExpiring || isFinishing) return
        module = MobileLocalNews.getWeatherModule()
        channels = MobileLocalNews.getPushModule().pushManager.weatherManager
        adapter = StreamAdapter(StreamExtensionBuilder()
                .weatherLocationList(this, module.state, channels, module.service, this)
                .tutorials(this)
                .createExtensions())
        setContentView(RecyclerView(this).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        })
        setTitle(R.string.weather_locations)
        showData()
    }

    override fun onDestroy() {
        // Cancels pending searches, so a late result cannot add a channel or call finish after the
        // activity is destroyed.
        subscriptions.unsubscribe()
        if (::adapter.isInitialized) adapter.setData(emptyList())
        super.onDestroy()
    }

    private fun showData() {
        val prefs = MobileLocalNews.getSharedPreferences(this)
        // The automatic row is the resolved location channel when present, otherwise the default
        // channel.
        val automatic = module.state.resolvedLocationChannel.or(module.state.defaultChannel)
        adapter.setData(listOfNotNull(
                TutorialStreamData(TutorialStreamData.INFORM_ALERTS)
                        .takeIf { module.isWeatherAlertsEnabled && Persistence.shouldShowWeatherTutorial(prefs) },
                TutorialStreamData(TutorialStreamData.REQUEST_LOCATION)
                        .takeIf { !hasLocationPermission() && Persistence.shouldShowLocationTutorial(prefs) },
                WeatherUnitStreamData(),
                WeatherLocationStreamData(automatic, true))
                + channels.allSubscriptions.map { it.channel as WeatherContentChannel }
                .filter { it.id != automatic.id }
                .map { WeatherLocationStreamData(it, false) })
    }

    override fun onSelected(data: WeatherLocationStreamData) {
        // The automatic row clears the user's choice instead of storing its id, so later location
        // changes are still followed.
        if (data.isAutomatic) module.state.activateResolvedLocationChannel() else module.state.activateChannel(data.channel.id)
        finish()
    }

    override fun addLocation() {
        val query = EditText(this).apply { setHint(R.string.weather_search_hint) }
        AlertDialog.Builder(this)
                .setTitle(R.string.weather_add_location)
                .setView(query)
                .setPositiveButton(R.string.weather_search) { _, _ ->
                    add(module.discovery.lookupChannelByName(query.text.toString()))
                }
                .setNeutralButton(R.string.weather_use_my_location) { _, _ -> locate() }
                .show()
    }

    private fun locate() {
        if (!hasLocationPermission()) {
            requestLocationPermission(REQUEST_LOCATE)
            return
        }
        // Gives up on the location after 15 seconds, and each location is turned into a geo search
        // for channels.
        add(ObservableLocationService(this).getLocation(LOCATION_TIMEOUT_S, TimeUnit.SECONDS)
                .flatMap { module.searchByGeo(it, applicationContext) })
    }

    /** Adds the one channel found, or the one the user picks among several. */
    private fun add(found: Observable<WeatherContentChannel>) {
        val none = { Toast.makeText(this, R.string.weather_no_locations, Toast.LENGTH_SHORT).show() }
        // toList waits for the search to complete. Both an empty result and a failure show the
        // same "no locations" toast.
        subscriptions.add(found.toList().observeOn(AndroidSchedulers.mainThread()).subscribe({ list ->
            when (list.size) {
                0 -> none()
                1 -> add(list[0])
                else -> AlertDialog.Builder(this)
                        .setTitle(R.string.weather_add_location)
                        .setItems(list.map { it.name }.toTypedArray()) { _, which -> add(list[which]) }
                        .show()
            }
        }, {
            Timber.w(it, "Weather location search failed")
            none()
        }))
    }

    private fun add(channel: WeatherContentChannel) {
        // A channel that is already tracked keeps its existing subscription. A new channel is
        // subscribed with push only when alerts are enabled and the channel supports push.
        if (!channels.isTrackingChannel(channel.id)) {
            channels.setSubscribed(channel, module.isWeatherAlertsEnabled && channel.isPushEnabled)
        }
        module.state.activateChannel(channel.id)
        finish()
    }

    override fun accept(data: StreamData) {
        val prefs = MobileLocalNews.getSharedPreferences(this)
        // The cast assumes only tutorial items are routed here.
        if ((data as TutorialStreamData).tutorial == TutorialStreamData.INFORM_ALERTS) {
            Persistence.setShowWeatherTutorial(prefs, false)
        } else {
            Persistence.setShowLocationTutorial(prefs, false)
            // Uses REQUEST_TUTORIAL, which onRequestPermissionsResult ignores, so granting
            // permission from the tutorial does not start a search.
            requestLocationPermission(REQUEST_TUTORIAL)
        }
        data.removeSelf()
    }

    private fun hasLocationPermission() = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun requestLocationPermission(requestCode: Int) = ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), requestCode)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After a grant from locate it retries the search, while a denial does nothing further.
        if (requestCode == REQUEST_LOCATE && hasLocationPermission()) locate()
    }

    companion object {
        private const val REQUEST_TUTORIAL = 1
        private const val REQUEST_LOCATE = 2
        private const val LOCATION_TIMEOUT_S = 15L

        @JvmStatic
        fun newIntent(context: Context) = Intent(context, ChannelSelectionActivity::class.java)
    }
}

/*
 * Bundles weather channel discovery, the weather service, an observable wrapper of the current
 * weather state and two feature flags, and resolves a device location to a weather channel. create
 * builds the module lazily inside an Observable. radarProvider is lateinit and is set only when a
 * RadarProviderApplier's applyLoadingResult runs, so reading it earlier throws. searchByGeo tries
 * reverse geocoding first and looks up by name or by raw coordinates depending on the result.
 */
package com.obdaro.android.mln.app.injection

import android.content.Context
import android.location.Geocoder
import android.location.Location
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.application.loading.LoadingResult
import com.obdaro.android.mln.weather.data.CurrentWeatherState
import com.obdaro.android.mln.weather.data.ObservableWeatherState
import com.obdaro.android.mln.weather.radar.RadarProvider
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import rx.Observable
import rx.schedulers.Schedulers
import timber.log.Timber

class WeatherModule protected constructor(
        val discovery: WeatherChannelDiscovery,
        val service: WeatherService,
        state : CurrentWeatherState,
        val isWeatherAlertsEnabled : Boolean,
        @get:JvmName("isWeatherContentPresent")
        val isWeatherContentPresent: Boolean) {

    lateinit var radarProvider : RadarProvider
        private set
    val state = ObservableWeatherState.wrap(state)

    fun searchByGeo(location: Location,
                    context: Context): Observable<WeatherContentChannel> {
        // The Geocoder is built on the calling thread, but its blocking lookup runs only inside
        // defer, on the io scheduler.
        val geocoder = Geocoder(context)

        // Nothing runs until subscription, and each new subscription repeats the geocoding and the
        // lookup.
        return Observable.defer {
            // Any Geocoder failure, like an empty result or an address without a locality, falls
            // back to a lookup by raw coordinates.
            val address = try {
                // maxResults is 1, so at most one address is checked.
                geocoder.getFromLocation(location.latitude, location.longitude, 1)
                    .firstOrNull()?.takeIf { it.locality != null }
            } catch (e: Exception) {
                Timber.w("Failed to get location from Geocoder.")
                null
            }
            // The postal-code lookup is cached so the filtered pass and the take(1) fallback share
            // one request; if no channel name contains the locality, the first postal-code result
            // is emitted instead.
            if (address == null) {
                discovery.lookupChannelByGeo(location.latitude, location.longitude)
            } else {
                // Prefer a postal-code match whose name contains the locality, else the first result
                discovery.lookupChannelByName(address.postalCode)
                        .cache().let { byPostalCode ->
                            byPostalCode
                                    .filter { channel -> channel.name?.toLowerCase()?.let { it.contains(address.locality.toLowerCase()) } ?: false }
                                    .switchIfEmpty(byPostalCode.take(1))
                        }
            }
        }.subscribeOn(Schedulers.io())
    }

    class RadarProviderApplier(private val module: WeatherModule, private val provider: RadarProvider):LoadingResult.Applier{
        override fun applyLoadingResult(activity: AppLoadingActivity) {
            module.radarProvider = provider
        }
    }

    companion object {
        /**
         * JvmStatic lets Java callers use WeatherModule.create without going through Companion.
         */
        @JvmStatic
        fun create(
                discovery: WeatherChannelDiscovery,
                service: WeatherService,
                state : CurrentWeatherState,
                weatherPushEnabled: Boolean,
                isWeatherContentPresent: Boolean
        ) = Observable.defer<WeatherModule> { Observable.just(WeatherModule(
                discovery, service, state, weatherPushEnabled, isWeatherContentPresent)) }
    }
}

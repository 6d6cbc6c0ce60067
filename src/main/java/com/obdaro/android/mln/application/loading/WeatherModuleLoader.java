/*
 * Builds the weather module during app loading and delivers it as a LoadingResult. create wraps a
 * loader instance in Observable.defer on the io scheduler, so call runs once per subscription.
 * call reads the weather service config, the "wx" channel config and the default channels from
 * settings, and fails through Preconditions when any is missing. It then pairs the default channel
 * with an optional channel looked up from the given location. The pair becomes an
 * ApplicationWeatherState, then a WeatherModule, and finally an applier that hands the module to
 * AppLoadingActivity.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.weather.data.ApplicationWeatherState;
import com.obdaro.mlndata.channels.data.ChannelConfigData;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.util.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.service.data.v1.WeatherServiceConfig;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.Map;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class WeatherModuleLoader implements Func0<Observable<LoadingResult>> {

	public static final String TAG = WeatherModuleLoader.class.getSimpleName();

	/**
	 * Only a weak reference to the context is kept; if it has been cleared when call runs, the
	 * checkNotNull in call throws instead of building the module.
	 */
	private final WeakReference<Context> wAppContext;
	private final SharedPreferences prefs;
	private final SettingRetriever settings;
	private final Location weatherLocation;

	private WeatherModuleLoader(Context context, SharedPreferences prefs, SettingRetriever settings, Location location) {
		wAppContext = new WeakReference<>(context);
		this.prefs = prefs;
		this.settings = settings;
		weatherLocation = location;
	}

	/**
	 * @param context The application context to use to create the weather module
	 */
	public static Observable<LoadingResult> create(Context context, SharedPreferences prefs, SettingRetriever retriever,
	                                               Location weatherLocation) {
		// Deferring moves the settings reads and network setup from create to subscription time,
		// and subscribeOn runs them on the io scheduler rather than the caller's thread; the
		// application context is stored rather than the caller's context.
		return Observable.defer(new WeatherModuleLoader(context.getApplicationContext(), prefs, retriever, weatherLocation))
				.subscribeOn(Schedulers.io());
	}

	@Override
	public Observable<LoadingResult> call() {
		// Kept so the LoadingResult built at the end reports when this load began.
		final long startMs = AppLoadingActivity.getElapsedMs();
		Timber.d("Starting weather module update at %s", startMs);

		// Defer catches an exception thrown here, so a cleared context reaches the subscriber as
		// onError.
		final Context appContext = Preconditions.checkNotNull(wAppContext.get(),
		                                                      "Unable to create wx with a null app context");
		final OkNetwork networkService = MobileLocalNews.getNetworkService();

		// The config is parsed from the JSON string stored under this key; checkState throws
		// IllegalStateException when the key is absent.
		final Optional<WeatherServiceConfig> serviceConfigOptional =
				settings.getSettingForKey("WEATHER_CONFIG_OBJECT",
				                          OkUtil.mapJsonFromString(WeatherServiceConfig.class));
		Preconditions.checkState(serviceConfigOptional.isPresent(),
		                         "Cannot proceed to start app with invalid weather configuration object");

		// Null when CHANNEL_CONFIG is missing or its map has no "wx" entry, and the following
		// check then throws.
		final ChannelConfigData channelConfigData = getChannelConfigData();
		Preconditions.checkState(channelConfigData != null,
		                         "Cannot proceed to start app with invalid channel configuration object");

		final WeatherChannelDiscovery weatherDiscovery =
				new WeatherChannelDiscovery(networkService,
				                            channelConfigData.getDiscoverHost(),
				                            channelConfigData.getIdLookupHost());

		final Observable<WeatherContentChannel> defaultChannel = getDefaultWeatherContentChannel(weatherDiscovery);

		Preconditions.checkState(serviceConfigOptional.isPresent(),
		                         "Cannot proceed to start app with invalid advanced wx configuration object");

		final boolean hasWeatherContent;
		final ContentRetriever cr = MobileLocalNews.getContentRetriever();
		final Optional<Boolean> hideWxWidgetOpt =
				settings.getSettingForKey("HIDE_WEATHER_WIDGET",
				                          RxDataUtils.STRING_AS_BOOLEAN);
		// The weather widget counts as wanted when push is enabled or HIDE_WEATHER_WIDGET is
		// present and false. Otherwise, whether the setting is absent or true, every subcategory
		// of every category is scanned for a RADAR or WEATHER type. For example, with push off,
		// the setting "true" and no such subcategory, the value is false.
		if (channelConfigData.isPushEnabled() || (hideWxWidgetOpt.isPresent() && !hideWxWidgetOpt.get())) {
			hasWeatherContent = true;
		} else {
			hasWeatherContent = Iterables.any(FluentIterable.from(cr.getCategories())
					                                  .transformAndConcat(Categories.TO_SUBCATS),
					                          RxDataUtils
							                          .filterAsPredicate(
									                          Subcategories.getTypeFilter(SubcategoryType.RADAR,
									                                                      SubcategoryType.WEATHER)));
		}

		final WeatherService weatherService =
				new WeatherService(networkService,
				                   serviceConfigOptional.get(),
				                   MobileLocalNews.getAppId());

		// combineLatest emits only after both sources have emitted; the location source emits a
		// single item, so each default channel emitted after it yields one
		// ApplicationWeatherState.
		return Observable.combineLatest(defaultChannel,
		                                getAppLocationWeatherChannel(weatherDiscovery),
		                                new Func2<WeatherContentChannel,
				                                Optional<WeatherContentChannel>,
				                                ApplicationWeatherState>() {
			                                @Override
			                                public ApplicationWeatherState call(WeatherContentChannel defaultWx,
			                                                                    Optional<WeatherContentChannel>
					                                                                    resolvedWeatherChannel) {
				                                // A null default channel throws here, which ends the
				                                // stream with an error instead of building a state.
				                                Preconditions
						                                .checkNotNull(defaultWx, "Cannot have a null default channel");
				                                return new ApplicationWeatherState(prefs, resolvedWeatherChannel,
				                                                                   defaultWx);
			                                }
		                                })
		                  .flatMap(new Func1<ApplicationWeatherState, Observable<WeatherModule>>() {
			                  @Override
			                  public Observable<WeatherModule> call(ApplicationWeatherState appWeatherState) {
				                  // The push flag and the content flag are captured from call's
				                  // locals, so every module built for this subscription sees the
				                  // same values.
				                  return WeatherModule.create(weatherDiscovery, weatherService, appWeatherState,
				                                              channelConfigData.isPushEnabled(),
				                                              hasWeatherContent);
			                  }
		                  })
		                  .map(new Func1<WeatherModule, LoadingResult>() {
			                  @Override
			                  public LoadingResult call(final WeatherModule weatherModule) {
				                  // The applier runs later with the loading activity, so the
				                  // module is only applied when the activity collects this result;
				                  // TAG and startMs identify and time the load.
				                  return new LoadingResult(TAG, startMs, new LoadingResult.Applier() {
					                  @Override
					                  public void applyLoadingResult(AppLoadingActivity collector) {
						                  collector.applyWeatherModule(weatherModule);
					                  }
				                  });
			                  }
		                  });
	}

	private Observable<WeatherContentChannel>
	getDefaultWeatherContentChannel(final WeatherChannelDiscovery discovery) {
		// The default channels JSON is required; without it the whole load fails with
		// IllegalStateException.
		final Optional<String> defaultWxConfig = settings.getSettingForKey("DEFAULT_CHANNELS");
		Preconditions.checkState(defaultWxConfig.isPresent(), "Settings file is missing default channel object");
		return discovery.extractChannelsFromDefaultsJson(defaultWxConfig.get());
	}

	private ChannelConfigData getChannelConfigData() {
		final Optional<String> channelConfigOpt = settings.getSettingForKey("CHANNEL_CONFIG");
		if (channelConfigOpt.isPresent()) {
			// The setting holds a JSON map of channel configs keyed by name, and only the "wx"
			// entry is used here.
			final Map<String, ChannelConfigData> channelConfig = OkUtil.gson().fromJson(channelConfigOpt.get(),
			                                                                             ChannelConfigData.MAP_TYPE);
			return channelConfig.get("wx");
		} else {
			return null;
		}
	}

	private Observable<Optional<WeatherContentChannel>>
	getAppLocationWeatherChannel(final WeatherChannelDiscovery discovery) {
		// A location whose provider is the settings provider is not a detected one, so no geo
		// lookup is made and an absent channel is emitted at once.
		if (AppLoadingActivity.MLN_SETTING_LOCATION_PROVIDER.equals(weatherLocation.getProvider())) {
			Timber.i("Skipping resolved channel because there is no detected location");
			return Observable.just(Optional.<WeatherContentChannel>absent());
		}
		Timber.i("Attempting to resolve channel for current location");
		// defaultIfEmpty turns a lookup that completes without a channel into absent, and first
		// keeps only the first channel found; an error from the lookup still ends the stream with
		// onError.
		return discovery.lookupChannelByGeo(weatherLocation.getLatitude(),weatherLocation.getLongitude())
		                .map(new Func1<WeatherContentChannel, Optional<WeatherContentChannel>>() {
			                     @Override
			                     public Optional<WeatherContentChannel> call(WeatherContentChannel
					                                                                weatherContentChannel) {
				                     return Optional.of(weatherContentChannel);
			                     }
		                     }).defaultIfEmpty(Optional.<WeatherContentChannel>absent()).first();
	}
}

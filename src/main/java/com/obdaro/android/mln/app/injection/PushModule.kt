/*
 * Builds and holds the app's push state. create resolves a tester override for device support,
 * whether any category has a push subcategory, the weather channel config and an FCM token, then
 * wires a PushService and PushManager into a PushModule emitted by an Observable. Constructing a
 * PushModule migrates the legacy opt-in preference and records which topics have content. When
 * push is supported it also forces a manager update, and on Android O or later it enables push and
 * registers notification channels. Afterwards the instance answers support checks, lists topic and
 * weather channels, and relays incoming alerts through a shared bus.
 */
package com.obdaro.android.mln.app.injection

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.content.data.PushMessage
import com.obdaro.android.mln.kotlin.getSetting
import com.obdaro.android.mln.kotlin.immutableCopy
import com.obdaro.android.mln.push.ChannelRepos
import com.obdaro.android.mln.push.PushUtils
import com.obdaro.android.tools.rx.RxBus
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.data.ChannelConfigData
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup
import com.obdaro.mlndata.channels.managers.ChannelManagerBuilder
import com.obdaro.mlndata.channels.managers.PushManagerBuilder
import com.obdaro.mlndata.channels.managers.TopicManagerBuilder
import com.obdaro.mlndata.channels.topics.TopicChannels
import com.obdaro.mlndata.channels.topics.TopicOrderingService
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.util.Categories
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.content.util.Subcategories
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.mlndata.push.PushService
import com.obdaro.mlndata.push.data.v2.AppVpd
import com.google.common.base.Optional
import com.google.common.collect.FluentIterable

import java.util.ArrayList
import java.util.HashSet

import rx.Observable
import rx.Subscription

import timber.log.Timber

/**
 * An absent fcmPushToken means the token could not be fetched. An absent doesDeviceSupportPush
 * means no tester override, so device support is derived from the token. create sets
 * isAppPushEnabled from whether any content category has a push subcategory.
 */
class PushModule(
	context: Context,
	val pushManager: PushManager,
	val fcmPushToken: Optional<String>,
	private val isAppPushEnabled: Boolean,
	hasWxPush: Boolean,
	private val doesDeviceSupportPush: Optional<Boolean>
) {

	/**
	 * Messages passed to onNewAlert are sent on this bus, which is named by the companion's
	 * NOTIFICATION_PUSH_BUS.
	 */
	val notificationBus: RxBus<PushMessage> = RxBus.publishBus(NOTIFICATION_PUSH_BUS)
	/**
	 * Evaluated once at construction. Both inputs are read-only constructor values, so it always
	 * equals calling the two support checks later.
	 */
	val canPush: Boolean = doesAppSupportPush() && doesDeviceSupportPush()
	private var streamSubscription: Subscription? = null

	/**
	 * Each read returns the bus's observable, through which subscribers receive messages sent by
	 * onNewAlert.
	 */
	val notificationObservable: Observable<PushMessage>
		get() = notificationBus.asObservable()

	init {

		// Migration of shared preferences
		val sharedPref = MobileLocalNews.getSharedPreferences(context)
		// One-time migration: the legacy opt-in key is read, translated into the push-enabled flag
		// and onboarding state, then removed so this block runs only once. It is read first, as the
		// notification channels below still need it after the removal.
		val userOptInStatus = Persistence.getUserOptInStatus(sharedPref)
		// The key is checked for presence, not value, so users who never had the legacy setting
		// skip the migration. Only status 1 maps to push enabled. Status 3 clears the onboarded
		// flag, and every other stored status marks the user as onboarded.
		if (sharedPref.contains(Persistence.USER_PUSH_OPTED_IN)) {
			pushManager.setPushEnabled(userOptInStatus == 1)
			if (userOptInStatus == 3) {
				Persistence.clearHasOnboardedPush(sharedPref)
			} else {
				Persistence.setUserHasOnboarded(sharedPref, true)
			}
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so the contains check above fails on later constructions.
			sharedPref.edit().remove(Persistence.USER_PUSH_OPTED_IN).apply()
		}

		// Determine if user content changed.
		run {
			val sharedPrefs = MobileLocalNews.getSharedPreferences(context)
			val topicList = getContentTopics()
			val oldList = Persistence.getOldTopicList(sharedPrefs)
			// Only newly added topics trigger the scroller. Old {a,b} and new {a,c} give true
			// because c is missing from the old list. Old {a,b,c} and new {a} give false, as does
			// an empty new set.
			if (!oldList.containsAll(topicList)) {
				Persistence.setShouldShowHomeScreenScroller(sharedPrefs, true)
			} else {
				Persistence.setShouldShowHomeScreenScroller(sharedPrefs, false)
			}
			// The current set becomes the baseline for the next construction's comparison.
			Persistence.setTopicList(sharedPrefs, topicList)
		}

		// On O and later push is enabled here unconditionally, overriding a disabled value written
		// by the migration above. The channel importance then decides how notifications appear.
		if (doesAppSupportPush() && doesDeviceSupportPush()) {
			// Force the PushManager to update.
			pushManager.forceUpdate()
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				pushManager.setPushEnabled(true)
				addNotificationChannels(context, hasWxPush, userOptInStatus == 2)
			}
		}
	}

	fun onNewAlert(message: PushMessage) {
		notificationBus.send(message)
	}

	/**
	 * Optional.or returns the tester override when present; otherwise support means an FCM token
	 * was obtained. For example, no override with a token gives true, while an override of false
	 * gives false even with a token.
	 */
	fun doesDeviceSupportPush(): Boolean {
		return doesDeviceSupportPush.or(fcmPushToken.isPresent)
	}

	fun doesAppSupportPush(): Boolean {
		return isAppPushEnabled
	}

	/**
	 * Collects the ids of every tracked topic subscription, subscribed or not, whose channel has a
	 * content URI. The set drops duplicate ids.
	 */
	@SuppressLint("CheckResult")
	fun getContentTopics(): Set<String> {
		val topicList = HashSet<String>()
		val topicChannelRepo = pushManager.topicManager
		val topicsWithContent = topicChannelRepo.allSubscriptions
		for (sub in topicsWithContent) {
			if (sub.channel.contentUri() != null) {
				topicList.add(sub.channel.id)
			}
		}
		return topicList
	}

	/**
	 * Returns null, not an empty list, when push is unsupported. Passing -1 means no limit.
	 */
	fun getTopicList(filterOutSubscribed: Boolean): List<PushTopicData>? {
		return getTopicList(filterOutSubscribed, -1)
	}

	/**
	 * Keeps subscriptions in manager order. It skips subscribed ones when asked, and any channel
	 * not among the content's topic channels. A limit above -1 stops after that many entries: with
	 * limit 3 and five eligible topics, the loop breaks once the third is added. The result is an
	 * immutable copy.
	 */
	@SuppressLint("CheckResult")
	private fun getTopicList(filterOutSubscribed: Boolean, limit: Int): List<PushTopicData>? {
		if (!doesDeviceSupportPush() || !doesAppSupportPush()) return null
		val list = ArrayList<PushTopicData>()
		val topicChannels = TopicChannels.fromContent(MobileLocalNews.getContentRetriever())
		val topicChannelRepo = pushManager.topicManager
		val topicSubscriptions = topicChannelRepo.allSubscriptions
		for (sub in topicSubscriptions) {
			if (filterOutSubscribed && sub.isSubscribed) {
				continue
			}
			if (!topicChannels.contains(sub.channel)) {
				continue
			}
			list.add(PushTopicData.newInstance(sub.channel))
			if (limit > -1 && list.size >= limit) break
		}

		return immutableCopy<PushTopicData>(list)
	}

	/**
	 * Lists every weather subscription, subscribed or not, with no push support check.
	 */
	@SuppressLint("CheckResult")
	fun getWeatherChannelList(): List<PushTopicData> {
		val weatherChannelManager = pushManager.weatherManager
		return weatherChannelManager
				.allSubscriptions
				.asSequence()
				.map { PushTopicData.newInstance(it.channel) }
				.toList()
	}

	/**
	 * Debug logging of each entry. A null map logs a single marker line instead.
	 */
	private fun printMap(map: Map<String, Boolean>?) {
		if (map == null) {
			Timber.d("MAP EMPTY\n")
			return
		}
		for ((key, value) in map.asSequence()) {
			Timber.d(" entry:($key,$value) \n")
		}
	}

	companion object {
		@JvmField
		val TAG: String = PushModule::class.java.simpleName
		@JvmField
		val NOTIFICATION_PUSH_BUS = "$TAG.NOTIFICATION_PUSH_BUS"

		/**
		 * True only when the app supports push and getTopicList returns a non-empty list. The null
		 * returned when push is unsupported does not equal true, so it gives false.
		 */
		@JvmStatic
		fun canCustomizeTopics(pushModule: PushModule): Boolean {
			return pushModule.doesAppSupportPush()
					&& pushModule.getTopicList(false)?.isNotEmpty() == true
		}

		@JvmStatic
		fun canCustomizeWeather(weatherModule: WeatherModule): Boolean {
			return weatherModule.isWeatherAlertsEnabled
		}

		/**
		 * Either topic or weather customization is enough, but device push support is always
		 * required.
		 */
		@JvmStatic
		fun canCustomizeAlerts(pushModule: PushModule, weatherModule: WeatherModule): Boolean {
			return (canCustomizeTopics(pushModule) || canCustomizeWeather(weatherModule))
					&& pushModule.doesDeviceSupportPush()
		}

		/**
		 * Returns false before any subscription lookup when push is unsupported, the id is null or
		 * the topic manager does not track the id. Otherwise it is true only if the tracked
		 * subscription exists and has a channel.
		 */
		@JvmStatic
		fun channelIsSubscribable(pushModule: PushModule, channelId: String?): Boolean {
			val topicChannelRepo = pushModule.pushManager.topicManager
			return when {
				!pushModule.doesAppSupportPush()
						|| !pushModule.doesDeviceSupportPush()
						|| channelId == null
						|| !topicChannelRepo.isTrackingChannel(channelId) -> false
				else -> {
					val sub = topicChannelRepo.getSubscription(channelId)
					sub?.channel != null
				}
			}
		}

		/**
		 * The tester preference, push subcategory check, channel config and weather discovery are
		 * evaluated when create is called. A missing channel config therefore throws
		 * IllegalStateException from createWeatherDiscovery immediately rather than through the
		 * Observable. Only the token fetch and manager build run on subscription.
		 */
		@JvmStatic
		fun create(context: Context,
				   realAppId: String,
				   network: OkNetwork,
				   settings: SettingRetriever,
				   warden: ContentWarden): Observable<PushModule> =

				MobileLocalNews.getSharedPreferences(context)
						.run {
							val key = context.getString(R.string.PREFS_TESTER_DEVICE_PUSH_SUPPORT)
							getString(key, null)
						}
						.let {
							// An empty or missing value, the device option or any unknown value
							// leaves the override absent, so support falls back to the token. Only
							// the enabled and disabled options force a result.
							when {
								it.isNullOrEmpty() -> Optional.absent<Boolean>()
								// Should use app default rules.
								context.getString(R.string.tester_push_support_device) == it -> Optional.absent<Boolean>()
								context.getString(R.string.tester_push_support_enabled) == it -> Optional.of(true)
								context.getString(R.string.tester_push_support_disabled) == it -> Optional.of(false)
								else -> Optional.absent<Boolean>()
							}
						}
						.let { pushSupport ->

							val hasPushSubcategory = FluentIterable.from(warden.categories)
									.transformAndConcat(Categories.TO_SUBCATS)
									.anyMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.PUSH)))

							// Both realAppId and this content app id are passed on;
							// createPushService compares them and uses the no-op service when they
							// differ.
							val appId = MobileLocalNews.getAppId()
							val chConfig = OkUtil.gson()
									.fromJson<Map<String, ChannelConfigData?>>(settings.getSetting("CHANNEL_CONFIG"), ChannelConfigData.MAP_TYPE)
							val pushChannel = chConfig["wx"]
							// A missing wx entry and a null push flag both leave hasWxChannel
							// false.
							val hasWxChannel = pushChannel != null && true == pushChannel.isPushEnabled
							val weatherDiscovery = createWeatherDiscovery(network, warden)

							// A failed token fetch is logged and turned into an absent Optional,
							// so the chain still builds a module with the no-op service instead of
							// erroring. publish shares one subscription to the token source
							// between the manager branch and zipWith. As a result, the instance id
							// is requested once and each manager is paired with the token it was
							// built from.
							PushUtils.getInstanceId(context)
									.map { Optional.of(it) }
									.doOnError { Timber.e(it) }
									.onErrorReturn { Optional.absent<String>() }
									.toObservable()
									.publish { tokenObservable ->
										tokenObservable
												.map { tokenOpt -> createPushService(context, realAppId, appId, network, tokenOpt, settings) }
												.flatMap { ps -> createPushManagerObservable(context, appId, ps, network, settings, warden, weatherDiscovery) }
												.zipWith(tokenObservable) { manager, tokenOpt -> PushModule(context, manager, tokenOpt, hasPushSubcategory, hasWxChannel, pushSupport) }
									}

						}


		@JvmStatic
		internal fun createPushService(context: Context,
									   appId: String,
									   contentAppId: String,
									   network: OkNetwork,
									   tokenOpt: Optional<String>,
									   settings: SettingRetriever): PushService =

				when {
					// In create, appId is the real app id and contentAppId comes from
					// MobileLocalNews; a mismatch selects NO_OP even when a token exists.
					!tokenOpt.isPresent || appId != contentAppId -> {
						Timber.d("Using No-Op push service, token:" + tokenOpt.isPresent + " isAppReal:" + (appId == contentAppId))
						PushService.NO_OP
					}

					else -> {
						val token = tokenOpt.get()
						val uuid = MobileLocalNews.getUUID(context)

						Timber.d("Building PushService with: appId:$appId, uuid:$uuid")

						// A missing PUSH_DOMAIN throws. Inside create's map step this becomes an
						// error on the returned Observable, since the only error handler sits
						// before it.
						val domain = settings.getSettingForKey("PUSH_DOMAIN").orNull() ?:
								throw IllegalStateException("Unable to find push domain")

						// Carries a fixed version string plus the device name, SDK level and OS
						// release.
						val vpd = AppVpd(
								"v4.35.5.2",
								Build.DEVICE,
								Build.VERSION.SDK_INT.toString(),
								Build.VERSION.RELEASE)

						PushService.Impl(network, domain, appId, token, uuid, vpd)
					}
				}

		/**
		 * Throws IllegalStateException if CHANNEL_CONFIG or its wx entry is missing. The wx entry
		 * supplies the discovery and id lookup hosts.
		 */
		@JvmStatic
		private fun createWeatherDiscovery(network: OkNetwork, settings: SettingRetriever): WeatherChannelDiscovery {
			val chConfig = settings.getSettingForKey("CHANNEL_CONFIG").orNull() ?:
					throw IllegalStateException("Unable to find channel config for app")

			val cfg = OkUtil.gson()
					.fromJson<Map<String, ChannelConfigData?>>(chConfig, ChannelConfigData.MAP_TYPE)["wx"]
					?: throw IllegalStateException("Unable to find WX Channel config")

			return WeatherChannelDiscovery(network, cfg.discoverHost, cfg.idLookupHost)
		}

		/**
		 * All repositories are scoped by contentAppId. The topic config combines stored topics,
		 * user topics, the content's topic channels and an ordering service built from network and
		 * settings. The weather config pairs the weather repo with the id lookup, which create
		 * supplies as the weather discovery.
		 */
		@JvmStatic
		internal fun createPushManagerObservable(context: Context,
												 contentAppId: String,
												 pushService: PushService,
												 network: OkNetwork,
												 settings: SettingRetriever,
												 content: ContentRetriever,
												 weatherIdLookup: ChannelIdLookup<WeatherContentChannel>): Observable<PushManager> {

			val chRepos = ChannelRepos(contentAppId)
			val stateRepo = chRepos.stateRepo(context)
			val topics = chRepos.topicRepo(context)
			val userTopics = chRepos.userTopicRepo(context)
			val contentTopics = TopicChannels.fromContent(content)
			val weatherChannels = chRepos.weatherRepo(context)
			return PushManagerBuilder
					.create(stateRepo, pushService,
							TopicManagerBuilder.Config(topics, userTopics, contentTopics, TopicOrderingService.Impl.from(network, settings)),
							ChannelManagerBuilder.Config(weatherChannels, weatherIdLookup))
					.toObservable()
		}

		/**
		 * Callers other than the constructor can rely on the default isSilent, which rereads the
		 * stored opt-in status. Below Android O it returns before touching NotificationManager, as
		 * channels exist only from API 26.
		 */
		@JvmStatic
		fun addNotificationChannels(context: Context, hasWxPush: Boolean,
									isSilent: Boolean = Persistence.getUserOptInStatus(MobileLocalNews.getSharedPreferences(context)) == 2) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				return
			}

			Timber.v("starting to add channels and force enabling push")

			// Create the channels.
			// Register all of the channels.
			val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			// Android vibration patterns alternate off and on durations in milliseconds: no delay,
			// 500 on, 200 off, 500 on.
			val vibrationPattern = longArrayOf(0,500,200,500)
			val alertPushSound: Uri
			// The custom sound is addressed as an android.resource URI built from the package name
			// and the raw resource id.
			if (BuildConfig.HAS_CUSTOM_PUSH_SOUND) {
				val customSoundUri = context.packageName + "/" + R.raw.custom_push
				alertPushSound = Uri.parse("android.resource://$customSoundUri")
			} else {
				alertPushSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
			}

			val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()

			val sharedPref = MobileLocalNews.getSharedPreferences(context)
			// The sound setting defaults to on when never written, which leaves
			// IMPORTANCE_DEFAULT.
			var importance = NotificationManager.IMPORTANCE_DEFAULT;
			// Opt-in status 2 means silent: channels are created with IMPORTANCE_NONE so their
			// notifications are blocked. With the sound setting off they make no sound.
			if (isSilent) {
				importance = NotificationManager.IMPORTANCE_NONE
			} else if (!sharedPref.getBoolean(PushUtils.SETTING_SOUND, true)) {
				importance = NotificationManager.IMPORTANCE_LOW
			}

			// Alert Channel
			val alertChannel = NotificationChannel(
					context.getString(R.string.alert_notification_channel_id),
					context.getString(R.string.alert_notification_channel_name),
					importance)
			alertChannel.setSound(alertPushSound, audioAttributes)
			alertChannel.vibrationPattern = vibrationPattern
			notificationManager.createNotificationChannel(alertChannel)

			// The weather channel is created only when create found a push-enabled wx config. It
			// shares the alert channel's sound, attributes, vibration and importance, differing
			// only in id and name.
			if (hasWxPush) {
				// Wx channel.
				val wxChannel = NotificationChannel(
						context.getString(R.string.wx_notification_channel_id),
						context.getString(R.string.wx_notification_channel_name),
						importance)
				wxChannel.setSound(alertPushSound, audioAttributes)
				wxChannel.vibrationPattern = vibrationPattern
				notificationManager.createNotificationChannel(wxChannel)
				Timber.v("added wxChannel as well.")
			}

			Timber.v("finished adding channels.")
		}
	}
}

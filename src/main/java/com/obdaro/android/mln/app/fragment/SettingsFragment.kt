/*
 * Builds and drives the app's settings screen from an XML preference tree, covering push alerts,
 * autoplay, weather units, help and legal links, and a hidden debug menu. onCreatePreferences
 * inflates the tree and binds every needed preference to a field, failing fast if one is missing.
 * A SettingsPresenter taken from the host activity pushes state into the screen through the
 * SettingsView methods while attached between onResume and onPause. User edits come back through
 * onPreferenceChange and are passed to the presenter. Clicks are routed by key to launcher
 * helpers, and the feedback path gathers process and log output off the main thread before opening
 * an email chooser.
 */
package com.obdaro.android.mln.app.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.PushCustomizationActivity
import com.obdaro.android.mln.app.presenter.SettingsPresenter
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.debug.DebugActivity
import com.obdaro.android.mln.debug.DebugUtils
import com.obdaro.android.mln.push.PushUtils
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.settings.OssInfoActivity
import com.obdaro.android.mln.settings.ccpa.CcpaActivity
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.google.android.material.snackbar.Snackbar
import com.google.common.base.Preconditions
import com.google.common.base.Throwables
import com.newscycle.android.mln.views.utils.SnackbarManager
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import okio.Okio
import rx.Observable
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class SettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, View.OnClickListener, SettingsPresenter.SettingsView {

    /**
     * CLICKS_TO_ENABLE_DEBUG is the number of taps on the version row that turns on debug mode.
     * DEFAULT_PRIVACY_TITLE is the privacy row's title when the remote setting is absent.
     */
    companion object {
        @JvmField
        val TAG = SettingsFragment::class.java.simpleName
        const val CLICKS_TO_ENABLE_DEBUG = 10
        const val DEFAULT_PRIVACY_TITLE = "Privacy Policy"
        /**
         * Creates the fragment with an empty arguments bundle, so the fragment takes no launch
         * parameters.
         */
        @JvmStatic
        fun newInstance(): SettingsFragment {
            val frag = SettingsFragment()
            val args = Bundle()
            frag.arguments = args
            return frag
        }
    }

    /**
     * Set in onActivityCreated from the host activity, so it must not be used before that
     * callback.
     */
    private lateinit var presenter: SettingsPresenter

    private lateinit var pushCategory: PreferenceCategory
    private lateinit var pushSwitch: SwitchPreference
    private lateinit var pushSettings: Preference
    private lateinit var customizeAlerts: Preference
    private lateinit var pushSound: SwitchPreference
    private lateinit var pushVibration: SwitchPreference

    private lateinit var appSettingsCategory: PreferenceCategory
    private lateinit var autoPlay: ListPreference
    private lateinit var tempUnits: ListPreference

    private lateinit var infoCategory: PreferenceCategory
    private lateinit var helpPreference: Preference
    private lateinit var debugPreference: Preference
    private lateinit var feedbackPreference: Preference
    private lateinit var openSource: Preference
    private lateinit var appVersion: Preference
    private lateinit var termsOfService: Preference
    private lateinit var privacyPolicy: Preference
    private lateinit var privacyControls: Preference
    private lateinit var devTeam: Preference
    /**
     * Mirrors the last CcpaConfiguration.isLive value, read when the privacy policy row is tapped
     * to choose between the CCPA screen and a plain browser link.
     */
    private var hasCcpa = false
    /**
     * Counts taps on the version row. It is forced to CLICKS_TO_ENABLE_DEBUG when debug mode is on
     * and reset to 0 when it is off.
     */
    private var debugClickCount = 0

    /**
     * Stored values of the list preferences, loaded from string resources so that the comparisons
     * in onPreferenceChange and updateSelectedUnits match the XML entries.
     */
    private lateinit var enabledValue: String
    private lateinit var wifiValue: String
    private lateinit var disabledValue: String
    private lateinit var celsiusValue: String
    private lateinit var fahrenheitValue: String
    private lateinit var snackbarManager: SnackbarManager

    /**
     * Runs before the view exists and before the presenter is set, so it only inflates and wires
     * the preference tree. Each lookup casts to the expected preference type and throws
     * IllegalStateException naming the resource entry when the key is missing or the type differs.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The file name and mode must be set before inflation so that the inflated preferences
        // read and persist their values in the app's shared preferences file.
        preferenceManager.apply {
            sharedPreferencesName = MobileLocalNews.SHARED_PREFS_NAME
            sharedPreferencesMode = Context.MODE_PRIVATE
        }
        setPreferencesFromResource(R.xml.preferences, rootKey)

        enabledValue = resources.getString(R.string.enabled_value)
        wifiValue = resources.getString(R.string.wifi_only_value)
        disabledValue = resources.getString(R.string.disabled_value)
        celsiusValue = resources.getString(R.string.celsius_value)
        fahrenheitValue = resources.getString(R.string.fahrenheit_value)

        // Categories are kept only so whole groups can be hidden later, which is why they get no
        // listeners.
        pushCategory = findPreference<Preference>(getString(R.string.PREFS_PUSH_CATEGORY)) as? PreferenceCategory
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_PUSH_CATEGORY)}")
        // Switch and list preferences take change listeners because their values are persisted,
        // while plain rows take click listeners because they only launch something.
        pushSwitch = (findPreference<Preference>(getString(R.string.ns_news_alerts)) as? SwitchPreference
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.ns_news_alerts)}")).also {
            it.onPreferenceChangeListener = this
        }
        pushSettings = (findPreference<Preference>(getString(R.string.ns_system_settings))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.ns_system_settings)}")).also {
            it.onPreferenceClickListener = this
        }
        customizeAlerts = (findPreference<Preference>(getString(R.string.ns_customize_alerts))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.ns_customize_alerts)}")).also {
            it.onPreferenceClickListener = this
        }
        pushSound = findPreference<Preference>(getString(R.string.PREFS_SETTINGS_NOTIFICATION_SOUND)) as? SwitchPreference
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_SETTINGS_NOTIFICATION_SOUND)}")
        pushVibration = findPreference<Preference>(getString(R.string.PREFS_SETTINGS_NOTIFICATION_VIBRATE)) as? SwitchPreference
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_SETTINGS_NOTIFICATION_VIBRATE)}")

        appSettingsCategory = findPreference<Preference>(getString(R.string.PREFS_APP_SETTINGS_CATEGORY)) as? PreferenceCategory
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_APP_SETTINGS_CATEGORY)}")
        autoPlay = (findPreference<Preference>(getString(R.string.cnt_autoplay)) as? ListPreference
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.cnt_autoplay)}")).also {
            it.onPreferenceChangeListener = this
        }
        tempUnits = (findPreference<Preference>(getString(R.string.PREFS_SETTING_WEATHER_UNITS)) as? ListPreference
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_SETTING_WEATHER_UNITS)}")).also {
            it.onPreferenceChangeListener = this
        }

        infoCategory = (findPreference<Preference>(getString(R.string.PREFS_ABOUT_CATEGORY)) as? PreferenceCategory
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_ABOUT_CATEGORY)}"))
        helpPreference = (findPreference<Preference>(getString(R.string.PREFS_HELP))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_HELP)}")).also {
            it.onPreferenceClickListener = this
        }
        // The debug and feedback rows start hidden and only become visible through
        // setDebugMode(true).
        debugPreference = (findPreference<Preference>(getString(R.string.PREFS_DEBUG_MENU_KEY))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_DEBUG_MENU_KEY)}")).also {
            it.onPreferenceClickListener = this
            it.isVisible = false
        }
        feedbackPreference = (findPreference<Preference>(getString(R.string.PREFS_FEEDBACK_KEY))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_FEEDBACK_KEY)}")).also {
            it.onPreferenceClickListener = this
            it.isVisible = false
        }
        appVersion = (findPreference<Preference>(getString(R.string.PREFS_APP_VERSION))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_APP_VERSION)}")).also {
            it.summary = "v4.35.5.2"
            it.onPreferenceClickListener = this
        }
        termsOfService = (findPreference<Preference>(getString(R.string.PREFS_TERMS_OF_SERVICE))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_TERMS_OF_SERVICE)}")).also {
            it.onPreferenceClickListener = this
        }
        privacyControls = (findPreference<Preference>(getString(R.string.PREFS_PRIVACY_CONTROLS))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_PRIVACY_CONTROLS)}")).also {
            it.onPreferenceClickListener = this
        }
        privacyPolicy = (findPreference<Preference>(getString(R.string.PREFS_PRIVACY_POLICY))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_PRIVACY_POLICY)}")).also {
            // Title and summary come from remote settings, falling back to fixed text when a key
            // has no value.
            val retriever = MobileLocalNews.getSettingRetriever()
            it.title = retriever.getSettingForKey<String>("PP_TITLE").or(DEFAULT_PRIVACY_TITLE)
            it.summary = retriever.getSettingForKey<String>("PP_DETAIL").or("View Privacy Policy")
            it.onPreferenceClickListener = this
        }
        openSource = (findPreference<Preference>(getString(R.string.PREFS_OPEN_SOURCE_SOFTWARE))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_OPEN_SOURCE_SOFTWARE)}")).also {
            it.onPreferenceClickListener = this
        }
        devTeam = (findPreference<Preference>(getString(R.string.PREFS_DEVELOPMENT_TEAM))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_DEVELOPMENT_TEAM)}")).also {
            it.onPreferenceClickListener = this
        }
    }

    /**
     * The host activity must implement Callbacks, otherwise checkState throws
     * IllegalStateException. The snackbar is built here because requireView() only works once the
     * view exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        snackbarManager = SnackbarManager(Snackbar.make(requireView(), "", Snackbar.LENGTH_SHORT).apply { setBackgroundTint(MobileLocalNews.getAppThemeTinter().getDarkColor()) })

        Preconditions.checkState(activity is Callbacks, "Activity must implement Callbacks")
        presenter = (activity as Callbacks).settingsPresenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Applies the stream background colour to the list view returned by the preference
        // library.
        view?.setBackgroundColor(ContextCompat.getColor(view.context, R.color.stream_background_color))
        return view
    }

    /**
     * The current session debug flag is handed to the presenter before attachView, so the
     * presenter knows it when it first pushes state into this view.
     */
    override fun onResume() {
        super.onResume()
        activity?.apply {
            val isInDebugMode = MLNSession.getExistingInstance(this).inDebugMode()
            presenter.setDebugMode(isInDebugMode)
        }
        presenter.attachView(this)
    }

    /**
     * Detaching on pause means presenter callbacks that would touch these preferences only arrive
     * while the fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        presenter.detachView()
    }

    /**
     * Only hides the row. Passing false leaves its visibility unchanged.
     */
    override fun hideDoAppBranding(shouldHide: Boolean) {
        if (shouldHide) {
            // Hide the design/dev team menu item.
            devTeam.isVisible = false
        }
    }

    override fun hidePushPreference() {
        pushCategory.isVisible = false
    }

    override fun hideSoundVibrate() {
        pushSound.isVisible = false
        pushVibration.isVisible = false
    }

    override fun hideTopics() {
        customizeAlerts.isVisible = false
    }

    override fun hidePushSwitch() {
        pushSwitch.isVisible = false
    }

    override fun hidePushSettings() {
        pushSettings.isVisible = false
    }

    override fun setPushEnabled(shouldEnable: Boolean) {
        pushSwitch.isChecked = shouldEnable
    }

    /**
     * Sound and vibration stay visible but are greyed out when disabled.
     */
    override fun setPushOptionsEnabled(shouldEnable: Boolean) {
        pushSound.isEnabled = shouldEnable
        pushVibration.isEnabled = shouldEnable
    }

    override fun hideWeatherPreference() {
        tempUnits.isVisible = false
    }

    /**
     * Maps the units enum to the stored list value and sets it before the summary, because
     * ListPreference.entry returns the label of the current value. For example, METRIC selects the
     * Celsius value and the summary shows its matching label.
     */
    override fun updateSelectedUnits(units: Units) {
        val value = when (units) {
            Units.IMPERIAL -> fahrenheitValue
            Units.METRIC -> celsiusValue
            else -> throw IllegalArgumentException("Unknown unit:$units")
        }

        tempUnits.apply {
            this.value = value
            summary = entry
        }
    }

    /**
     * The value must be one of the list's entry values, or entry is null and the summary is blank.
     */
    override fun updateAutoPlay(autoPlayValue: String) {
        autoPlay.apply {
            value = autoPlayValue
            summary = this.entry
        }
    }

    /**
     * Writes to the session only when the flag differs. Enabling sets the tap counter to its limit
     * so further version taps show build info, and disabling resets it to 0 so the unlock sequence
     * can start again. Nothing happens while detached from an activity.
     */
    override fun setDebugMode(shouldShow: Boolean) {
        activity?.apply {
            val session = MLNSession.getExistingInstance(this)
            if (shouldShow != session.inDebugMode()) {
                session.setDebugMode(shouldShow)
            }
            if (shouldShow) {
                debugPreference.isVisible = true
                feedbackPreference.isVisible = true
                debugClickCount = CLICKS_TO_ENABLE_DEBUG
            } else {
                debugPreference.isVisible = false
                feedbackPreference.isVisible = false
                debugClickCount = 0
            }
        }
    }

    /**
     * Privacy controls are shown only for a live configuration, with texts taken from it, and
     * hasCcpa is updated to match.
     */
    override fun configureCcpa(config: CcpaConfiguration) {
        hasCcpa = config.isLive
        if (config.isLive) {
            privacyControls.apply {
                isVisible = true
                title = config.settingsText.controlSettingText
                summary = config.settingsText.controlSummary
            }
        } else {
            privacyControls.isVisible = false
        }
    }

    /**
     * Called when a Preference has been clicked.
     *
     * @param preference The Preference that was clicked.
     * @return `true` if the click was handled.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        // The retriever is fetched once and passed to the helpers that read remote settings.
        val retriever: SettingRetriever = MobileLocalNews.getSettingRetriever()
        // Matches the clicked key against each bound field's key. A key with no match falls
        // through and is still reported as handled.
        when (preference.key) {
            customizeAlerts.key -> {
                launchAlertCustomization()
            }
            pushSettings.key -> {
                launchSystemSettings()
            }
            helpPreference.key -> {
                launchHelp(retriever)
            }
            appVersion.key -> {
                appVersionHit()
            }
            termsOfService.key -> {
                launchTermsOfService(retriever)
            }
            privacyControls.key -> {
                launchPrivacyControls()
            }
            privacyPolicy.key -> {
                launchPrivacyPolicy(retriever, hasCcpa)
            }
            openSource.key -> {
                launchOSS()
            }
            devTeam.key -> {
                launchDevTeamSite()
            }
            debugPreference.key -> {
                launchDebugMenu()
            }
            feedbackPreference.key -> {
                launchContactSupport(retriever)
            }
        }
        return true
    }

    /**
     * Always returns true, so the preference library persists every accepted value. Values it does
     * not recognise throw IllegalArgumentException before the presenter is told.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val session = MLNSession.getExistingInstance(activity)
        when (preference.key) {
            // Opting in or out of push happens directly on the session, and the presenter is then
            // informed of the new state.
            pushSwitch.key -> {
                newValue as Boolean
                if (newValue) {
                    PushUtils.optIn(session)
                } else {
                    PushUtils.optOut(session)
                }
                presenter.setPushEnabled(newValue)
            }
            tempUnits.key -> {
                newValue as String
                val units: Units = when (newValue) {
                    celsiusValue -> Units.METRIC
                    fahrenheitValue -> Units.IMPERIAL
                    else -> throw IllegalArgumentException("Unknown units value:$newValue")
                }
                presenter.setWeatherUnits(units)
            }
            autoPlay.key -> {
                newValue as String
                // Checks the new value against the three known autoplay values and passes the
                // matching one on.
                val value = when (newValue) {
                    enabledValue -> enabledValue
                    wifiValue -> wifiValue
                    disabledValue -> disabledValue
                    else -> throw IllegalArgumentException("Unknown autoPlay value:$newValue")
                }
                presenter.setAutoPlay(value)
            }
            else -> {
                Timber.e("Unknown preference:${preference.key}: -> val:$newValue")
            }
        }
        return true
    }

    override fun onClick(v: View) {
    }

    /**
     * The per-app notification settings action exists only from API 26 (O). Older devices get a
     * snackbar message instead.
     */
    private fun launchSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val settingsIntent = Intent().apply {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
            }
            startActivity(settingsIntent)
        } else {
            snackbarManager.show("This action is unsupported on this device OS.")
        }
    }

    /**
     * Opens alert customisation for news when the push module supports push, otherwise for
     * weather.
     */
    private fun launchAlertCustomization() {
        val type = if (MobileLocalNews.getPushModule().doesAppSupportPush()) PushType.NEWS else PushType.WEATHER
        startActivity(PushCustomizationActivity.getLaunchIntent(requireContext(), type))
    }

    /**
     * Uses the remote support address when configured, otherwise a built-in fallback address.
     */
    private fun launchContactSupport(settings: SettingRetriever) {
        val emailAddress: String = settings.getSettingForKey<String>("SUPPORT_EMAIL")
                .or("help@newsapp.example")
        sendEmail(emailAddress)
    }

    /**
     * With no support URL configured, a snackbar reports the missing link instead of launching
     * anything.
     */
    private fun launchHelp(settings: SettingRetriever) {
        val supportUrl: String? = settings.getSettingForKey<String>("SUPPORT_WEBSITE").orNull()
        if (supportUrl != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl))
            startActivity(intent)
        } else {
            snackbarManager.show("Unable to open FAQ Page. Url missing.")
        }
    }

    /**
     * Worked example with a limit of 10: taps 1 to 6 show build info, taps 7, 8 and 9 show 3, 2
     * and 1 remaining, and tap 10 asks the presenter to enable debug mode. Taps beyond 10 go back
     * to build info.
     */
    private fun appVersionHit() {
        val message: String = when {
            ++debugClickCount == CLICKS_TO_ENABLE_DEBUG -> {
                presenter.setDebugMode(true)
                getString(R.string.enable_debug_mode)
            }
            else -> if (CLICKS_TO_ENABLE_DEBUG - 3 <= debugClickCount &&
                    CLICKS_TO_ENABLE_DEBUG > debugClickCount) {
                getString(R.string.entering_debug_mode, CLICKS_TO_ENABLE_DEBUG - debugClickCount)
            } else {
                getString(R.string.build_info, "June 23 2021", 4908027)
            }
        }
        snackbarManager.show(message)
    }

    /**
     * A missing terms URL is passed as null, and loadUrl then does nothing.
     */
    private fun launchTermsOfService(settings: SettingRetriever) {
        val termsUrl = settings.getSettingForKey<String>("MLN_TERMS").orNull()
        loadUrl(termsUrl)
    }

    private fun launchPrivacyControls() {
        activity?.let {
            startActivity(CcpaActivity.newIntent(it, CcpaActivity.CcpaPage.CONTROLS, true))
        }
    }

    /**
     * With CCPA live, the policy URL, which may be null, goes to the CCPA policy page. Otherwise
     * it opens in a browser through loadUrl.
     */
    private fun launchPrivacyPolicy(settings: SettingRetriever, hasCcpa: Boolean) {
        val policyUrl = settings.getSettingForKey<String>("MLN_PRIVACY_POLICY").orNull()
        if (hasCcpa) {
            launchCcpaActivity(policyUrl)
        } else {
            loadUrl(policyUrl)
        }
    }

    private fun launchOSS() {
        val intent = Intent(activity as Context, OssInfoActivity::class.java)
        startActivity(intent)
    }

    private fun launchDevTeamSite() {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("http://www.newsapp.example")
        }
        startActivity(intent)
    }

    /**
     * Skipped silently when detached from an activity.
     */
    private fun launchDebugMenu() {
        activity?.let {
            val intent: Intent = DebugActivity.newIntent(it)
            startActivity(intent)
        }
    }

    /**
     * Sends an email to the selected email client.
     */
    private fun sendEmail(emailAddress: String) {
        // A null external files directory, for example when shared storage is unavailable, means
        // no log file can be written, so the email is sent without an attachment.
        snackbarManager.show("Building E-mail...")
        val tempDir = requireContext().getExternalFilesDir("logs")
        if (tempDir == null) {
            snackbarManager.show("Unable to get log files")
            sendFeedbackEmail(emailAddress)
        } else {
            // Defer delays writeDebugLogs until subscription, so the process reads and file writes
            // run on the io scheduler, and the result is delivered on the main thread. An
            // IOException produces an empty stream, and toSingle turns that into an error, so
            // onError sends the email without logs.
            Observable.defer {
                try {
                    Observable.just(writeDebugLogs(tempDir))
                } catch (e: IOException) {
                    Observable.empty<File>()
                }
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .toSingle()
                    .subscribe(object : SingleSubscriber<File>() {
                        override fun onSuccess(value: File) {
                            sendFeedbackEmail(emailAddress, value)
                            snackbarManager.dismiss()
                        }

                        override fun onError(error: Throwable) {
                            Timber.e(error, "Failed to get log files")
                            sendFeedbackEmail(emailAddress)
                        }
                    })
        }
    }

    @Throws(IOException::class)
    private fun writeDebugLogs(dir: File): File {
        val pids = try {
            val pb = ProcessBuilder("ps")
            val p = pb.start()
            // destroy also closes the process's streams.
            try {
                Okio.buffer(Okio.source(p.inputStream)).readByteString().toByteArray().toString(Charset.defaultCharset())
            } finally {
                p.destroy()
            }
        } catch (e: IOException) {
            "Failed to get pids.\n $e \n ${Throwables.getStackTraceAsString(e)}"
        }
        val logs = try {
            val pb = ProcessBuilder("logcat -d -v threadtime -b all".split(" "))
            val p = pb.start()
            try {
                Okio.buffer(Okio.source(p.inputStream)).readByteString().toByteArray().toString(Charset.defaultCharset())
            } finally {
                p.destroy()
            }
        } catch (e: IOException) {
            "Failed to get logs.\n $e \n ${Throwables.getStackTraceAsString(e)}"
        }
        // Creates a uniquely named Feedback*.txt in the given directory. Close flushes the
        // buffered sink, so the contents are on disk before the file is returned.
        val logfile = File.createTempFile("Feedback", ".txt", dir)
        Okio.buffer(Okio.sink(logfile)).apply {
            writeString("-----------------------------] PIDS [----------------------\n", Charset.defaultCharset())
            writeString(pids, Charset.defaultCharset())
            writeString("\n\n\n", Charset.defaultCharset())
            writeString("-----------------------------] LOGS [----------------------\n", Charset.defaultCharset())
            writeString(logs, Charset.defaultCharset())
            writeString("\n", Charset.defaultCharset())
        }.close()
        return logfile
    }

    /**
     * Requires an attached activity; when detached it only logs an error. The body starts with a
     * separator block for the user's message, followed by the debug text blob.
     */
    private fun sendFeedbackEmail(emailAddress: String, logfile: File? = null) {
        val activity = this.activity
        if (activity == null) {
            Timber.e("Unable to send feedback without being attached to an activity")
        } else {
            val messageBuilder = StringBuilder()
            messageBuilder.append("\n\n${getString(R.string.email_separator)} \n")
            messageBuilder.append("${getString(R.string.email_replace_line)} \n")
            messageBuilder.append("${getString(R.string.email_separator)} \n\n\n")

            messageBuilder.append(DebugUtils.getDebugTextBlob(activity).toString())

            // The message/rfc822 type limits the chooser to email-capable apps.
            val builder = ShareCompat.IntentBuilder.from(activity)
                .addEmailTo(emailAddress)
                .setType("message/rfc822")
                .setSubject(getString(R.string.email_support_title, "Hometown Gazette", "v4.35.5.2"))
                .setText(messageBuilder.toString())
            // The log file is attached through the FileProvider authority, and only when it exists
            // and is readable, so a failed or missing log still yields a plain email.
            if (logfile != null && logfile.canRead()) {
                builder.addStream(FileProvider.getUriForFile(requireContext(), "com.obdaro.android.mln.MLN_e42cae34b776c2473bd42a63f5852759.fileprovider", logfile))
            }
            builder.startChooser()
        }
    }

    /**
     * A null or empty URL does nothing, with no message shown to the user.
     */
    private fun loadUrl(url: String?) {
        if (!url.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            startActivity(intent)
        }
    }

    private fun launchCcpaActivity(policyUrl: String?) {
        activity?.let {
            startActivity(CcpaActivity.newIntent(it, CcpaActivity.CcpaPage.POLICY, true, policyUrl))
        }
    }

    /**
     * The host activity must implement this so the fragment can take its shared presenter.
     */
    interface Callbacks {
        val settingsPresenter: SettingsPresenter
        fun openNotificationSettings()
    }
}

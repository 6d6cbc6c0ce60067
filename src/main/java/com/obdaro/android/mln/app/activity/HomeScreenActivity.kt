/*
 * Hosts the front page: it sets up the toolbar, logo and notification menu, fades the home screen
 * in on first load, and hands a HomeScreenPresenter to the embedded HomeScreenFragment through
 * getPresenter. The presenter is cached, rebuilt only when the MLNSession id changes, and asked to
 * refresh subscriptions on each resume. In test builds a debug menu can change the app id, the
 * hidden-content flag or the theme tint. Each of those writes preferences or app state, starts
 * AppLoadingActivity or this activity again, and finishes the current instance so the change takes
 * effect.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.fragment.AlertIconOptionsFragment
import com.obdaro.android.mln.app.fragment.AppSelectionFragment
import com.obdaro.android.mln.app.fragment.HomeScreenFragment
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter
import com.obdaro.android.mln.application.InteractionWatchingActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.UserPopups
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.tools.ColorPicker
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.util.RxDataUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.common.base.Optional
import com.google.common.base.Preconditions
import com.google.common.base.Strings
import com.newscycle.android.mln.views.utils.AppThemeTinter
import com.squareup.picasso.Picasso
import rx.Observable
import timber.log.Timber

/**
 * Acts as host for HomeScreenFragment and AppSelectionFragment, and receives colors picked in the
 * ColorPicker dialog through onColorSelected.
 */
class HomeScreenActivity : InteractionWatchingActivity(), HomeScreenFragment.HomeScreenHost, AppSelectionFragment.Host, ColorPicker.OnColorSelected {
    /**
     * Set in onCreate; the later uses with !! rely on onCreate having run past its early return.
     */
    private var appTinter: AppThemeTinter? = null
    private var toolbar: Toolbar? = null
    private var navIcon: ImageView? = null
    /**
     * Session id that activePresenter was built for; getPresenter compares it with the current
     * session to decide whether to rebuild.
     */
    private var sessionId: String? = null
    private var activePresenter: HomeScreenPresenter? = null
    /**
     * The picker dialog currently shown, or null; it is replaced when a new one opens and cleared
     * on pause.
     */
    private var colorPicker: ColorPicker? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips setContentView, so toolbar, navIcon and appTinter all stay null for
        // this instance.
        if (isExpiring || isFinishing) {
            Timber.d("onCreate: Skipping home screen creation because app is going away")
            return
        }
        appTinter = MobileLocalNews.getAppThemeTinter()
        setContentView(R.layout.activity_homescreen)
        toolbar = findViewById(R.id.toolbar)
        navIcon = findViewById(R.id.nav_icon_view)
        navIcon!!.contentDescription = "Daily Journal logo"

        // Keep the toolbar frame from scrolling with the app bar.
        val toolbarFrame = findViewById<FrameLayout>(R.id.toolbar_frame)
        val layoutParams = toolbarFrame.layoutParams as AppBarLayout.LayoutParams
        layoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
        toolbarFrame.layoutParams = layoutParams
        navIcon!!.visibility = View.VISIBLE
        configureSupportActionBar()
        configureNotificationMenu()

        // Fade the home screen in only on first load, not after a state restore.
        if (savedInstanceState == null || !savedInstanceState.containsKey(SS_HOMESCREEN_LOADED)) {
            val fragment: View = findViewById(R.id.homescreen_fragment)
            fragment.alpha = 0f
            windowManager.defaultDisplay.getSize(Point())
            // The view starts fully transparent, waits 500 ms, then fades to opaque over 500 ms,
            // so it is fully shown about one second after creation.
            fragment.animate()
                .setStartDelay(500)
                .alpha(1.0f).setDuration(500)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        UserPopups.launchUserPopups(this)
        // Ad requests for this screen use the front-page context, with targeting built from the
        // detected location.
        configureAdRequest(ContextId.FRONT_PAGE, AdTargeting.frontpage(MobileLocalNews.getDetectedLocation()))
    }

    override fun onResume() {
        super.onResume()
        if (isExpiring) {
            return
        }
        // Only values above -1 are logged, so 0 ms is logged and -1 is not.
        val elapsedMs = AppLoadingActivity.getElapsedMs()
        if (elapsedMs > -1) {
            Timber.d("HomePage visible in %s ms", elapsedMs)
        }
        val mlnSession = MLNSession.getExistingInstance(this)
        // The event is recorded on every resume, so coming back from settings counts as another
        // front-page view.
        mlnSession.recordEvent(mlnSession.eventFactory.createFrontPageViewEvent())
        // The presenter exists only after the fragment has called getPresenter, so the refresh is
        // skipped before that.
        if (activePresenter != null) {
            activePresenter!!.refreshSubscriptions(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Dropping the picker on pause means it never reappears on a later resume; the user has to
        // open it again from the menu.
        if (colorPicker != null) {
            colorPicker!!.dismiss()
            colorPicker = null
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(SS_HOMESCREEN_LOADED, true)
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val context: Context = this
        val settingsIcon = ContextCompat.getDrawable(context, R.drawable.icon_menu_settings)
        if (settingsIcon != null) {
            // The settings icon uses the theme's invertible filter so it matches the tinted
            // toolbar; if getDrawable returns null, the item is added without an icon.
            settingsIcon.colorFilter = MobileLocalNews.getAppThemeTinter().invertibleColorFilter()
        }
        menu
            .add(Menu.NONE, R.id.menu_setting_id, 1, "Settings")
            .setIcon(settingsIcon)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // updateMenuValues must run after the inflate, because it looks up items that exist only
        // in the debug menu.
        if (BuildConfig.TEST_MODE) {
            MenuInflater(context).inflate(R.menu.home_activity_debug_menu, menu)
            updateMenuValues(menu)
        }
        if (!BuildConfig.TEST_MODE) {
            menu.removeItem(R.id.invert_tint_color)
        }
        return true
    }

    private fun updateMenuValues(menu: Menu) {
        val prefs: SharedPreferences = MobileLocalNews.getSharedPreferences(this)
        menu.findItem(R.id.toggle_hidden_content).isChecked = Persistence.shouldShowHiddenContent(prefs)
        // The check state comes from the live tinter, so after an invert restart the new instance
        // shows the updated value.
        menu.findItem(R.id.invert_tint_color).isChecked = appTinter!!.isInverted
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handler returns true to mark the click as consumed; ids not listed here go to the
        // superclass.
        return when (item.itemId) {
            R.id.menu_setting_id -> onSettingsMenuSelected()
            R.id.developer_settings -> onLaunchDeveloperSettings()
            R.id.toggle_hidden_content -> onToggleHiddenContentSelected(item)
            R.id.set_app_id -> onSetAppIdSelected()
            R.id.reload_app -> onAppReloadSelected()
            R.id.set_tint_color -> {
                val tintColor = appTinter!!.color
                // Any open picker is dismissed first, so only one is shown, and the new one opens
                // on the current tint color.
                if (colorPicker != null) {
                    colorPicker!!.dismiss()
                }
                colorPicker = ColorPicker(this).setListener(this).setColor(tintColor)
                colorPicker!!.show()
                true
            }
            R.id.invert_tint_color -> {
                // isChecked still holds the state from before the click, so the new value is its
                // negation, for example checked to invert false.
                val invert = !item.isChecked
                setTintColor(appTinter!!.color, invert)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reloads through AppLoadingActivity with this activity's intent, and finishing removes this
     * instance from the back stack.
     */
    private fun onAppReloadSelected(): Boolean {
        startActivity(AppLoadingActivity.newIntent(this@HomeScreenActivity, intent))
        finish()
        Toast.makeText(
            this@HomeScreenActivity,
            getString(R.string.reloading_app),
            Toast.LENGTH_SHORT
        ).show()
        return true
    }

    private fun onSettingsMenuSelected(): Boolean {
        startActivity(SettingsActivity.getLaunchIntent(this))
        return true
    }

    private fun onToggleHiddenContentSelected(menuItem: MenuItem): Boolean {
        val prefs = MobileLocalNews.getSharedPreferences(this)
        // Flips the stored flag, for example false to true, then reloads so content loads again
        // under the new setting.
        val show = Persistence.shouldShowHiddenContent(prefs)
        Persistence.setShowHiddenContent(prefs, !show)
        menuItem.isChecked = !show
        startActivity(AppLoadingActivity.newIntent(this@HomeScreenActivity, intent))
        finish()
        Toast.makeText(
            this@HomeScreenActivity,
            getString(R.string.reloading_app),
            Toast.LENGTH_SHORT
        ).show()
        return true
    }

    private fun onSetAppIdSelected(): Boolean {
        val prefs = MobileLocalNews.getSharedPreferences(this)
        val cachedUser = TesterLoginActivity.getCachedUser(prefs).orNull()
        val cachedPass = TesterLoginActivity.getCachedPassword(prefs).orNull()
        // The fragment is added over root_view and pushed under the same tag, so back pops it and
        // removeSearch can find it. Cached tester credentials prefill it and are null when none
        // are stored.
        supportFragmentManager
            .beginTransaction()
            .add(R.id.root_view, AppSelectionFragment.newFragment(true, cachedUser, cachedPass), FRAGMENT_TAG_APP_SELECTION)
            .addToBackStack(FRAGMENT_TAG_APP_SELECTION)
            .commit()

        return true
    }

    private fun onLaunchDeveloperSettings(): Boolean {
        startActivity(SettingsActivity.settingsIntent(this, SettingsActivity.SettingType.TEST_APP))
        return true
    }

    override fun getLoginInteractor(): AppListLoginInteractor {
        // Each call builds a new interactor on the shared network service.
        return AppListLoginInteractor.Impl(MobileLocalNews.getNetworkService())
    }

    override fun removeSearch() {
        val fm = supportFragmentManager
        // Nothing happens when no selection fragment is attached under this tag.
        val loginFragment = fm.findFragmentByTag(FRAGMENT_TAG_APP_SELECTION)
        if (loginFragment != null) {
            fm.beginTransaction()
                .remove(loginFragment)
                .commit()
        }
    }

    override fun onAppSelected(appId: String) {
        val context: Context = this
        val mln = MobileLocalNews.getInstance(context)
        // The app id is stored before the reload, so AppLoadingActivity starts with the chosen
        // app.
        mln.setAppId(appId)
        startActivity(AppLoadingActivity.newIntent(context, intent))
        finish()
    }

    public override fun onBackPressed() {
        val fm = supportFragmentManager
        Preconditions.checkNotNull(fm, "Unable to get fragment manager")
        // Back first pops the fragment back stack, such as the app selection fragment; the
        // activity handles back only when nothing was popped.
        if (!fm.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    // Builds a new presenter whenever the session changes
    override fun getPresenter(): HomeScreenPresenter {
        val context: Context = this
        val session = MLNSession.getExistingInstance(context)
        val currSessionId = session.sessionId
        // On the first call the presenter is null; after that the cached one is returned unless
        // the session id differs, for example a session "a" replaced by "b".
        if (activePresenter == null || currSessionId != sessionId) {
            sessionId = currSessionId
            val settings = MobileLocalNews.getSettingRetriever()
            val prefs = MobileLocalNews.getSharedPreferences(context)
            // A missing HIDE_WEATHER_WIDGET setting reads as false, so the weather widget shows by
            // default.
            val showWeather = !settings.getSettingForKey(
                "HIDE_WEATHER_WIDGET", RxDataUtils.STRING_AS_BOOLEAN
            ).or(false)
            val showWeatherOverride = Persistence.getDebugWeatherBannerOverride(prefs)
            // A non-null debug override wins over the setting, so an override of false hides the
            // widget even when the setting would show it.
            val showWeatherWidget = showWeatherOverride ?: showWeather
            val pushModule = MobileLocalNews.getPushModule()

            val notificationObservable =
                if (pushModule.doesAppSupportPush()) pushModule.notificationObservable else Observable.empty()
            val frontPageStyle = settings.getSettingForKey(
                "FRONT_PAGE_STYLE"
            ).orNull()
            // Read from resources, so the article layout can differ by device configuration.
            val useWideArticleLayout = resources
                .getBoolean(R.bool.frontpage_article_list_use_wide_layout)
            activePresenter = HomeScreenPresenter(
                MobileLocalNews.getContentRetriever().categories,
                PushNotificationInteractor.Impl(notificationObservable),
                Optional.fromNullable(MobileLocalNews.getAdModule().frontPageNativeAd),
                showWeatherWidget, frontPageStyle, useWideArticleLayout, context
            )
        }
        return activePresenter!!
    }

    override fun onColorSelected(color: Int) {
        // Keeps the current inversion and changes only the color; setTintColor then restarts the
        // activity.
        setTintColor(color, appTinter!!.isInverted)
        if (colorPicker != null) {
            colorPicker!!.dismiss()
        }
    }

    override fun findAdContainerView(): CoordinatorLayout {
        return findViewById(R.id.coordinator_layout)
    }

    private fun configureSupportActionBar() {
        setSupportActionBar(toolbar)
        // This throws if setSupportActionBar did not install an action bar, so it must follow that
        // call.
        checkNotNull(supportActionBar).setDisplayShowTitleEnabled(false)
        navIcon!!.visibility = View.VISIBLE
        appTinter!!.tintActivity(this, toolbar)
        // A remote logo URL is read only in test builds. Otherwise, or when the URL is null or
        // empty, the bundled tablet_logo drawable is used.
        var appLogoUrl: String? = null
        if (BuildConfig.TEST_MODE) {
            appLogoUrl = MobileLocalNews.getSettingRetriever().getSettingForKey("TABLET_LOGO").orNull()
        }
        if (Strings.isNullOrEmpty(appLogoUrl)) {
            navIcon!!.setImageResource(R.drawable.tablet_logo)
        } else {
            // Picasso loads the image asynchronously and sets it on navIcon when it arrives.
            Picasso.get().load(appLogoUrl).into(navIcon)
        }
    }

    /**
     * Replaces any existing notification menu fragment, adding one only when the app supports push.
     */
    private fun configureNotificationMenu() {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag(FRAGMENT_TAG_NOTIFICATION_MENU)
        // Removal and add share one transaction, so a fragment restored with the activity is
        // swapped out in one commit instead of being duplicated.
        val transaction = fm.beginTransaction()
        if (fragment != null) {
            transaction
                .remove(fragment)
        }
        val pushModule = MobileLocalNews.getPushModule()
        if (pushModule.doesAppSupportPush()) {
            // Added by tag with no container id, so this fragment has no view slot in the layout.
            transaction
                .add(
                    AlertIconOptionsFragment.newInstance(MlnJumpUri(SubcategoryType.PUSH)),
                    FRAGMENT_TAG_NOTIFICATION_MENU
                )
        }
        transaction
            .setTransition(FragmentTransaction.TRANSIT_NONE)
            .commit()
    }

    override fun getAudioFrameId(): Int? {
        // Id of the frame where audio controls are placed on this screen.
        return R.id.audio_dash_frame
    }

    /**
     * Set the tint color in the Shared Preferences AND update the AppThemeTinter
     *
     * @param color  The color to set the tint color preference to.
     * @param invert boolean specifying whether tint color should be inverted.
     */
    private fun setTintColor(color: Int, invert: Boolean) {
        val context: Context = this
        val mln = MobileLocalNews.getInstance(context)
        val prefs = MobileLocalNews.getSharedPreferences(context)
        // Both overrides are written to preferences, so they still apply after the restart below
        // and in later launches.
        Persistence.setDebugTintOverride(prefs, invert)
        // The mask drops the alpha byte before formatting, for example 0xFF3366CC becomes
        // "#3366CC".
        val hex = String.format("#%06X", 0xFFFFFF and color)
        Persistence.setDebugColorOverride(prefs, hex)
        mln.setAppThemeTint(AppThemeTinter(color, invert))
        // Starting this activity again with its own intent and finishing the old one rebuilds
        // every view under the new tint.
        startActivity(intent)
        finish()
    }

    companion object {
        /**
         * TAG prefixes the fragment tags and the saved-state key, so these keys do not clash with
         * keys from other classes.
         */
        val TAG = HomeScreenActivity::class.java.simpleName
        private val FRAGMENT_TAG_APP_SELECTION = TAG + ".FRAGMENT_TAG_APP_SELECTION"
        private val FRAGMENT_TAG_NOTIFICATION_MENU = TAG + ".FRAGMENT_TAG_NOTIFICATION_MENU"
        private val SS_HOMESCREEN_LOADED = TAG + ".SS_HOMESCREEN_LOADED"
        fun newIntent(context: Context): Intent {
            return Intent(context, HomeScreenActivity::class.java)
        }
    }
}

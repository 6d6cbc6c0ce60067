/*
 * Shows one category's subcategories as swipeable pages with tabs, and reacts as the user moves
 * between them. onCreate reads the target URI from saved state or the launch intent and hands it
 * to a navigation presenter, which is attached in onStart and detached in onStop. The presenter
 * calls back configureForCategory (or a not-found method that finishes the activity), which builds
 * the pager and adapter and then selects a page. Every page change, from the pager listener or the
 * tabs, goes through setSelectedSubcategory: it records a view event, shows or hides the paywall
 * meter, sets toolbar scrolling, fullscreen and rotation, theme tint and ad targeting. The
 * activity also hosts a theater fragment for fullscreen web content, keeps a file chooser
 * callback, and forwards video controls and back presses to the fragment last registered as
 * visible.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.mediation.AdTargeting;
import com.obdaro.android.mln.app.fragment.TheaterFragment;
import com.obdaro.android.mln.app.presenter.ViewCategoryNavPresenter;
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment;
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity;
import com.obdaro.android.mln.application.InteractionWatchingActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.MeterStatusUtil;
import com.obdaro.android.mln.articles.paywall.PaywallLoginActivity;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.video.FullscreeningFragment;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.paywall.PaywallStatus;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.newscycle.android.mln.views.utils.AppThemeTinter;
import com.newscycle.android.mln.views.utils.FloatingSnackbar;

import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class ViewCategoryActivity extends InteractionWatchingActivity implements ViewCategoryNavPresenter.CategoryView, AdapterView.OnItemSelectedListener, TheaterFragment.Listener, WebViewFragment.Host, DefaultChromeClient.WebChromeDefaultSupportCallback, PlayerActivity {
    private static final String TAG = ViewCategoryActivity.class.getSimpleName();
    /**
     * The extra key is built from the simple class name, and the same key is used for the saved
     * instance state, so getTargetUri can read either bundle the same way.
     */
    public static final String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";

    /**
     * Set in onCreate from the resolved target URI; onSaveInstanceState falls back to it while no
     * subcategory has been selected yet.
     */
    private MlnUri initialUri = null;

    private SubcategoryViewPager mContentViewPager = null;
    private SubcategoryPagerAdapter mSubcategoryContentAdapter = null;
    /**
     * Index of the page last accepted by setSelectedSubcategory, or -1 when none has been accepted
     * for the current category.
     */
    private int mExistingPosition = -1;
    private Category mCategory;
    private Subcategory mSubcategory;
    private SubcategoryType mCurrentSubcategoryType;
    private boolean isToolbarScrollable = false;

    private ViewCategoryNavPresenter navPresenter;
    private AppBarLayout appbarLayout;
    private Toolbar toolbar;
    private TextView title;
    private ViewGroup toolbarFrame;
    private TabLayout tabLayout;
    private FloatingSnackbar meterSnackbar;
    private TheaterFragment theaterFragment;
    /**
     * System UI visibility captured when the theater enters fullscreen and restored when it
     * leaves; it stays 0 until the first show.
     */
    private int savedUiProperties;
    private CoordinatorLayout contentView;
    private FullscreenManager fullscreenManager;

    /**
     * Set by fragments through setVisibleFragment; back presses, video controls and autoplay
     * queries are routed to whichever fragment it holds.
     */
    private Optional<Fragment> mVisibleFragment = Optional.absent();
    /**
     * Pending web file chooser callback, stored by onPickFileRequested and answered, then cleared,
     * in onActivityResult.
     */
    private ValueCallback<Uri[]> uploadMessage = null;

    public static Intent newIntent(Context context, MlnUri categoryUri) {
        // A null URI throws here, so the activity is never started from this factory without the
        // extra; getTargetUri can still return null for intents built elsewhere.
        Preconditions.checkNotNull(categoryUri, "Unable to create ViewCategoryActivity with a null MlnUri");
        Intent intent = new Intent(context, ViewCategoryActivity.class);
        intent.putExtra(EXTRA_TARGET_URI, categoryUri);
        return intent;
    }

    public MlnUri getInitialUri(){
        return initialUri;
    }

    /**
     * Saved state takes priority over the intent extras. The result is null when neither bundle
     * exists or the chosen bundle lacks the key.
     */
    private MlnUri getTargetUri(Bundle savedInstanceState) {
        Bundle b = savedInstanceState;
        if (b != null) {
            Timber.d("Restoring category configuration from saved state");
        } else {
            Timber.d("No saved state found, Initializing configuration from intent extras");
            b = getIntent().getExtras();
        }
        return (b != null) ? (MlnUri) b.getSerializable(EXTRA_TARGET_URI) : null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ViewCategoryNavPresenter.CategoryView impl
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void configureForCategory(Category category, Subcategory subcategoryToShow) {
        // Objects.equal accepts nulls, so the first call, with both fields still null, always
        // passes when given a real category; a repeat of the same pair leaves the pager untouched.
        if (Objects.equal(mCategory, category) && Objects.equal(mSubcategory, subcategoryToShow)) {
            return;
        }
        mCategory = checkNotNull(category);
        // Clears the activity title so that only the custom title view carries the category name.
        setTitle(null);
        title.setText(mCategory.getName());
        List<Subcategory> subcategories = category.getSubcategories();
        // Throws IllegalStateException for a category with no subcategories, since the pager and
        // the selection below need at least one page.
        checkState(!subcategories.isEmpty(), "Cannot start category viewer on category with no subcategories");
        setupMainPanePager(subcategories);
        // The new adapter has no page selected, so the selection starts over. indexOf returns -1
        // when the subcategory is not in the list; because -1 is also this reset mExistingPosition,
        // setSelectedSubcategory would then return without selecting anything.
        mExistingPosition = -1;
        int index = subcategories.indexOf(subcategoryToShow);
        setSelectedSubcategory(index, subcategoryToShow);
        // Tabs appear only for two or more subcategories; with exactly one, the tab strip is GONE.
        if (willDisplayMultipleSubcategories(subcategories)) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        //A lone Slide Show or Video subcategory keeps the toolbar fixed
        if(((subcategoryToShow.getSubcategoryType() == SubcategoryType.SLIDESHOW)||
                (subcategoryToShow.getSubcategoryType() == SubcategoryType.VIDEO))&&
                (subcategories.size() <= 1)){
            isToolbarScrollable = false;
        }
        // Uses mSubcategory, which setSelectedSubcategory sets; if no page was selected above, it
        // still holds the previous selection or null, and null skips the ad request.
        configureAdRequest();
    }

    private boolean willDisplayMultipleSubcategories(List<Subcategory> subcategories) {
        return subcategories.size() > 1;
    }

    /**
     * The pager view is looked up once and reused across categories. Old page change listeners are
     * removed first so only the listener for the new adapter reacts. setupWithViewPager must come
     * after setAdapter so the tabs are built from the new adapter's pages and re-register their
     * own listener.
     */
    private void setupMainPanePager(List<Subcategory> subcategories) {
        if (mContentViewPager == null) {
            mContentViewPager = findViewById(R.id.pager);
        }
        mContentViewPager.clearOnPageChangeListeners();

        mContentViewPager.addOnPageChangeListener(new SubcategoryPagerChangeListener(this));
        mSubcategoryContentAdapter = new SubcategoryPagerAdapter(this, getSupportFragmentManager(), mCategory.getId(), subcategories);
        mContentViewPager.setAdapter(mSubcategoryContentAdapter);


        tabLayout.setupWithViewPager(mContentViewPager);
    }

    void configureAdRequest() {
        // No ad request is made until a subcategory has been selected; targeting combines that
        // subcategory with the detected location.
        if (mSubcategory != null) {
            configureAdRequest(ContextId.CATEGORY, AdTargeting.fromSubcategory(mSubcategory, MobileLocalNews.getDetectedLocation()));
        }
    }

    @Override
    public CoordinatorLayout findAdContainerView() {
        return contentView;
    }

    @Override
    public Integer getAudioFrameId() {
        return R.id.audio_dash_frame;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null URI finishes the activity; the isFinishing check below then skips all view setup,
        // leaving those fields null, which is why onStop and onDestroy test them for null.
        MlnUri desiredUri = getTargetUri(savedInstanceState);
        if(desiredUri == null) finish();

        if ((!isFinishing()) && (!isExpiring())) {
            navPresenter = new ViewCategoryNavPresenter();
            initialUri = desiredUri;
            // The presenter only receives the URI here; it reports back through the CategoryView
            // methods once attachView runs in onStart.
            navPresenter.setNavigation(desiredUri);
            setContentView(R.layout.categoryviewer_layout);
            //get the AppThemeTinter Singleton
            AppThemeTinter appThemeTinter = MobileLocalNews.getAppThemeTinter();
            //get the ViewStub
            ViewStub viewStub = findViewById(R.id.toolbar_stub);
            //set the LayoutInflater
            viewStub.setLayoutInflater(appThemeTinter.inflater(this));
            //inflate Layout
            viewStub.inflate();
            // These lookups follow the stub inflation so views added by the inflated toolbar
            // layout can be found.
            appbarLayout = findViewById(R.id.appbar);
            toolbar = findViewById(R.id.toolbar);
            title = findViewById(R.id._title);
            toolbarFrame = findViewById(R.id.toolbar_frame);
            tabLayout = findViewById(R.id.navigation_tabs);
            contentView = findViewById(R.id.contentLayout);
            // The theater fragment comes from the layout; it shows fullscreen web content and is
            // consulted on back presses.
            theaterFragment = (TheaterFragment) getSupportFragmentManager().findFragmentById(R.id.theater_fragment);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            //Apply Color to Toolbar
            appThemeTinter.tintActivity(this, toolbar);
            appThemeTinter.tintAppBar(appbarLayout, tabLayout);
            //initiate meter snack bar
            meterSnackbar = new FloatingSnackbar(findViewById(R.id.meter_status), 8000L, v -> startActivity(PaywallLoginActivity.newIntent(ViewCategoryActivity.this)));
            meterSnackbar.setColor(Color.WHITE, appThemeTinter.getColor());
            // Restarted in onStart, stopped in onStop, cleared in onDestroy, and handed out to
            // fragments through getSystemService.
            fullscreenManager = new FullscreenManager(this);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so returning from another screen such as paywall login
        // shows the current meter state for a metered subcategory.
        if (mSubcategory != null && mSubcategory.isMetered()) {
            PaywallStatus paywallStatus = MLNSession.getExistingInstance(this).getPaywall().getStatus();
            if(!paywallStatus.isUserAuthorized())
                MeterStatusUtil.show(this, meterSnackbar, paywallStatus.getMeterStatus());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fullscreenManager != null) {
            fullscreenManager.clear();
            fullscreenManager = null;
        }
    }
    /**
     * @return the chrome client of the theater fragment used for fullscreen web content.
     */
    @Override
    public DefaultChromeClient getChromeClient(){
        return theaterFragment.getChromeClient();
    }

    /**
     * The theater needs to be visible when the web view enters fullscreen mode, and needs to
     * be hidden when the web view leaves fullscreen mode.
     */
    @Override
    public void onShowStateChanged(boolean show) {
        // Throws if the theater fragment has no view, because there would be nothing to show or
        // hide.
        View theaterView = checkNotNull(theaterFragment.getView(), "TheaterFragment needs to have a view or it won't be able to show content");
        if(show) {
            theaterView.setVisibility(View.VISIBLE);
            // Let the screen rotate with the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            // Go into fullscreen mode.
            savedUiProperties = getWindow().getDecorView().getWindowSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            theaterView.setVisibility(View.GONE);

            // Make sure the screen is in portrait view.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Come out of fullscreen mode.
            getWindow().getDecorView().setSystemUiVisibility(savedUiProperties);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isExpiring()) {
            // Attaching lets the presenter deliver the category, which leads to
            // configureForCategory; it is paired with detachView in onStop.
            navPresenter.attachView(this);
            fullscreenManager.restart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (navPresenter != null) {
            navPresenter.detachView();
        }
        if (fullscreenManager != null) {
            fullscreenManager.stop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle storeStateInBundle) {
        storeStateInBundle.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(storeStateInBundle);
        // Saves the URI of the page being shown so a recreated activity reopens that subcategory,
        // using the category id from the subcategory's parent; before any selection the launch URI
        // is kept.
        MlnUri mUri = (mSubcategory != null)
                ? new MlnNavUri(mSubcategory.getParent().getId(), mSubcategory.getId())
                : initialUri;
        storeStateInBundle.putSerializable(EXTRA_TARGET_URI, mUri);
    }

    /**
     * The order matters: mExistingPosition is updated before setCurrentItem further down, so the
     * onPageSelected callback that a page change can trigger re-enters with the same index and
     * returns at the guard.
     */
    public void setSelectedSubcategory(int index, Subcategory subcategory) {

        // Selecting the position already shown does nothing, so repeated callbacks from the pager
        // and the tabs do not record duplicate view events or reset fullscreen state.
        // mExistingPosition starts at -1 for each category, so its first selection goes through.
        if (index == mExistingPosition) {
            return;
        }
        mExistingPosition = index;
        mSubcategory = subcategory;
        // Keeps the presenter's URI in step with the visible page, for example category 7 with
        // subcategory 3 becomes MlnNavUri(7, 3).
        navPresenter.updateTargetUri(new MlnNavUri(mCategory.getId(), subcategory.getId()));
        MLNSession session = MLNSession.getExistingInstance(this);
        session.recordEvent(session.getEventFactory().createSubcategoryViewEvent(mCategory, subcategory));
        PaywallStatus paywallStatus = session.getPaywall().getStatus();
        // The meter is shown only for a metered subcategory when the user is not authorized;
        // otherwise any meter from a previous page is hidden.
        if (subcategory.isMetered() && !paywallStatus.isUserAuthorized()) {
            MeterStatusUtil.show(this, meterSnackbar, paywallStatus.getMeterStatus());
        } else {
            meterSnackbar.hide();
        }

        // Full-screen style content keeps the toolbar fixed; list-like content and any type not
        // listed, including LIVE_VIDEO_STREAM, falls to default and lets the toolbar scroll away.
        switch (subcategory.getSubcategoryType()) {
            case RADAR:
            case TRAFFIC:
            case WEATHER:
            case WEB_VIEW:
            case AUDIO_STREAM:
            case SLIDESHOW:
            case VIDEO:
            case UGC:
                setToolbarScrollable(false);
                break;
            case ARTICLE_LIST:
            case IMAGE_MAP:
            case COLLECTION_LIST:
            case BINARY_VIDEO_VOTE:
            default:
                setToolbarScrollable(true);
        }
        // Rotation depends on the fragment at this index: if it allows rotation, lockOrientation
        // is false and the third argument is true, and the reverse when it does not.
        boolean lockOrientation = !FullscreenManagerService.Util.allowsRotation(mSubcategoryContentAdapter.getItem(index));
        fullscreenManager.reset(subcategory.getId(), lockOrientation, !lockOrientation);
        mContentViewPager.setCurrentItem(index, false);

        mCurrentSubcategoryType = subcategory.getSubcategoryType();
        // Rebuilds the options menu for the new subcategory type recorded just above.
        invalidateOptionsMenu();
        // Slideshow, video and live streams get the black theme; every other type, listed or not,
        // gets the app theme.
        switch (subcategory.getSubcategoryType()) {
            case SLIDESHOW:
            case VIDEO:
            case LIVE_VIDEO_STREAM:
                darkTint();
                break;
            case ARTICLE_LIST:
            case IMAGE_MAP:
            case COLLECTION_LIST:
            case BINARY_VIDEO_VOTE:
            case WEATHER:
            case RADAR:
            case TRAFFIC:
            case WEB_VIEW:
            case AUDIO_STREAM:
            case UGC:
            default:
                normalTint();
                break;
        }
        configureAdRequest();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
        // Spinner-style selection takes the same path as pager and tab changes, using the
        // adapter's subcategory at that index.
        setSelectedSubcategory(index, mSubcategoryContentAdapter.getSubcategory(index));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void setToolbarScrollable(boolean scrollable) {

        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbarFrame.getLayoutParams();

        if (scrollable) {
            // Scrolling content makes the toolbar frame collapse on scroll and reappear as soon as
            // the user scrolls back.
            layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            //Remove all scroll flags.
            layoutParams.setScrollFlags(0);
            // With no scroll flags the bar could not be scrolled back, so it is expanded first to
            // avoid leaving it collapsed.
            appbarLayout.setExpanded(true);
        }
        // The params are set again so the changed flags take effect.
        toolbarFrame.setLayoutParams(layoutParams);
        isToolbarScrollable = scrollable;
    }

    @Override
    public void onCategoryNotFound(MlnUri missingUri) {
        finish();
    }


    @Override
    public void onSubcategoryNotFound(MlnUri missingUri) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // A running theater show is closed first. A visible FullscreeningFragment then decides: if
        // its backPressed returns true the press is consumed. Otherwise the press leaves the
        // activity only when no theater was open, so with the theater open and no such fragment,
        // one press just closes the theater.
        boolean hasTheaterMode = false;
        if (theaterFragment != null && theaterFragment.getShowIsRunning()) {
            theaterFragment.onHideCustomView();
            hasTheaterMode = true;
        }
        Optional<Fragment> mFragment = getVisibleFragment();
        boolean doSuper;
        if(mFragment.isPresent() && mFragment.get() instanceof FullscreeningFragment)
            doSuper = !((FullscreeningFragment)mFragment.get()).backPressed();
        else
            doSuper = !hasTheaterMode;

        if (doSuper) super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemID = item.getItemId();
        // The Up arrow finishes the activity rather than navigating to a parent; any other item
        // returns false so it is handled elsewhere.
        if (android.R.id.home == itemID) {
            finish();
            consumed = true;
        }
        return consumed;
    }

    @Override
    public Object getSystemService(String name) {
        // Fragments reach the FullscreenManager through this lookup by SERVICE_NAME; it is null
        // when onCreate skipped setup or after onDestroy.
        if (FullscreenManagerService.Util.SERVICE_NAME.equals(name)) {
            return fullscreenManager;
        } else {
            return super.getSystemService(name);
        }
    }

    /*
     * VideoFragments interface with the activity via public API,
     * serving as hooks for things like menu item callbacks
     */
    public void setVisibleFragment(Fragment fragment) {
        // A null fragment clears the reference to absent.
        mVisibleFragment = Optional.fromNullable(fragment);
    }

    public Optional<Fragment> getVisibleFragment() {
        return mVisibleFragment;
    }

    private void normalTint() {
        int mToolbarColor;
        int mToolbarTextColor;
        int tabLayoutTextColor;
        int tabLayoutSliderColor;
        int menuColor;
        AppThemeTinter tinter = MobileLocalNews.getAppThemeTinter();

        // An inverted theme uses the theme color with white text; otherwise the action_bar_color
        // resource with black text. Tab text is a translucent form of the same contrast.
        if (tinter.isInverted()) {
            //get app colors from AppThemeTinter Object
            mToolbarColor = tinter.getColor();
            mToolbarTextColor = Color.WHITE;
            tabLayoutTextColor = Color.parseColor("#bbFFFFFF");
        } else {
            mToolbarColor = getResources().getColor(R.color.action_bar_color);
            mToolbarTextColor = Color.BLACK;
            tabLayoutTextColor = Color.parseColor("#bb121212");
        }
        //get menu color from AppThemeTinter Object
        menuColor = tinter.getInvertColor();
        // The tab indicator uses the same inverted color as the menu icons.
        tabLayoutSliderColor = menuColor;
        AppThemeTinter.colorizeToolbar(toolbar, new ColorDrawable(mToolbarColor), menuColor, mToolbarTextColor, this);
        AppThemeTinter.colorizeTabLayout(tabLayout, new ColorDrawable(mToolbarColor), tabLayoutTextColor, mToolbarTextColor, tabLayoutSliderColor);
        AppThemeTinter.colorizeMenu(toolbar.getMenu(), menuColor);
        AppThemeTinter.colorizeStatusBar(tinter.getStatusColor(), false, !tinter.isInverted(), this);
        // Dark mode is switched off in the same pass so it matches the tint; darkTint turns it on.
        setDarkMode(false);
    }

    private void darkTint() {
        // Fixed black and white colors, independent of the app theme, for media content.
        int mToolbarColor = Color.BLACK;
        int mToolbarTextColor = Color.WHITE;
        int tabLayoutTextColor = Color.GRAY;
        int tabLayoutSliderColor = Color.WHITE;
        int menuColor = Color.WHITE;
        AppThemeTinter.colorizeToolbar(toolbar, new ColorDrawable(mToolbarColor), menuColor, mToolbarTextColor, this);
        AppThemeTinter.colorizeTabLayout(tabLayout, new ColorDrawable(mToolbarColor), tabLayoutTextColor, mToolbarTextColor, tabLayoutSliderColor);
        AppThemeTinter.colorizeMenu(toolbar.getMenu(), menuColor);
        AppThemeTinter.colorizeStatusBar(mToolbarColor, true, false, this);
        setDarkMode(true);
    }

    private static class SubcategoryPagerChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * A weak reference keeps the pager's listener from holding the activity alive; callbacks
         * do nothing once it has been collected.
         */
        private WeakReference<ViewCategoryActivity> activityRef;

        public SubcategoryPagerChangeListener(ViewCategoryActivity activity) {
            activityRef = new WeakReference<ViewCategoryActivity>(activity);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int index) {
            ViewCategoryActivity target = activityRef.get();
            if (target != null) {
                target.setSelectedSubcategory(index, target.mSubcategoryContentAdapter.getSubcategory(index));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            ViewCategoryActivity target = activityRef.get();
            // Refreshes dodging only once a swipe has settled, not during each scroll frame.
            if (target != null && state == ViewPager.SCROLL_STATE_IDLE) {
                target.refreshDodging();
            }
        }
    }
    @Override
    public void previous() {
        Optional<Fragment> mFragment = getVisibleFragment();
        // Only an exact VideoStreamFragment receives the command; subclasses do not, unlike the
        // instanceof test in getAutoPlay.
        if(mFragment.isPresent() && mFragment.get().getClass() == VideoStreamFragment.class){
            ((VideoStreamFragment)mFragment.get()).previous();
        }
    }

    @Override
    public void next() {
        Optional<Fragment> mFragment = getVisibleFragment();
        if(mFragment.isPresent() && mFragment.get().getClass() == VideoStreamFragment.class){
            ((VideoStreamFragment)mFragment.get()).next();
        }
    }

    @Override
    public void returnToStream(String id) {
        Optional<Fragment> mFragment = getVisibleFragment();
        if(mFragment.isPresent() && mFragment.get().getClass() == VideoStreamFragment.class){
            ((VideoStreamFragment)mFragment.get()).returnToStream(id);
        }
    }

    @Override
    public boolean getAutoPlay() {
        Optional<Fragment> mFragment = getVisibleFragment();
        // A VideoStreamFragment answers for itself; a MixedStreamFragment is answered by the
        // FullscreenManager for its subcategory id; anything else, or no visible fragment, gives
        // false.
        if(mFragment.isPresent()) {
            if (mFragment.get() instanceof VideoStreamFragment) {
                return ((VideoStreamFragment) mFragment.get()).getAutoPlay();
            }else if(mFragment.get() instanceof MixedStreamFragment && fullscreenManager != null){
                return fullscreenManager.canAutoPlay(((MixedStreamFragment) mFragment.get()).getSubcategoryId());
            }
        }
        return false;
    }

    /**
     * No default video poster is provided by the activity.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        // Returning null provides no poster of its own.
        return null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        return null;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback){
    }

    @Override
    public void onHideCustomView() {

    }

    @Override
    public void onPickFileRequested(ValueCallback<Uri[]> newUploadMessage, String[] acceptTypes) {
        Timber.e("setting upload message on activity");
        // Replaces any earlier callback still pending; only the latest one is answered when the
        // chooser returns.
        uploadMessage = newUploadMessage;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On versions before Lollipop every result, whatever its request code, shows the upload
        // failure toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only results of the file chooser request are delivered to the pending file chooser
            // callback. The callback is cleared after use so it is answered only once.
            if (requestCode != DefaultChromeClient.REQUEST_SELECT_FILE) {
                return;
            }
            if (uploadMessage == null) {
                Timber.e("upload message is null on return from activity for result. exiting");
                return;
            }
            // The result code and intent are turned into the Uri array the web page is waiting
            // for, then the callback is cleared so it is answered once.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            uploadMessage = null;
        }else {
            Toast.makeText(getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }


}

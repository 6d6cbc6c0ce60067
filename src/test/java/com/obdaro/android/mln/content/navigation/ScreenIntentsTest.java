/*
 * Opens the home screen and taps its weather alert. It then sends pushes whose click actions name
 * an image viewer, a video viewer and a video list. Each screen's content is checked, and back
 * must land on the content's subcategory in the category viewer. tapPush builds and starts each
 * push; back pops the top screen and reports the tab shown.
 */
package com.obdaro.android.mln.content.navigation;

import static com.obdaro.android.mln.content.navigation.DeepLinkTest.selectedTab;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity;
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.mln.video.FullscreenVideoViewerActivity;
import com.obdaro.mlndata.content.impl.ClickAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.Instant;

/** Click actions open each screen type with its content, with the content's subcategory and home below. */
@RunWith(RobolectricTestRunner.class)
public class ScreenIntentsTest {

    private final AppHost host = new AppHost();
    /**
     * Counts pushes so each gets a new id (1, 2, 3); DeepLinkTest shows that a repeated push opens
     * the home screen instead.
     */
    private int pushes;

    private Activity tapPush(String screenType, String content, Class<? extends Activity> screen) throws InterruptedException {
        // The JSON is joined from strings, so screenType and content must hold no quotes.
        ClickAction action = new Gson().fromJson("{\"screenType\":\"" + screenType + "\",\"contentUri\":\"" + content + "\"}", ClickAction.class);
        RouterActivity.IntentBuilder push = new RouterActivity.IntentBuilder(Instant.now());
        push.setUri(action.getContentUri(), "Pushed", null, PushType.NEWS, null, action);
        push.setPushId(action.getContentUri(), ++pushes);
        host.start(push.createIntent(RuntimeEnvironment.getApplication()));
        Activity shown = host.runUntil(screen, 1_000);
        // Pins the exact class of the screen, not just a subtype of it.
        assertEquals(screen, shown.getClass());
        return shown;
    }

    private String back() throws InterruptedException {
        host.top().onBackPressed();
        // Presses back on whatever is on top, waits for the category viewer, and returns its
        // selected tab.
        return selectedTab(host.runUntil(ViewCategoryActivity.class, 300));
    }

    @Test
    public void clickActionsOpenTheirScreenAboveTheContentsSubcategory() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Autoplay is turned off and committed before launch, so the screens opened later read it.
        MobileLocalNews.getSharedPreferences(app).edit().putString("cnt_autoplay", app.getString(R.string.disabled_value)).commit();
        host.start(AppHost.launcherIntent());
        HomeScreenActivity home = host.runUntil(HomeScreenActivity.class, 1_000);

        // The home screen's weather alert opens the subcategory its click action names.
        RecyclerView stream = home.findViewById(R.id.homescreen_fragment);
        // The host draws nothing, so the list is measured and laid out by hand at 320 by 4000 to
        // bind its rows. Without this it has no children to read.
        stream.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        stream.layout(0, 0, 320, 4000);
        // The second row is the weather alert card.
        View alert = stream.getChildAt(1);
        assertEquals("Storm warning for Sangamon County", ((TextView) alert.findViewById(R.id.alert_title)).getText().toString());
        alert.performClick();
        assertEquals("Forecast", selectedTab(host.runUntil(ViewCategoryActivity.class, 300)));

        assertEquals("Spring parade", tapPush("IMAGE_VIEWER", "mln://content/weather/photos/gallery-1", ImageViewerActivity.class).getTitle());
        assertEquals("Photos", back());
        // Autoplay is off: the viewer plays at once (its poster gives way), the video list waits for a tap.
        View poster = tapPush("VIDEO_VIEWER", "mln://content/weather/video/video-2", FullscreenVideoViewerActivity.class).findViewById(R.id.poster);
        assertEquals(View.GONE, poster.getVisibility());
        assertEquals("Video", back());
        poster = tapPush("VIDEO_GALLERY", "mln://content/weather/video/video-2", VideoStreamActivity.class).findViewById(R.id.poster);
        assertEquals(View.VISIBLE, poster.getVisibility());
        assertEquals("Video", back());
    }
}

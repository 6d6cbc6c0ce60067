/*
 * Maps a Subcategory's type to the Fragment that shows it. Each fragment gets an MlnNavUri built
 * from the category and subcategory ids, plus type-specific extras such as the first feed path, an
 * audio entry or a settings value. Types with no case, and radar when Google Play Services is
 * unavailable, fall back to UnsupportedFragment, which only shows the subcategory id.
 * SubcategoryPagerAdapter calls createSubcategoryView to build each page.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.TrafficFragment;
import com.obdaro.android.mln.app.ui.stream.gallery.fragments.GalleryStreamFragment;
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.audio.data.PlayableAudioEntry;
import com.obdaro.android.mln.audio.views.StreamingAudioFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.android.mln.weather.forecast.WeatherForecastFragment;
import com.obdaro.android.tools.data.PlayServicesUtils;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.common.base.Optional;

import java.util.Iterator;

public class SubcategoryFragmentFactory {

    /**
     * Argument key under which UnsupportedFragment keeps the subcategory id; values set through
     * setArguments are kept when the fragment is recreated.
     */
    private static final String INDEX_KEY = "index";

    /**
     * For a non-null subcategory this never returns null, because every case that leaves fragment
     * unset reaches the UnsupportedFragment fallback.
     */
    public static Fragment createSubcategoryView(
            final Context context, final String categoryId,
            final Subcategory subcategory) {
        Fragment fragment = null;
        if (null != subcategory) {
            switch (subcategory.getSubcategoryType()) {
                // Types using a MixedStreamFragment
                case ARTICLE:
                case ARTICLE_STREAM:
                case MULTI_SLIDESHOW:
                    // ARTICLE, ARTICLE_STREAM and MULTI_SLIDESHOW share this mixed stream, which
                    // receives only the navigation URI.
                    fragment = MixedStreamFragment.newInstance(
                            new MlnNavUri(categoryId, subcategory.getId())
                    );
                    break;
                // Types using a NotificationStreamFragment
                case PUSH:
                    fragment = NotificationStreamFragment.newInstance(
                            new MlnNavUri(categoryId, subcategory.getId())
                    );
                    break;
                case WEB_VIEW: {
                    // Uses the subcategory's first path as the page URL, or an empty string when
                    // it has none.
                    final String url = getPathForSubcategory(subcategory);
                    fragment = WebViewFragment.newInstance(
                            new MlnNavUri(categoryId, subcategory.getId()), url);
                }
                break;
                case TRAFFIC:
                    fragment = TrafficFragment.newInstance(
                            new MlnNavUri(categoryId, subcategory.getId()));
                    break;
                case SLIDESHOW: {

                    // Passes true here, while VIDEO below passes false; both stream fragments
                    // otherwise take the same URI.
                    fragment = GalleryStreamFragment.newInstance(
                            new MlnNavUri(categoryId, subcategory.getId()),
                            true
                    );
                    break;
                }
                case VIDEO:
                    fragment = VideoStreamFragment.newInstance(
                            new MlnNavUri(categoryId, subcategory.getId()),
                            false
                    );
                    break;
                case LIVE_VIDEO_STREAM:
                    // Besides the URI, it gets the first path (or an empty string), the default
                    // image, the push info and the name.
                    fragment = LiveVideoFragment.newInstance(
                            new MlnNavUri(categoryId, subcategory.getId()),
                            getPathForSubcategory(subcategory),
                            subcategory.getDefaultImage(),
                            subcategory.getPushInfo(),
                            subcategory.getName()
                    );
                    break;
                case WEATHER:
                    // Takes no navigation URI; Optional.absent() is its only argument.
                    fragment = WeatherForecastFragment.newInstance(Optional.absent());
                    break;
                case RADAR:
                    // Without Google Play Services no radar fragment is created, so this case ends
                    // at the UnsupportedFragment fallback.
                    if (PlayServicesUtils.isGooglePlayServicesAvailable(context)) {
                        fragment = MobileLocalNews.getWeatherModule()
                                .getRadarProvider()
                                .newRadarFragment(null);
                    }
                    break;
                case AUDIO_STREAM:
                    // This navigation URI takes its category id from the subcategory's parent
                    // instead of the categoryId argument, and the entry carries the localized
                    // streaming string from resources.
                    PlayableAudioEntry entry = new PlayableAudioEntry(
                            getPathForSubcategory(subcategory),
                            subcategory.getImageUrl(),
                            context.getString(R.string.streaming),
                            subcategory.getName(),
                            subcategory,
                            new MlnNavUri(subcategory.getParent().getId(), subcategory.getId())
                    );
                    fragment = StreamingAudioFragment.newInstance(entry);
                    break;
                case UGC:
                    // A missing UGC_EMAILS setting becomes an empty string, so the fragment always
                    // receives a non-null value.
                    String ugcEmails = MobileLocalNews.getSettingRetriever()
                            .getSettingForKey("UGC_EMAILS").or("");
                    fragment = UGCFragment.newInstance(
                            new MlnNavUri(categoryId, subcategory.getId()),
                            ugcEmails);
                    break;
                default:
                    break;
            }
        }
        if (fragment == null) {
            // no fragment for this type, show a placeholder naming the subcategory id
            fragment = UnsupportedFragment.newInstance(subcategory.getId());
        }
        return fragment;
    }

    /**
     * Only the first path in iteration order is used; an empty collection yields "".
     */
    private static String getPathForSubcategory(final Subcategory subcategory) {
        String url = "";
        final Iterator<String> paths = subcategory.getPaths().iterator();
        if (paths.hasNext()) {
            url = paths.next();
        }
        return url;
    }


    /**
     * Placeholder page that shows "Unsupported " followed by the id stored under INDEX_KEY.
     */
    public static class UnsupportedFragment extends Fragment {
        public static UnsupportedFragment newInstance(String index) {
            UnsupportedFragment f = new UnsupportedFragment();

            Bundle args = new Bundle();
            args.putString(INDEX_KEY, index);
            f.setArguments(args);

            return f;
        }

        public String getShownIndex() {
            return getArguments().getString(INDEX_KEY);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // With no parent container there is nothing to attach a view to, so none is created.
            if (container == null) {
                return null;
            }

            TextView tv = new TextView(getActivity());
            // Converts 4 dp to pixels for the screen density and truncates the result, so at a
            // density of 2.0 each side gets 8 px.
            int padding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 4,
                    getActivity().getResources().getDisplayMetrics());
            tv.setPadding(padding, padding, padding, padding);
            tv.setText("Unsupported " + getShownIndex());

            return tv;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putString("FAKE_KEY", "FAKE_VALUE");
            super.onSaveInstanceState(outState);
        }
    }

}

/*
 * Collects stream adapter extensions into one ordered list, where each extension ties a stream
 * data class to a presenter factory and a view holder factory. Callers chain the registration
 * methods, since each returns this, and then call createExtensions to get the result. All state
 * lives in a single Guava list builder, so the order of calls sets the order of the list. Several
 * methods register more than one extension for the same data class, differing only in the flags or
 * constants passed to the factories.
 */
package com.obdaro.android.mln.app.ui.stream.util;

import android.content.SharedPreferences;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpAdStreamData;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpAdStreamDisplayData;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpBoxAdPresenter;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpBoxAdViewHolder;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpStreamAdViewHolder;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpStreamDisplayAdPresenter;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpStreamDisplayAdViewHolder;
import com.obdaro.android.mln.ads.networks.facebook.FacebookStreamAdPresenter;
import com.obdaro.android.mln.ads.networks.facebook.FacebookStreamAdViewHolder;
import com.obdaro.android.mln.ads.networks.facebook.FacebookStreamData;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnBoxAdPresenter;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnBoxAdViewHolder;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnFeedAdPresenter;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnFeedAdViewHolder;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnStreamData;
import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData;
import com.obdaro.android.mln.ads.networks.nativo.stream.NativoStreamAdPresenter;
import com.obdaro.android.mln.ads.networks.nativo.stream.NativoStreamAdViewHolder;
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonData;
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonPresenter;
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonViewHolder;
import com.obdaro.android.mln.app.fragment.pushsettings.text.TextData;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleStreamData;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.content.article.NotificationTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.article.NotificationTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseStreamData;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellPresenter;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellViewHolder;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellData;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellPresenter;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellViewHolder;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData;
import com.obdaro.android.mln.app.ui.stream.newslist.NewsListData;
import com.obdaro.android.mln.app.ui.stream.newslist.NewsListPresenter;
import com.obdaro.android.mln.app.ui.stream.newslist.NewsListViewHolder;
import com.obdaro.android.mln.app.ui.stream.presenters.CategoryTilePresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.ContentAlertPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.LiveTilePresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperPresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperViewHolder;
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicPresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicViewHolder;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollablePresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableViewHolder;
import com.obdaro.android.mln.app.ui.stream.subscription.SubscriptionPresenter;
import com.obdaro.android.mln.app.ui.stream.subscription.SubscriptionViewHolder;
import com.obdaro.android.mln.app.ui.stream.video.VideoData;
import com.obdaro.android.mln.app.ui.stream.video.VideoPresenter;
import com.obdaro.android.mln.app.ui.stream.video.VideoViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.AppAlertViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.CategoryViewHolder;
import com.obdaro.android.mln.weather.data.ObservableWeatherState;
import com.obdaro.android.mln.weather.homescreen.WeatherStreamData;
import com.obdaro.android.mln.weather.homescreen.WeatherStreamPresenter;
import com.obdaro.android.mln.weather.homescreen.WeatherViewHolder;
import com.obdaro.android.mln.weather.location.items.TutorialPresenter;
import com.obdaro.android.mln.weather.location.items.TutorialStreamData;
import com.obdaro.android.mln.weather.location.items.TutorialViewHolder;
import com.obdaro.android.mln.weather.location.items.WeatherLocationPresenter;
import com.obdaro.android.mln.weather.location.items.WeatherLocationStreamData;
import com.obdaro.android.mln.weather.location.items.WeatherLocationViewHolder;
import com.obdaro.android.mln.weather.location.items.WeatherUnitPresenter;
import com.obdaro.android.mln.weather.location.items.WeatherUnitStreamData;
import com.obdaro.android.mln.weather.location.items.WeatherUnitViewHolder;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.collect.ImmutableList;
import com.newscycle.android.mln.streams.adapter.StreamAdapter;
import com.newscycle.android.mln.streams.adapter.StreamRouter;

import java.util.List;

import rx.Observable;

public class StreamExtensionBuilder {

    /**
     * Every registration method appends to this builder in call order. The list keeps duplicates,
     * so calling a method twice registers its extensions twice. Guava's builder rejects null
     * elements, but every element added here is newly constructed.
     */
    private ImmutableList.Builder<StreamAdapter.Extension> builder = new ImmutableList.Builder<>();

    /**
     * The service, the visibility observable and the preferences all go only to the presenter
     * factory. The view holder factory is the shared AppAlertViewHolder.FACTORY, which
     * liveTileAlert also uses.
     */
    public StreamExtensionBuilder contentAlert(ContentAlertService alertService,
                                               Observable<String> visibleOs,
                                               SharedPreferences alertPreferences) {
        builder.add(new StreamAdapter.Extension<>(ContentAlertStreamData.class, new ContentAlertPresenter.Factory(alertService, visibleOs, alertPreferences), AppAlertViewHolder.FACTORY));
        return this;
    }

    /**
     * Live tile alerts reuse the same AppAlertViewHolder.FACTORY as content alerts, so the two
     * kinds differ only in data class and presenter factory.
     */
    public StreamExtensionBuilder liveTileAlert(AppAlertService appAlertService,
                                                Observable<String> visibleObservable) {
        builder.add(new StreamAdapter.Extension<>(LiveTileStreamData.class, new LiveTilePresenter.Factory(appAlertService, visibleObservable), AppAlertViewHolder.FACTORY));
        return this;
    }

    /**
     * Adds two CategoryTileData extensions by chaining the one-flag overload on itself: shouldGray
     * true first, then false.
     */
    public StreamExtensionBuilder categoryTile() {
        return categoryTile(true)
                .categoryTile(false);
    }

    /**
     * The flag reaches only the presenter factory, and both variants share
     * CategoryViewHolder.FACTORY. A call with true and a call with false therefore add two entries
     * for the same data class and view holder.
     */
    public StreamExtensionBuilder categoryTile(boolean shouldGray) {
        builder.add(new StreamAdapter.Extension<>(CategoryTileData.class, new CategoryTilePresenter.Factory(shouldGray), CategoryViewHolder.FACTORY));
        return this;
    }

    /**
     * The mutable channel manager and the weather module are handed to the presenter factory. The
     * view holder factory takes no arguments.
     */
    public StreamExtensionBuilder weatherTile(WeatherModule weatherModule,
                                              ChannelManager.Mutable<WeatherContentChannel> currentChannel) {
        builder.add(new StreamAdapter.Extension<>(WeatherStreamData.class,
                new WeatherStreamPresenter.Factory(weatherModule, currentChannel),
                WeatherViewHolder.FACTORY));
        return this;
    }

    /**
     * Adds two NewsListData extensions, first with flag true and then with false. Each time the
     * same flag goes to both the presenter factory and the view holder factory, so every pair
     * stays matched. Both presenters share the one contentRetriever.
     */
    public StreamExtensionBuilder newsList(ContentRetriever contentRetriever) {
        builder.add(new StreamAdapter.Extension<>(NewsListData.class,
                new NewsListPresenter.Factory(contentRetriever, true),
                new NewsListViewHolder.Factory(true)));
        builder.add(new StreamAdapter.Extension<>(NewsListData.class,
                new NewsListPresenter.Factory(contentRetriever, false),
                new NewsListViewHolder.Factory(false)));
        return this;
    }

    /**
     * Adds six ad extensions. There are two for DfpAdStreamData: presenter flag false with the
     * tile view holder, then flag true with the full-span one. Then come one Mln box, one DFP
     * display with view holder arguments (false, true), and two for FacebookStreamData that differ
     * only in the presenter flag and both use factory(false). No Nativo extension is added, unlike
     * streamAds.
     */
    public StreamExtensionBuilder homescreenBoxAd() {
        builder.add(new StreamAdapter.Extension<>(DfpAdStreamData.class,
                new DfpBoxAdPresenter.Factory(false),
                DfpBoxAdViewHolder.TILE_FACTORY));
        builder.add(new StreamAdapter.Extension<>(DfpAdStreamData.class,
                new DfpBoxAdPresenter.Factory(true),
                DfpBoxAdViewHolder.FULL_SPAN_FACTORY));

        // Both the presenter and the view holder factory here are INSTANCE singletons reached
        // through a FACTORY member, not newly constructed objects.
        builder.add(new StreamAdapter.Extension<>(MlnStreamData.Box.class,
                MlnBoxAdPresenter.FACTORY.INSTANCE, MlnBoxAdViewHolder.FACTORY.INSTANCE));
        builder.add(new StreamAdapter.Extension<>(DfpAdStreamDisplayData.class,
                new DfpStreamDisplayAdPresenter.Factory(true),
                DfpStreamDisplayAdViewHolder.factory(false, true)));

        builder.add(new StreamAdapter.Extension<>(FacebookStreamData.class,
                new FacebookStreamAdPresenter.Factory(false),
                FacebookStreamAdViewHolder.factory(false)));
        builder.add(new StreamAdapter.Extension<>(FacebookStreamData.class,
                new FacebookStreamAdPresenter.Factory(true),
                FacebookStreamAdViewHolder.factory(false)));
        return this;
    }

    /**
     * Adds one extension per ad data class: Mln feed, DFP, DFP display, Facebook and Nativo, five
     * in all. shouldGray reaches only the view holder factories. The DFP, display and Facebook
     * presenter factories are always given true. If homescreenBoxAd is also called on the same
     * builder, the DFP, display and Facebook data classes get further entries.
     */
    public StreamExtensionBuilder streamAds(boolean shouldGray) {
        builder.add(new StreamAdapter.Extension<>(MlnStreamData.Feed.class,
                MlnFeedAdPresenter.FACTORY.INSTANCE, new MlnFeedAdViewHolder.Factory(shouldGray)));
        builder.add(new StreamAdapter.Extension<>(DfpAdStreamData.class,
                new DfpBoxAdPresenter.Factory(true),
                DfpStreamAdViewHolder.factory(shouldGray)));
        builder.add(new StreamAdapter.Extension<>(DfpAdStreamDisplayData.class,
                new DfpStreamDisplayAdPresenter.Factory(true),
                DfpStreamDisplayAdViewHolder.factory(shouldGray, false)));
        builder.add(new StreamAdapter.Extension<>(FacebookStreamData.class,
                new FacebookStreamAdPresenter.Factory(true),
                FacebookStreamAdViewHolder.factory(shouldGray)));
        builder.add(new StreamAdapter.Extension<>(NativoStreamData.class,
                NativoStreamAdPresenter.FACTORY, NativoStreamAdViewHolder.factory(shouldGray)));
        return this;
    }

    public StreamExtensionBuilder imageTeaseCells() {
        // Loops over every DisplayFormat constant in declaration order and adds one extension for
        // each. A new enum constant is therefore registered here without any change to this
        // method.
        for (GalleryTeaseStreamData.DisplayFormat format : GalleryTeaseStreamData.DisplayFormat.values()) {
            imageTeaseCell(format);
        }
        // imageTeaseCell returns this too, so returning this after the loop gives callers the same
        // object to keep chaining.
        return this;
    }

    /**
     * The one format value goes to both the presenter factory and the view holder factory, so the
     * pair always matches.
     */
    public StreamExtensionBuilder imageTeaseCell(GalleryTeaseStreamData.DisplayFormat format) {
        builder.add(new StreamAdapter.Extension<>(GalleryTeaseStreamData.class,
                new GalleryTeasePresenter.Factory(format),
                GalleryTeaseViewHolder.factory(format)));
        return this;
    }

    /**
     * Adds eight ArticleStreamData extensions, one for each mix of the snappable flag with IMAGE,
     * AUDIO, VIDEO or null for no media type. The list follows the chain: the snappable group puts
     * AUDIO before VIDEO, the non-snappable group puts VIDEO before AUDIO.
     */
    public StreamExtensionBuilder articleCells() {
        return articleTease(true, MediaItem.MediaType.IMAGE)
                .articleTease(true, MediaItem.MediaType.AUDIO)
                .articleTease(true, MediaItem.MediaType.VIDEO)
                .articleTease(true, null)
                .articleTease(false, MediaItem.MediaType.IMAGE)
                .articleTease(false, MediaItem.MediaType.VIDEO)
                .articleTease(false, MediaItem.MediaType.AUDIO)
                .articleTease(false, null);
    }

    /**
     * isSnappable and mediaType both go to the presenter factory and the view holder factory.
     * mediaType may be null, as articleCells passes it. notificationTeaseCell also registers
     * ArticleStreamData, with different factories.
     */
    public StreamExtensionBuilder articleTease(boolean isSnappable, MediaItem.MediaType mediaType) {
        builder.add(new StreamAdapter.Extension<>(ArticleStreamData.class,
                new ArticleTeasePresenter.Factory(isSnappable, mediaType),
                new ArticleTeaseViewHolder.Factory(isSnappable, mediaType)));
        return this;
    }

    /**
     * The date presenter factory is paired with DateTopperViewHolder.Factory, and textCell uses
     * the same view holder factory for text cells.
     */
    public StreamExtensionBuilder dateTopper() {
        builder.add(new StreamAdapter.Extension<>(DateTopperData.class,
                new DateTopperPresenter.DateFactory(),
                new DateTopperViewHolder.Factory()));
        return this;
    }

    /**
     * TextData uses the date topper's view holder factory, and only the presenter factory
     * (TextFactory instead of DateFactory) differs from dateTopper.
     */
    public StreamExtensionBuilder textCell() {
        builder.add(new StreamAdapter.Extension<>(TextData.class,
                new DateTopperPresenter.TextFactory(),
                new DateTopperViewHolder.Factory()));
        return this;
    }

    /**
     * Neither factory takes arguments, so each call adds an identical extension for ButtonData.
     */
    public StreamExtensionBuilder buttonCell() {
        builder.add(new StreamAdapter.Extension<>(ButtonData.class,
                new ButtonPresenter.Factory(),
                new ButtonViewHolder.Factory()));
        return this;
    }

    /**
     * PushTopicData is also registered by pushTopicCard, with a different presenter and view
     * holder pair. isFcm goes only to the view holder factory.
     */
    public StreamExtensionBuilder subscriptionCell(Boolean isFcm) {
        builder.add(new StreamAdapter.Extension<>(PushTopicData.class,
                new SubscriptionPresenter.Factory(),
                new SubscriptionViewHolder.Factory(isFcm)));
        return this;
    }

    /**
     * A second registration for ArticleStreamData, beside articleTease. supportsPartialSnap goes
     * to the presenter factory and isFcm to the view holder factory.
     */
    public StreamExtensionBuilder notificationTeaseCell(Boolean isFcm, Boolean supportsPartialSnap) {
        builder.add(new StreamAdapter.Extension<>(ArticleStreamData.class,
                new NotificationTeasePresenter.Factory(supportsPartialSnap),
                new NotificationTeaseViewHolder.Factory(isFcm)));
        return this;
    }

    /**
     * Both factories here are built with no arguments.
     */
    public StreamExtensionBuilder scrollableCell() {
        builder.add(new StreamAdapter.Extension<>(ScrollableData.class,
                new ScrollablePresenter.Factory(),
                new ScrollableViewHolder.Factory()));
        return this;
    }

    /**
     * Same data class as subscriptionCell, with push topic factories. isFcm again reaches only the
     * view holder factory.
     */
    public StreamExtensionBuilder pushTopicCard(Boolean isFcm) {
        builder.add(new StreamAdapter.Extension<>(PushTopicData.class,
                new PushTopicPresenter.Factory(),
                new PushTopicViewHolder.Factory(isFcm)));
        return this;
    }

    /**
     * Gallery image cells use a new presenter factory and the static
     * GalleryCellViewHolder.FACTORY.
     */
    public StreamExtensionBuilder imageCell() {
        builder.add(new StreamAdapter.Extension<>(GalleryImageData.class,
                new GalleryCellPresenter.Factory(),
                GalleryCellViewHolder.FACTORY));
        return this;
    }

    /**
     * Gallery header cells follow the same pattern: a new presenter factory plus a static view
     * holder FACTORY.
     */
    public StreamExtensionBuilder headerCell() {
        builder.add(new StreamAdapter.Extension<>(GalleryHeaderCellData.class,
                new GalleryHeaderCellPresenter.Factory(),
                GalleryHeaderCellViewHolder.FACTORY));
        return this;
    }

    /**
     * The view holder factory comes from a getter, getFACTORY(), not from a field as in the
     * gallery methods above.
     */
    public StreamExtensionBuilder videoCell() {
        builder.add(new StreamAdapter.Extension<>(VideoData.class,
                new VideoPresenter.Factory(),
                VideoViewHolder.getFACTORY()));
        return this;
    }

    public StreamExtensionBuilder weatherLocationList(WeatherLocationViewHolder.OnSelectedListener onSelectedListener,
                                                      ObservableWeatherState observableWeatherState,
                                                      ChannelManager<WeatherContentChannel> channelManager,
                                                      WeatherService weatherService, WeatherUnitPresenter.LocationAdder adder) {
        // Both extensions here share the observableWeatherState. The location rows also get the
        // channel manager and weather service in their presenter, and the listener plus
        // BuildConfig.TEST_MODE in their view holder factory.
        builder.add(new StreamAdapter.Extension<>(WeatherLocationStreamData.class,
                new WeatherLocationPresenter.Factory(observableWeatherState, channelManager, weatherService),
                new WeatherLocationViewHolder.Factory(onSelectedListener, BuildConfig.TEST_MODE)));
        // Unit rows get the same weather state and the adder in their presenter factory. Their
        // view holder factory takes no arguments.
        builder.add(new StreamAdapter.Extension<>(WeatherUnitStreamData.class,
                new WeatherUnitPresenter.Factory(observableWeatherState, adder),
                new WeatherUnitViewHolder.Factory()));
        return this;
    }

    /**
     * Adds two TutorialStreamData extensions that differ only in the constant given to the
     * presenter factory: INFORM_ALERTS, then REQUEST_LOCATION. Each view holder factory is built
     * with the same acceptor.
     */
    public StreamExtensionBuilder tutorials(StreamRouter.Acceptor acceptor) {
        builder.add(new StreamAdapter.Extension<>(TutorialStreamData.class,
                new TutorialPresenter.Factory(TutorialStreamData.INFORM_ALERTS),
                new TutorialViewHolder.Factory(acceptor)));
        builder.add(new StreamAdapter.Extension<>(TutorialStreamData.class,
                new TutorialPresenter.Factory(TutorialStreamData.REQUEST_LOCATION),
                new TutorialViewHolder.Factory(acceptor)));
        return this;
    }

    /**
     * Guava's build returns an immutable list of everything added so far, in call order. The
     * builder is not reset, so registrations after this call followed by another createExtensions
     * give a list holding both the earlier and the later extensions. The list returned earlier
     * does not change.
     */
    public List<StreamAdapter.Extension> createExtensions() {
        return builder.build();
    }
}

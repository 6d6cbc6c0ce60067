package com.obdaro.android.mln.app.presenter

import android.content.Context
import com.google.common.base.Optional
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.newscycle.android.mln.streams.adapter.StreamData
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData
import com.obdaro.android.mln.app.ui.stream.newslist.NewsListData
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.weather.homescreen.WeatherStreamData
import com.obdaro.mlndata.alerts.AppAlertService
import com.obdaro.mlndata.alerts.ContentAlertService
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.uri.MlnNavUri
import rx.Observable
import rx.subjects.PublishSubject

/**
 * The home screen's stream: the live tile, an alert slot for each category's first subcategory,
 * the weather tile when shown, the front-page ad, with FRONT_PAGE_STYLE "NEWS_LIST" the headlines
 * of the first subcategory with a feed, then a tile per category in a checkerboard of gray and
 * plain.
 */
class HomeScreenPresenter(
        categories: List<Category>,
        pushInteractor: PushNotificationInteractor,
        frontPageAd: Optional<AdResponse.Stream>,
        showWeatherWidget: Boolean,
        frontPageStyle: String?,
        useWideArticleLayout: Boolean,
        context: Context
) {
    /**
     * A PublishSubject keeps nothing, so resumes before the alert cells subscribe are not
     * replayed.
     */
    private val resumes = PublishSubject.create<String>()

    /** Asks the alert cells to look again: on each resume and on each push. */
    private val refresh: Observable<String> = resumes.mergeWith(pushInteractor.pushTopics())

    val extensions: List<StreamAdapter.Extension<*, *, *>>
    val streamData: List<StreamData>

    init {
        val network = MobileLocalNews.getNetworkService()
        val settings = MobileLocalNews.getSettingRetriever()
        val builder = StreamExtensionBuilder()
                .liveTileAlert(AppAlertService(network, settings), refresh)
                .contentAlert(ContentAlertService(network, settings), refresh, MobileLocalNews.getSharedPreferences(context))
                .categoryTile()
                .newsList(MobileLocalNews.getContentRetriever())
                .homescreenBoxAd()
        // The live tile always comes first.
        val data = mutableListOf<StreamData>(LiveTileStreamData())
        // A category with no subcategories gets no alert slot.
        categories.mapNotNullTo(data) { category ->
            category.subcategories.firstOrNull()?.let { ContentAlertStreamData(MlnNavUri(category.id, it.id)) }
        }
        if (showWeatherWidget) {
            // The weather extension is registered only when its cell is added.
            builder.weatherTile(MobileLocalNews.getWeatherModule(), MobileLocalNews.getPushModule().pushManager.weatherManager)
            data.add(WeatherStreamData())
        }
        if (frontPageAd.isPresent) {
            data.add(frontPageAd.get().streamData)
        }
        // Case is ignored, so "news_list" matches too; a null style never does.
        if (STYLE_NEWS_LIST.equals(frontPageStyle, ignoreCase = true)) {
            // The first subcategory with paths across all categories in order; when there is none,
            // no list is added.
            categories.flatMap { it.subcategories }.firstOrNull { it.paths.isNotEmpty() }
                    ?.let { data.add(NewsListData(it, useWideArticleLayout)) }
        }
        // For i = 0..5 the flag is false, true, true, false, false, true: in two columns each row
        // flips the last.
        categories.forEachIndexed { i, category -> data.add(CategoryTileData(category, (i / 2 + i) % 2 == 1)) }
        // Built last, so the weather extension added above is included.
        extensions = builder.createExtensions()
        streamData = data
    }

    /** Called as the home screen comes back: the alert cells ask for their alerts again. */
    fun refreshSubscriptions(context: Context) {
        resumes.onNext(context.javaClass.simpleName)
    }

    companion object {
        const val STYLE_NEWS_LIST = "NEWS_LIST"
    }
}

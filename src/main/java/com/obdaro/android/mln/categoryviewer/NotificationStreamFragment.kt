/*
 * Turns a push subcategory's articles into notification cells, with a date header before each run
 * of articles published on the same local day.
 */
package com.obdaro.android.mln.categoryviewer

import androidx.fragment.app.Fragment
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleStreamData
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperData
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.streams.adapter.StreamData
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId

/** A push subcategory: the articles of the pushed feeds as notification teases, under a header per day. */
class NotificationStreamFragment : MixedStreamFragment() {

    /**
     * The tease cells are told whether an FCM push token is present; a missing push module counts
     * as no token.
     */
    override fun extensions(): StreamExtensionBuilder = StreamExtensionBuilder().dateTopper()
            .notificationTeaseCell(MobileLocalNews.getPushModule()?.fcmPushToken?.isPresent == true, false)

    override fun toStreamData(articles: List<Article>): List<StreamData> {
        val data = mutableListOf<StreamData>()
        var day: LocalDate? = null
        for (article in articles) {
            // The day is taken in the device's time zone, so which header an article falls under
            // can change with it.
            val published = article.published?.atZone(ZoneId.systemDefault())?.toLocalDate()
            // An article with no publication date gets no header and does not reset the current
            // day. Order is not checked, so days A, B, A give three headers.
            if (published != null && published != day) {
                day = published
                data.add(DateTopperData(published))
            }
            data.add(ArticleStreamData(article, articleUri(article), false))
        }
        return data
    }

    companion object {
        @JvmStatic
        fun newInstance(uri: MlnUri): Fragment =
                NotificationStreamFragment().apply { arguments = SubcategoryBaseFragment.createArguments(uri) }
    }
}

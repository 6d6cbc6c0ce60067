/*
 * Feeds a VideoData into a VideoViewHolder: the title, an age derived from the article's publish
 * time, the poster URL, and a click listener that hands the data to its own onPlay callback.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.text.format.DateUtils
import android.view.View
import com.newscycle.android.mln.streams.adapter.StreamAdapter

/** Shows a video's title, age and poster; a tap plays it. */
class VideoPresenter(private val data: VideoData) : StreamAdapter.Presenter<VideoViewHolder> {

    override fun attachView(view: VideoViewHolder) {
        // With no publish time the age is null. Otherwise the age is relative to now, so a video
        // published two hours ago reads "2 hours ago".
        view.show(data.videoTitle, data.article.published?.let { DateUtils.getRelativeTimeSpanString(it.toEpochMilli()) },
                data.imageUrl, View.OnClickListener { data.onPlay(data) })
    }

    override fun detach() {}

    override fun getViewType(): Class<VideoViewHolder> = VideoViewHolder::class.java

    class Factory : StreamAdapter.PresenterFactory<VideoData, VideoViewHolder, VideoPresenter> {
        override fun createPresenter(data: VideoData) = VideoPresenter(data)

        override fun canCreate(data: VideoData) = true
    }
}

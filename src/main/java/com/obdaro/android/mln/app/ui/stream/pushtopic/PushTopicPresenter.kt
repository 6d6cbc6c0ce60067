package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.app.ui.stream.subscription.SubscriptionPresenter

/** A channel offered in a scroller of cards: once subscribed to, its card leaves the scroller. */
class PushTopicPresenter(data: PushTopicData) : SubscriptionPresenter(data) {

    override fun onSubscribedChanged(subscribed: Boolean) {
        super.onSubscribedChanged(subscribed)
        // The base call stores the choice first. Only subscribing removes the card; switching off
        // leaves it in the row.
        if (subscribed) data.removeSelf()
    }

    class Factory : StreamAdapter.PresenterFactory<PushTopicData, SubscriptionPresenter.View, PushTopicPresenter> {
        override fun createPresenter(data: PushTopicData) = PushTopicPresenter(data)

        override fun canCreate(data: PushTopicData) = true
    }
}

/*
 * Binds a push channel to a switch view. attachView fills in the name and state, then listens for
 * the user's changes and writes them back to PushTopicData through onSubscribedChanged, which
 * subclasses such as PushTopicPresenter extend.
 */
package com.obdaro.android.mln.app.ui.stream.subscription

import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData

/** A push channel with a switch that subscribes to it. */
open class SubscriptionPresenter(protected val data: PushTopicData) : StreamAdapter.Presenter<SubscriptionPresenter.View> {

    interface View {
        fun setName(name: String)

        fun setSubscribed(subscribed: Boolean)

        fun setOnSubscribedChanged(listener: ((Boolean) -> Unit)?)
    }

    override fun attachView(view: View) {
        // The listener is cleared first. Otherwise setting the checked state of a recycled view
        // would fire the previous item's callback and change that channel's subscription.
        view.setOnSubscribedChanged(null)
        view.setName(data.channel.name ?: data.channel.id)
        view.setSubscribed(data.isSubscribed)
        view.setOnSubscribedChanged(::onSubscribedChanged)
    }

    protected open fun onSubscribedChanged(subscribed: Boolean) = data.setSubscribed(subscribed)

    override fun detach() {
    }

    override fun getViewType(): Class<View> = View::class.java

    class Factory : StreamAdapter.PresenterFactory<PushTopicData, View, SubscriptionPresenter> {
        override fun createPresenter(data: PushTopicData) = SubscriptionPresenter(data)

        override fun canCreate(data: PushTopicData) = true
    }
}

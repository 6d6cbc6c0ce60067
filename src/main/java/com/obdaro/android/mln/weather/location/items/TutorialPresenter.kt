/*
 * Picks the strings a tutorial card shows from its kind and passes them, with the card data, to
 * the view. It keeps no state, so detach has nothing to undo. Each Factory claims only cards whose
 * tutorial value equals the constant it was built with.
 */
package com.obdaro.android.mln.weather.location.items

import androidx.annotation.StringRes
import com.obdaro.android.mln.R
import com.newscycle.android.mln.streams.adapter.StreamAdapter

class TutorialPresenter(private val data: TutorialStreamData) : StreamAdapter.Presenter<TutorialPresenter.View> {

    interface View {
        fun showTutorial(data: TutorialStreamData, @StringRes message: Int, @StringRes action: Int)
    }

    /**
     * Any value other than INFORM_ALERTS gets the location-permission message and allow button,
     * including REQUEST_LOCATION and any unknown number.
     */
    override fun attachView(view: View) = if (data.tutorial == TutorialStreamData.INFORM_ALERTS) {
        view.showTutorial(data, R.string.weather_tutorial_alerts, R.string.weather_tutorial_ok)
    } else {
        view.showTutorial(data, R.string.weather_tutorial_location, R.string.weather_tutorial_allow)
    }

    override fun detach() {}

    override fun getViewType() = View::class.java

    /** Presents the one tutorial given. */
    class Factory(private val tutorial: Int) : StreamAdapter.PresenterFactory<TutorialStreamData, View, TutorialPresenter> {
        override fun createPresenter(data: TutorialStreamData) = TutorialPresenter(data)

        override fun canCreate(data: TutorialStreamData) = data.tutorial == tutorial
    }
}

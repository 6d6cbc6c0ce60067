/*
 * One presenter holds text that is ready to show, and two factories feed it. DateFactory formats a
 * DateTopperData's day with DAY, and TextFactory passes a TextData's text through unchanged. Both
 * accept every item of their type and share DateTopperViewHolder.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.obdaro.android.mln.app.fragment.pushsettings.text.TextData
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import org.threeten.bp.format.DateTimeFormatter

/** Shows a date topper's day, or a text cell's text, in the header cell. */
class DateTopperPresenter(private val text: CharSequence) : StreamAdapter.Presenter<DateTopperViewHolder> {

    override fun attachView(view: DateTopperViewHolder) = view.setText(text)

    override fun detach() {}

    override fun getViewType(): Class<DateTopperViewHolder> = DateTopperViewHolder::class.java

    class DateFactory : StreamAdapter.PresenterFactory<DateTopperData, DateTopperViewHolder, DateTopperPresenter> {
        /**
         * The day is formatted once, when the presenter is created, not at each attach.
         */
        override fun createPresenter(data: DateTopperData) = DateTopperPresenter(data.date.format(DAY))

        override fun canCreate(data: DateTopperData) = true
    }

    class TextFactory : StreamAdapter.PresenterFactory<TextData, DateTopperViewHolder, DateTopperPresenter> {
        override fun createPresenter(data: TextData) = DateTopperPresenter(data.text)

        override fun canCreate(data: TextData) = true
    }

    private companion object {
        /**
         * Gives the full weekday name, the full month name and the day of the month without
         * padding, with no year. The formatter uses the default locale.
         */
        val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, MMMM d")
    }
}

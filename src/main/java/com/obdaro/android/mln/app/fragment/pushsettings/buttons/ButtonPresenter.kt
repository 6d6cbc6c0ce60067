/*
 * Binds a ButtonData to any view offering setButton, handing over its label and click action on
 * attach. The factory accepts every ButtonData. detach has nothing to release because the
 * presenter holds no subscription.
 */
package com.obdaro.android.mln.app.fragment.pushsettings.buttons

import com.newscycle.android.mln.streams.adapter.StreamAdapter

class ButtonPresenter(private val data: ButtonData) : StreamAdapter.Presenter<ButtonPresenter.View> {

    interface View {
        fun setButton(text: String, onClick: () -> Unit)
    }

    override fun attachView(view: View) = view.setButton(data.text, data.onClick)

    override fun detach() {
    }

    override fun getViewType(): Class<View> = View::class.java

    class Factory : StreamAdapter.PresenterFactory<ButtonData, View, ButtonPresenter> {
        override fun createPresenter(data: ButtonData) = ButtonPresenter(data)

        override fun canCreate(data: ButtonData) = true
    }
}

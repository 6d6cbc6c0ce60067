package com.obdaro.android.mln.app.interactor

import com.obdaro.android.mln.content.data.PushMessage
import rx.Observable

/** Tells the home screen when pushes arrive. */
interface PushNotificationInteractor {

    /** Emits a topic for each push received while subscribed. */
    fun pushTopics(): Observable<String>

    class Impl(private val messages: Observable<PushMessage>) : PushNotificationInteractor {
        // Every push maps to the same topic; the message itself is not used.
        override fun pushTopics(): Observable<String> = messages.map { TOPIC_PUSH }
    }

    companion object {
        const val TOPIC_PUSH = "push"
    }
}

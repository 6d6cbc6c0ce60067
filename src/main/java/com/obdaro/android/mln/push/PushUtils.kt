package com.obdaro.android.mln.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.newscycle.android.mln.views.picasso.RoundedSquareTransform
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.MLNSession
import rx.Single

object PushUtils {

    /** Booleans, true when unset: the settings screen's sound and vibrate switches. */
    const val SETTING_SOUND = "PREFS_SETTINGS_NOTIFICATION_SOUND"
    const val SETTING_VIBRATE = "PREFS_SETTINGS_NOTIFICATION_VIBRATE"

    /** The device's Firebase instance-id token; an error when Firebase is not set up or gives none. */
    fun getInstanceId(context: Context): Single<String> = Single.fromEmitter { emitter ->
        FirebaseApp.initializeApp(context)
        FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener { emitter.onSuccess(it.token) }
                .addOnFailureListener { emitter.onError(it) }
    }

    /** Turns push on; the push manager keeps the switch and tells the push backend. */
    fun optIn(session: MLNSession) = setPushEnabled(session, true)

    /**
     * Turns push off the same way optIn turns it on.
     */
    fun optOut(session: MLNSession) = setPushEnabled(session, false)

    private fun setPushEnabled(session: MLNSession, enabled: Boolean) {
        MobileLocalNews.getPushModule().pushManager.setPushEnabled(enabled)
        // This becomes an InternalEvent, so only recorders that take any Event see it.
        session.recordEvent(session.eventFactory.createInternalEvent("PushUtils", if (enabled) "Push opt-in" else "Push opt-out"))
    }
}

/** Large notification icons: rounded squares. */
fun createRoundedSquareTransform(): RoundedSquareTransform = RoundedSquareTransform(0.15f)

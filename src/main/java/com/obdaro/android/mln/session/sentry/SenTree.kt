package com.obdaro.android.mln.session.sentry

import android.util.Log

import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder

import timber.log.Timber

/**
 * Turns Timber logs of level INFO and above into Sentry breadcrumbs, so a crash report shows what
 * led to it.
 */
class SenTree : Timber.Tree() {
    /**
     * VERBOSE and DEBUG logs never reach log.
     */
    override fun isLoggable(tag: String?, priority: Int) = priority >= Log.INFO

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Any priority above ERROR, such as ASSERT, becomes CRITICAL.
        val level = when (priority) {
            Log.INFO -> Breadcrumb.Level.INFO
            Log.WARN -> Breadcrumb.Level.WARNING
            Log.ERROR -> Breadcrumb.Level.ERROR
            else -> Breadcrumb.Level.CRITICAL
        }
        // A null tag is filed under the "log" category.
        SentryManager.addBreadcrumb(
            BreadcrumbBuilder()
                .setLevel(level)
                .setCategory(tag ?: "log")
                .setMessage(message)
                .build()
        )
    }
}

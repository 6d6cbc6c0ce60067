/*
 * Groups the event interfaces a Firebase recorder matches on, each listing the fields it needs,
 * plus the content types used by the content events. An event class takes on several kinds by
 * implementing several interfaces. Same-named properties, such as contentId in ViewContent and
 * SelectContent, are met by one override.
 */
package com.obdaro.android.mln.session.firebase

import com.obdaro.android.mln.session.events.Event

/**
 * The kinds of event FirebaseAnalyticsRecorder logs. An event may be of several kinds, e.g. a
 * Screen and a ViewContent.
 */
object FirebaseEvents {
    interface Screen : Event {
        val screenName: String
    }

    interface AppOpen : Event {
        val openToName: String
    }

    interface Paywall : Event {
        val paywallStatus: String
    }

    interface ChangeGroup : Event {
        val isJoining: Boolean
        val group: String
    }

    interface Share : Event {
        val shareId: String
    }

    interface ViewContent : Event {
        val contentId: String
        val contentName: String
        val contentCategory: String
        val contentType: ContentType
    }

    interface SelectContent : Event {
        val contentId: String
        val contentType: ContentType
    }

    interface ScrollContent : Event {
        val contentId: String
        val contentType: ContentType
        val distance: Long
    }

    /**
     * The content events label what was viewed as either a subcategory or a web page.
     */
    enum class ContentType {
        SUBCATEGORY, WEB_PAGE
    }
}

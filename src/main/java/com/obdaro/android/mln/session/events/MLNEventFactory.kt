/*
 * Creates the Event objects the app records. Each is a small value whose interfaces decide which
 * recorders react to it. One event can be of several kinds: PushAppOpenEvent is both a Google
 * Analytics event and a Firebase app-open, and SubcategoryViewEvent is a screen for both plus a
 * Firebase content view. Properties are getters computed from the constructor fields, so one
 * field, such as a URL, feeds several labels.
 */
package com.obdaro.android.mln.session.events

import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder
import com.obdaro.android.mln.session.comscore.ComscoreVideoStartEvent
import com.obdaro.android.mln.session.comscore.ComscoreVideoStopEvent
import com.obdaro.android.mln.session.firebase.FirebaseEvents
import com.obdaro.android.mln.session.google.GoogleAnalyticsEvent
import com.obdaro.android.mln.session.google.GoogleAnalyticsScreen
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory

/**
 * Builds the events the app records in a session.
 */
class MLNEventFactory(@Suppress("UNUSED_PARAMETER") session: MLNSession) {
    fun createInternalEvent(source: String, message: String): Event = InternalEvent(source, message)

    fun createPushAppOpenEvent(reason: String): Event = PushAppOpenEvent(reason)

    /**
     * FrontPageViewEvent is a data object, so every call returns the same instance.
     */
    fun createFrontPageViewEvent(): Event = FrontPageViewEvent

    /**
     * A null link becomes an empty string, because the share and label properties are non-null
     * Strings.
     */
    fun createContentShareEvent(link: String?): Event = ContentShareEvent(link.orEmpty())

    /**
     * A null url also becomes an empty string. It then serves as the label, content id and content
     * name.
     */
    fun createWebPageViewedEvent(url: String?): Event = WebPageViewedEvent(url.orEmpty())

    fun createSubcategoryViewEvent(category: Category, subcategory: Subcategory): Event =
        SubcategoryViewEvent(category, subcategory)

    fun createComscoreVideoStartEvent(
        type: ComscoreEventRecorder.ComscoreContentType,
        data: Map<String, String>
    ): Event = ComscoreVideoStartEvent(type, data)

    /**
     * Returns the single ComscoreVideoStopEvent instance, which carries no data.
     */
    fun createComscoreVideoStopEvent(): Event = ComscoreVideoStopEvent
}

/** A note from the app itself, for the debug log only. */
data class InternalEvent(val source: String, val message: String) : Event

/** The app was opened from a push notification, for the given reason. */
data class PushAppOpenEvent(val reason: String) : GoogleAnalyticsEvent, FirebaseEvents.AppOpen {
    override val eventCategory get() = "Push"
    override val eventAction get() = "App Open"
    override val eventLabel get() = reason
    /**
     * The same reason string serves as both the analytics label and the Firebase open-to name.
     */
    override val openToName get() = reason
}

data object FrontPageViewEvent : GoogleAnalyticsScreen, FirebaseEvents.Screen {
    override val screenName get() = "Front Page"
}

data class ContentShareEvent(val link: String) : GoogleAnalyticsEvent, FirebaseEvents.Share {
    override val eventCategory get() = "Content"
    override val eventAction get() = "Share"
    override val eventLabel get() = link
    override val shareId get() = link
}

/** The first page of a web subcategory finished loading. */
data class WebPageViewedEvent(val url: String) : GoogleAnalyticsEvent, FirebaseEvents.ViewContent {
    override val eventCategory get() = "Web Page"
    override val eventAction get() = "Viewed"
    override val eventLabel get() = url
    override val contentId get() = url
    override val contentName get() = url
    override val contentCategory get() = "web"
    override val contentType get() = FirebaseEvents.ContentType.WEB_PAGE
}

/**
 * CounterRecorder also reads this event, counting subcategory views and changes of category from
 * it.
 */
data class SubcategoryViewEvent(val category: Category, val subcategory: Subcategory) :
    GoogleAnalyticsScreen, FirebaseEvents.Screen, FirebaseEvents.ViewContent {
    /**
     * E.g. category "Sports" and subcategory "Football" give the screen "Sports/Football".
     */
    override val screenName get() = "${category.name}/${subcategory.name}"
    override val contentId: String get() = subcategory.id
    override val contentName: String get() = subcategory.name
    override val contentCategory: String get() = category.name
    override val contentType get() = FirebaseEvents.ContentType.SUBCATEGORY
}

/*
 * Builds the intents that open the app's content screens from an MlnUri or a click action's screen
 * type, and launches them. forUri and navStack choose a screen by checking the URI's filters in a
 * fixed order. forScreen chooses by screen type and attaches a fallback URL. navStack returns a
 * back stack: the home screen, then at most one category level, then the content screen.
 * launchIntents sends such a list as one pending intent, and shareIntent builds a share chooser.
 * The object holds no state.
 */
package com.obdaro.android.mln.content.navigation

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.HomeScreenActivity
import com.obdaro.android.mln.app.activity.TesterLoginActivity
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity
import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity
import com.obdaro.android.mln.articles.web.ArticleStreamActivity
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.video.FullscreenVideoViewerActivity
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.common.collect.ImmutableList
import kotlin.jvm.JvmStatic
import timber.log.Timber

object MlnUriIntents {

    @JvmStatic
    fun forRoot(context: Context): Intent = HomeScreenActivity.newIntent(context)

    @JvmStatic
    fun forCategory(context: Context, uri: MlnUri): Intent {
        return ViewCategoryActivity.newIntent(context, uri)
    }

    @JvmStatic
    fun forSubcategory(context: Context, uri: MlnUri): Intent {
        return ViewCategoryActivity.newIntent(context, uri)
    }

    @JvmStatic
    fun forArticle(context: Context, uri: MlnUri, shouldAutoPlay: Boolean = false): Intent {
        return ArticleStreamActivity.newIntent(context, uri, shouldAutoPlay)
    }

    @JvmStatic
    fun forGallery(context: Context, uri: MlnUri): Intent {
        return GalleryActivity.newIntent(context, uri)
    }

    @JvmStatic
    fun forImageViewer(context: Context, uri: MlnUri): Intent {
        return ImageViewerActivity.newIntent(context, uri)
    }

    @JvmStatic
    fun forVideoViewer(context: Context, uri: MlnUri): Intent {
        return FullscreenVideoViewerActivity.newIntent(context, uri)
    }

    @JvmStatic
    fun forVideoStream(context: Context, uri: MlnUri): Intent {
        return VideoStreamActivity.newIntent(context, uri, false)
    }

    /**
     * The article filter is checked first, so a URI carrying article, subcategory and category
     * filters opens the article. A null URI, or one with none of these filters, opens the home
     * screen.
     */
    @JvmStatic
    fun forUri(context: Context, uri: MlnUri?, shouldAutoPlay: Boolean = false): Intent {
        return if (uri == null) {
            forRoot(context)
        } else when {
            uri.articleFilter != null -> forArticle(context, uri, shouldAutoPlay)
            uri.subcategoryFilter != null -> forSubcategory(context, uri)
            uri.categoryFilter != null -> forCategory(context, uri)
            else -> forRoot(context)
        }
    }

    /**
     * The when is used as a value, so every ClickAction.ScreenType needs a branch here or this
     * stops compiling. contentUri, not the URI that led here, picks the content.
     */
    @JvmStatic
    fun forScreen(context: Context, screenType: ClickAction.ScreenType, contentUri: MlnUri, fallbackUrl: String?, shouldAutoPlay: Boolean = false): Intent {
        val intent = when (screenType) {
            ClickAction.ScreenType.IMAGE_VIEWER -> forImageViewer(context, contentUri)
            ClickAction.ScreenType.IMAGE_GALLERY -> forGallery(context, contentUri)
            ClickAction.ScreenType.VIDEO_VIEWER -> forVideoViewer(context, contentUri)
            ClickAction.ScreenType.VIDEO_GALLERY -> forVideoStream(context, contentUri)
            ClickAction.ScreenType.ARTICLE_VIEWER -> forArticle(context, contentUri, shouldAutoPlay)
            ClickAction.ScreenType.SUBCATEGORY_VIEWER -> forSubcategory(context, contentUri)
        }
        return ContentFallbackHandler.addFallback(intent, fallbackUrl)
    }

    @JvmOverloads
    @JvmStatic
    fun navStack(context: Context, clickAction: ClickAction? = null, uri: MlnUri? = null): List<Intent> {
        // Only one category level is placed on the stack: the subcategory if present, otherwise the category
        var builder: ImmutableList.Builder<Intent> = ImmutableList.Builder<Intent>()
                .add(forRoot(context))
        if(uri!==null){
            when {
                uri.subcategoryFilter != null -> builder.add(forSubcategory(context, uri))
                // A MlnJumpUri gets a category screen even when its category filter is null. A URI
                // with both subcategory and category filters yields only the subcategory entry,
                // for example [home, subcategory].
                uri.categoryFilter != null || uri is MlnJumpUri -> builder.add(forCategory(context, uri))
            }
            // also returns the non-null clickAction, so the elvis branch runs only when
            // clickAction is null. An article URI with a category filter and no clickAction gives
            // [home, category, article]. With a clickAction, its own screen type and URI pick the
            // top screen, with no fallback URL.
            if (uri.articleFilter != null) clickAction?.also {
                builder.add(forScreen(context, it.screenType, it.contentUri, null))
            } ?: builder.add(forArticle(context, uri))
        }else if(BuildConfig.TEST_MODE){
            // in test mode the stack holds only the tester login screen
            builder = ImmutableList.builder<Intent>()
            builder.add(TesterLoginActivity.newIntent(context))
        }
        // With a null uri outside test mode the list holds only the home screen intent.
        return builder.build()
    }

    @JvmStatic
    fun launchIntents(context: Context, intents: List<Intent>) {
        launchIntents(context, *intents.toTypedArray())
    }

    @JvmStatic
    fun launchIntents(context: Context, vararg intentList: Intent) {
        try {
            // Every launch uses the same request code. FLAG_ONE_SHOT lets the pending intent be
            // sent only once. getActivities starts the array in order, so the last intent ends up
            // on top and Back walks down through the earlier ones.
            val requestCode = NotificationIds.MLN_URI_INTENTS_TASK_STACK.getId(0)
            PendingIntent
                    .getActivities(context,
                            requestCode,
                            intentList,
                            PendingIntent.FLAG_ONE_SHOT)
                    .send()
        } catch (e: PendingIntent.CanceledException) {
            // A cancelled pending intent is only logged, so callers get no sign that nothing was
            // launched.
            Timber.w(e, "Failed to launch task stack with")
        }
    }

    @JvmOverloads
    @JvmStatic
    fun shareIntent(context: Context, shareable: Shareable.Share, imageUri: Uri? = null): Intent {
        val session = MLNSession.getExistingInstance(context)
        val link = shareable.link
        val subject = shareable.title
        // The share event is recorded while the intent is built, before the chooser shows, so it
        // counts even if the user then cancels.
        session.recordEvent(session.eventFactory.createContentShareEvent(link))
        val messageBody = context.getString(R.string.share_article_body, link, BuildConfig.APP_NAME)
        val shareIntent = Intent(Intent.ACTION_SEND)
        // With an image attached, the wildcard type lets apps accept the text together with the
        // stream.
        shareIntent.type = if (imageUri == null) "text/plain" else "*/*"
        shareIntent.putExtra(Intent.EXTRA_TEXT, messageBody)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TITLE, subject)
        if (imageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            // The read and write grants let the receiving app open imageUri.
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        }
        // The send intent is wrapped in a system chooser titled by the share string.
        return Intent.createChooser(shareIntent, context.resources.getString(R.string.share))
    }
}

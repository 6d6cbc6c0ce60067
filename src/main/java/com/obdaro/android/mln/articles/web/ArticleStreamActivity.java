/*
 * Control runs from onCreate, which resolves the subcategory from the URI's filters and starts
 * loading its articles, to show, which either loads an article through the template or puts the
 * paywall prompt over the page. The position field links these parts: the options menu, the saved
 * state and the signal handlers all read it, and -1 means no article has been shown yet. Pages
 * reach the activity through the client's signal extension, which is given this activity as its
 * SignalReceiver.
 */
package com.obdaro.android.mln.articles.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.FeedPathProviders;
import com.obdaro.android.mln.articles.paywall.PaywallFragment;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.categoryviewer.webfragments.SubcategoryBaseWebViewFragment;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.util.Articles;
import com.obdaro.mlndata.content.util.ContentUtils;
import com.obdaro.paywall.PaywallResponse;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.threeten.bp.ZonedDateTime;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import timber.log.Timber;

/**
 * Shows the articles of a subcategory one at a time through the article template, starting with
 * the one the URI names; the menu moves to the previous or next one and shares the current one.
 */
public class ArticleStreamActivity extends MLNBaseActivity implements SignalReceiver,
        PaywallFragment.PaywallStatusListener {
    /**
     * Lets show and later calls find the prompt fragment again, so a prompt left over from an
     * earlier article can be removed.
     */
    private static final String PAYWALL_TAG = "ArticleStreamActivity.PAYWALL";
    private static final String EXTRA_URI = "ArticleStreamActivity.EXTRA_URI";
    private static final String EXTRA_AUTOPLAY = "ArticleStreamActivity.EXTRA_AUTOPLAY";
    /**
     * Saving the id rather than the index reopens the same article after recreation, even if the
     * reloaded list has a different order.
     */
    private static final String STATE_ARTICLE_ID = "ArticleStreamActivity.STATE_ARTICLE_ID";
    private static final int MENU_PREVIOUS = 1;
    private static final int MENU_NEXT = 2;
    private static final int MENU_SHARE = 3;

    private WebView webView;
    private Subcategory subcategory;
    /**
     * Empty until the articles arrive; together with position -1 this keeps the menu, saved state
     * and signals from indexing into it.
     */
    private ImmutableList<Article> articles = ImmutableList.of();
    private int position = -1;
    private Subscription subscription;

    public static Intent newIntent(Context context, MlnUri uri, boolean shouldAutoPlay) {
        return new Intent(context, ArticleStreamActivity.class)
                .putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_AUTOPLAY, shouldAutoPlay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class has sent the user to loading, so the content and template this screen
        // needs may not exist yet.
        if (isExpiring()) {
            return;
        }
        final MlnUri uri = (MlnUri) getIntent().getSerializableExtra(EXTRA_URI);
        // A null URI gives absent at once. Otherwise the first subcategory that matches the
        // filters, across all categories, is used.
        final Optional<Subcategory> found = uri == null ? Optional.absent()
                : FluentIterable.from(MobileLocalNews.getContentRetriever().getCategories())
                .transformAndConcat(ContentUtils.getSubcategoryItr(
                        uri.getCategoryFilter(), uri.getSubcategoryFilter()))
                .first();
        if (!found.isPresent()) {
            Timber.w("No subcategory for %s", uri);
            finish();
            return;
        }
        subcategory = found.get();
        setTitle(subcategory.getName());

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With autoplay requested, media may start without a tap; by default playback waits for a
        // user gesture.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(
                !getIntent().getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The first-page callback does nothing here.
        final FirstPageFinishWebClient client = new FirstPageFinishWebClient((view, url) -> { });
        client.addExtension(new MLNSignalExtension(this));
        webView.setWebViewClient(client);
        // Page script reaches this object under the name obdaro_internal.
        webView.addJavascriptInterface(
                new SubcategoryBaseWebViewFragment.InternalJSInterface(client), "obdaro_internal");
        setContentView(webView);

        // uri is not null here, because a null URI has already finished the activity. A restored
        // id wins; if none was saved, because no article was shown yet, the URI's article is used.
        final String articleId = savedInstanceState == null ? uri.getArticleFilter()
                : savedInstanceState.getString(STATE_ARTICLE_ID, uri.getArticleFilter());
        // ZonedDateTime.now() is evaluated once, when the chain is built, so every article is
        // checked against the same instant. toSortedList orders the articles by their natural
        // order, and results are handled on the main thread because show touches the views.
        subscription = MobileLocalNews.getContentRetriever()
                .getContent(FeedPathProviders.augment(subcategory))
                .filter(Articles.filterDisplayEndingBefore(ZonedDateTime.now()))
                .toSortedList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    articles = ImmutableList.copyOf(list);
                    // indexOf gives -1 when no article has the id, which finishes the screen.
                    final int index = Iterables.indexOf(articles, a -> a.getId().equals(articleId));
                    if (index < 0) {
                        Timber.w("No article %s in %s", articleId, uri);
                        finish();
                    } else {
                        show(index);
                    }
                }, e -> {
                    // A failed load closes the screen instead of leaving an empty page.
                    Timber.e(e, "Failed to load the articles of %s", uri);
                    finish();
                });
    }

    private void show(int index) {
        // The position is set first, and the menu is invalidated, so previous, next and share are
        // re-enabled for the new index.
        position = index;
        invalidateOptionsMenu();
        final Article article = articles.get(index);
        // A metered subcategory's article counts against the meter; once it is used up the
        // paywall prompt shows instead of the article.
        if (subcategory.isMetered() && MLNSession.getExistingInstance(this).getPaywall()
                .requestItemAccess(article.getId()).getRequestResult()
                == PaywallResponse.Result.DENIED_BY_METER) {
            // The page is cleared so the denied article is not visible while the prompt shows.
            webView.loadUrl("about:blank");
            // replace only swaps fragments in that container, so the WebView stays and the
            // prompt's view is added over it. The commit may come from the late article-list
            // callback, after state is saved, and such a transaction may be lost on recreation.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    PaywallFragment.newInstance(), PAYWALL_TAG).commitAllowingStateLoss();
            return;
        }
        // Access was granted here, so a prompt left over from an earlier article is removed.
        final Fragment prompt = getSupportFragmentManager().findFragmentByTag(PAYWALL_TAG);
        if (prompt != null) {
            getSupportFragmentManager().beginTransaction().remove(prompt).commitAllowingStateLoss();
        }
        load(article);
    }

    /** The prompt is dismissed (signed in, or the paywall lets the article through): show it. */
    @Override
    public void onPaywallDismissed(PaywallFragment paywallFragment) {
        getSupportFragmentManager().beginTransaction().remove(paywallFragment).commit();
        // Reloads the current article without asking the paywall again.
        if (position >= 0) {
            load(articles.get(position));
        }
    }

    private void load(Article article) {
        // The template is the one loading stored; the base class sends the user to loading when
        // that is not complete.
        final ArticleTemplate template = MobileLocalNews.getArticleTemplate();
        // The subcategory's base URL lets relative links and resources in the generated HTML
        // resolve.
        webView.loadDataWithBaseURL(template.getTemplateBaseUrlForSubcategory(subcategory),
                template.getDisplayableContent(subcategory, article, this),
                "text/html", "UTF-8", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_PREVIOUS, 0, R.string.article_previous);
        menu.add(0, MENU_NEXT, 0, R.string.article_next);
        menu.add(0, MENU_SHARE, 0, R.string.share);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // For example, with 5 articles and position 4, previous is enabled and next is not; at -1
        // all three items are disabled, so the handlers below only see valid neighbours.
        menu.findItem(MENU_PREVIOUS).setEnabled(position > 0);
        menu.findItem(MENU_NEXT).setEnabled(position >= 0 && position < articles.size() - 1);
        menu.findItem(MENU_SHARE).setEnabled(position >= 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PREVIOUS:
                show(position - 1);
                return true;
            case MENU_NEXT:
                show(position + 1);
                return true;
            case MENU_SHARE:
                startActivity(MlnUriIntents.shareIntent(this, articles.get(position).getShare()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the articles arrive, and a recreated screen then falls back to
        // the URI's article.
        if (position >= 0) {
            outState.putString(STATE_ARTICLE_ID, articles.get(position).getId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is null when onCreate returned early, either because the activity was
        // expiring or because no subcategory was found.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops a late article list from calling show on a destroyed activity.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onOpenSignal(OpenSignal signal) {
        // With no article shown, the signal gets null for the current article, and it may return
        // no intent at all.
        final Optional<Intent> intent = signal.getIntent(this, subcategory,
                position < 0 ? null : articles.get(position), articles);
        if (intent.isPresent()) {
            signal.handleIntent(this, intent.get());
        }
    }

    @Override
    public void onNavigationSignal(NavigationSignal signal) {
        startActivity(signal.getIntent(this));
    }

    /**
     * App events, ready and height signals are ignored on this screen.
     */
    @Override
    public void onAppEventSignal(AppEventSignal signal) {
    }

    @Override
    public void onReadySignal() {
    }

    @Override
    public void onHeightChangeSignal(float newContainerHeightPx) {
    }
}

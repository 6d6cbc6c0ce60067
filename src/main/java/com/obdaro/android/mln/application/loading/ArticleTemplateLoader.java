/*
 * defer runs createInstance and reads the stopwatch only when the chain is subscribed, once per
 * subscription. The template it emits is handed to the loading screen through
 * primeArticleTemplate.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;

import rx.Observable;

/** Downloads the article HTML template; a missing or bad template URL fails loading. */
public class ArticleTemplateLoader {
    public static final String TAG = ArticleTemplateLoader.class.getSimpleName();

    public static Observable<LoadingResult> loadArticle(OkNetwork network, SettingRetriever settings,
                                                        ContentRetriever content) {
        return Observable.defer(() -> {
            long startMs = AppLoadingActivity.getElapsedMs();
            // createInstance may throw before it returns an observable; catching here turns that
            // throw into an error emission instead of a throw at subscription.
            try {
                return ArticleTemplate.createInstance(network, settings, content)
                        .map(template -> new LoadingResult(TAG, startMs,
                                activity -> activity.primeArticleTemplate(template)));
            } catch (Exception e) {
                return Observable.error(e);
            }
        });
    }
}

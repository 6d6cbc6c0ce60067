/*
 * Downloads the hybrid article HTML template, plus a separate stream template when any subcategory
 * has the ARTICLE_STREAM type, and merges one article into the matching template for display.
 * createInstance reads the template URLs from settings, works out each template's base directory
 * URL, and wraps the downloads in one Observable that emits a single ArticleTemplate. Instances
 * never change after construction. The stream fields stay null when no stream subcategory exists,
 * and the stream getters fail fast if asked for them. getDisplayableContent picks the template by
 * subcategory type, builds three JavaScript variable assignments from app settings and the article
 * JSON, and puts them in place of the marker comment.
 */
package com.obdaro.android.mln.articles.web;

import android.content.Context;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.util.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.newscycle.android.mln.views.utils.AppThemeTinter;

import java.net.MalformedURLException;
import java.net.URL;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

import static com.google.common.base.Preconditions.checkNotNull;

public class ArticleTemplate {
    /**
     * Every occurrence of this HTML comment in a template is replaced by the variable block; a
     * template without it comes back unchanged.
     */
    private static final String ARTICLE_INSERTION_TAG = "<!--MLN_ARTICLE-->";
    /**
     * The three %s slots are filled in order with the app settings JSON, the ad options and the
     * article's raw JSON.
     */
    private static final String ARTICLE_INSERTION_FMT = "var application=%s;\n var ad_options=%s;\n var article=%s;\n";
    private static final boolean SUPPORTS_NATIVE_AUDIO = true;

    private final String articleTemplateBaseUrl;
    private final String articleTemplateContent;
    private final String articleStreamTemplateContent;
    private final String articleStreamTemplateBaseUrl;

    public static Observable<ArticleTemplate> createInstance(
            OkNetwork okNetwork, SettingRetriever settingRetriever,
            ContentRetriever contentRetriever) throws MalformedURLException {
        // Guava's Optional.get() throws IllegalStateException when the setting is absent, so a
        // missing article template URL fails here before any network work starts.
        final String htmlTemplateUrl = settingRetriever.getSettingForKey(
                "ARTICLE_HYBRID_TEMPLATE_URL").get();
        // Computed eagerly, so a malformed URL throws MalformedURLException from this method
        // rather than inside the Observable.
        final String htmlTemplateBaseUrl =
                findBaseUrlForTemplate(htmlTemplateUrl);

        final Observable<String> articleHtmlTemplateSource =
                okNetwork.getUrl(htmlTemplateUrl).compose(
                        OkNetwork.AS_STRING);

        // Flattens every category's subcategories into one sequence and takes the first of type
        // ARTICLE_STREAM. Its presence alone decides whether the stream template is fetched; the
        // match itself is used only for logging.
        Optional<Subcategory> streamSubcategory =
                FluentIterable.from(contentRetriever.getCategories())
                        .transformAndConcat(Categories.TO_SUBCATS)
                        .firstMatch(RxDataUtils.filterAsPredicate(
                                Subcategories.getTypeFilter(
                                        SubcategoryType.ARTICLE_STREAM)
                        ));

        final Observable<ArticleTemplate> articleTemplateObservable;
        if (!streamSubcategory.isPresent()) {
            Timber.d("Skipping download of Stream Article Template " +
                    "because no subcategory of type %s was found",
                    SubcategoryType.ARTICLE_STREAM);
            // With no stream subcategory, only the article template is downloaded, and the stream
            // base URL and content are passed as null.
            articleTemplateObservable = articleHtmlTemplateSource
                    .map(new Func1<String, ArticleTemplate>() {
                        @Override
                        public ArticleTemplate call(String article) {
                            return new ArticleTemplate(
                                    htmlTemplateBaseUrl,
                                    article,
                                    null,
                                    null
                            );
                        }
                    });
        } else {
            final Subcategory streamSub = streamSubcategory.get();
            final Category category = streamSub.getParent();
            Timber.d("Downloading stream template because (%s) %s/(%s) %s " +
                            "is of type %s", category.getId(),
                    category.getName(), streamSub.getId(), streamSub.getName(),
                    SubcategoryType.ARTICLE_STREAM);

            final String streamTemplateUrl = settingRetriever
                    .getSettingForKey("ARTICLE_STREAM_HTML_TEMPLATE_URL")
                    .orNull();
            final String streamTemplateBaseUrl = findBaseUrlForTemplate(
                    streamTemplateUrl
            );

            // zip pairs the two downloads, so the ArticleTemplate is emitted only after both
            // templates have arrived, and an error from either download makes the result error.
            articleTemplateObservable = Observable.zip(
                    articleHtmlTemplateSource,
                    okNetwork.getUrl(streamTemplateUrl)
                            .compose(OkNetwork.AS_STRING),
                    new Func2<String, String, ArticleTemplate>() {
                        @Override
                        public ArticleTemplate call(String template,
                                                    String streamArticleTemplate) {
                            return new ArticleTemplate(
                                    htmlTemplateBaseUrl, template,
                                    streamTemplateBaseUrl, streamArticleTemplate
                            );
                        }
                    }
            );
        }
        return articleTemplateObservable;
    }

    /**
     * Private, so instances come only from createInstance; the two stream arguments are either
     * both null or both set, depending on whether a stream subcategory was found.
     */
    private ArticleTemplate(String articleTemplateBaseUrl,
                           String articleTemplateContent,
                           String articleStreamTemplateBaseUrl,
                           String articleStreamTemplateContent) {
        this.articleStreamTemplateContent = articleStreamTemplateContent;
        this.articleStreamTemplateBaseUrl = articleStreamTemplateBaseUrl;
        this.articleTemplateContent = articleTemplateContent;
        this.articleTemplateBaseUrl = articleTemplateBaseUrl;
    }

    /**
     * Stream subcategories get the stream template's directory and every other type gets the
     * article template's. checkNotNull throws NullPointerException with this message when the
     * stream template was never downloaded.
     */
    public String getTemplateBaseUrlForSubcategory(final Subcategory subcategory) {
        if (subcategory.getSubcategoryType().equals(SubcategoryType.ARTICLE_STREAM)) {
            return checkNotNull(articleStreamTemplateBaseUrl,
                    "Skipped stream template download but was asked for " +
                            "a stream template base url");
        } else {
            return articleTemplateBaseUrl;
        }
    }

    /**
     * Chooses by the same type test as getTemplateBaseUrlForSubcategory, so the returned HTML and
     * base URL always belong together for a given subcategory.
     */
    public String getTemplateForSubcategory(final Subcategory subcategory) {
        if (subcategory.getSubcategoryType().equals(SubcategoryType.ARTICLE_STREAM)) {
            return checkNotNull(articleStreamTemplateContent,
                    "Skipped stream template download but was asked for " +
                            "a stream template");
        } else {
            return articleTemplateContent;
        }
    }

    /**
     * Fills only the template chosen for this subcategory; the caller should pair the result with
     * getTemplateBaseUrlForSubcategory for the same subcategory.
     */
    public String getDisplayableContent(
            final Subcategory subcategory, final Article article,
            final Context context) {
        checkNotNull(article);
        checkNotNull(subcategory);
        checkNotNull(context);

        final String rawTemplate = getTemplateForSubcategory(subcategory);
        // The font size is read from shared preferences on every call, so a changed preference
        // applies to the next article rendered.
        int fontSizeIndex = Persistence.getArticleFontSizeIndex(
                MobileLocalNews.getSharedPreferences(context));

        // TEST_MODE to logging verbose based on BuildConfig
        boolean verboseLogging = BuildConfig.TEST_MODE;


        AppThemeTinter tinter = MobileLocalNews.getAppThemeTinter();
        // The tint color is masked to its low 24 bits to drop alpha, then printed as six uppercase
        // hex digits; for example 0xFF3366CC becomes "#3366CC".
        ArticleTemplateAppSettings settings =
                new ArticleTemplateAppSettings(
                        String.format("#%06X", tinter.getColor() & 0xFFFFFF),
                        tinter.isInverted(),
                        fontSizeIndex,
                        SUPPORTS_NATIVE_AUDIO,
                        verboseLogging,
                        MobileLocalNews.getAppId(),
                        "Sample Gazette",
                        "v4.35.5.2");

        // Serialized with the shared Gson instance, so the field names of
        // ArticleTemplateAppSettings become the keys of the application variable.
        String appStr = DataUtils.gson().toJson(settings);

        // String.format prints a null argument as the text null, so the inserted block always
        // reads ad_options=null.
        String adOptionsStr = null;

        // Inserted verbatim as the right-hand side of a JavaScript assignment, so the raw JSON has
        // to form a valid object expression.
        String articleStr = article.getRawJson();

        String insertObj = String.format(ARTICLE_INSERTION_FMT, appStr, adOptionsStr, articleStr);

        // String.replace substitutes every marker occurrence, not just the first.
        String displayableContent = checkNotNull(rawTemplate)
                .replace(ARTICLE_INSERTION_TAG, insertObj);

        Timber.d("Adding the following to the article: %s", insertObj);
        return displayableContent;
    }

    private String getBaseUrlForTemplateUrl(final String url) {
        String baseUrl = "";
        if (!Strings.isNullOrEmpty(url)) {
            try {
                baseUrl = findBaseUrlForTemplate(url);
            } catch (Exception ignore) {
            }
        }
        return baseUrl;
    }

    /**
     * Keeps the protocol, the authority (including any port) and the path up to and including its
     * last slash, dropping the file name; a path of /templates/v2/article.html yields a result
     * ending in /templates/v2/. getFile includes any query string, so a slash inside the query
     * moves the cut point.
     */
    private static String findBaseUrlForTemplate(final String templatePath)
            throws MalformedURLException {
        final URL url = new URL(templatePath);
        final String file = url.getFile().substring(0,
                url.getFile().lastIndexOf('/'));
        return url.getProtocol() + "://" + url.getAuthority() + file + '/';
    }
}

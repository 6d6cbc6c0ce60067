/*
 * Loads a ContentWarden for an app id from a MockWebServer whose dispatcher serves files by
 * request path and answers 404 for a missing file. The tests read settings through converters and
 * walk the category structure with and without hidden items. They also fetch and cache subcategory
 * feeds under different cache policies, refresh only when there is newer content, and check that
 * loading fails when the app's files are missing. The server's request count tells cache hits
 * apart from network fetches.
 */
package com.obdaro.mlndata.content.warden;

import static com.obdaro.mlndata.content.util.RxDataUtils.STRING_AS_BOOLEAN;
import static com.obdaro.mlndata.content.util.RxDataUtils.STRING_AS_DOUBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Articles;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.ContentUtils;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.util.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.ZonedDateTime;

/** Against the sample backend data in stubs/backend/data, served under /content/. */
@RunWith(RobolectricTestRunner.class)
public class ContentWardenTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    private ContentWarden warden;

    @Before
    public void setUp() {
        // Answers depend on the path, not on queue order, so requests can come in any order and
        // repeat any number of times. The /content/ prefix is removed before the path is mapped to
        // a file.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                File file = new File("stubs/backend/data", request.getPath().replaceFirst("^/content/", ""));
                try {
                    return new MockResponse().setBody(Files.asCharSource(file, StandardCharsets.UTF_8).read());
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Each test starts from app 2136 with hidden items left out.
        warden = load("2136", false);
    }

    private ContentWarden load(String appId, boolean showHidden) {
        // Blocks until the warden has finished loading, and any load error is rethrown from here.
        return ContentWarden.load(new OkNetwork(new OkHttpClient()), server.url("/").toString(), appId, showHidden)
                .toBlocking().single();
    }

    /**
     * Article ids in emission order.
     */
    private static List<String> ids(List<Article> articles) {
        return FluentIterable.from(articles).transform(Article::getId).toList();
    }

    /**
     * Finds a subcategory by category and subcategory id. first().get() throws if there is none.
     */
    private Subcategory subcategory(String categoryId, String subcategoryId) {
        return FluentIterable.from(warden.getCategories())
                .transformAndConcat(ContentUtils.getSubcategoryItr(categoryId, subcategoryId)).first().get();
    }

    private List<Article> content(Subcategory subcategory, ContentWarden.CachePolicy policy) {
        return warden.getContent(subcategory, policy).toList().toBlocking().single();
    }

    @Test
    public void settingsAreConvertedOrAbsent() {
        // A raw setting comes back as its string, and a missing key is absent with or without a
        // converter.
        assertEquals("support@localhost", warden.getSettingForKey("SUPPORT_EMAIL").get());
        assertFalse(warden.getSettingForKey("NO_SUCH_KEY").isPresent());
        assertFalse(warden.getSettingForKey("NO_SUCH_KEY", STRING_AS_BOOLEAN).isPresent());

        // A value the converter cannot parse gives an absent result instead of an error, as the
        // email does under the boolean, double and map converters.
        assertEquals(false, warden.getSettingForKey("HIDE_WEATHER_WIDGET", STRING_AS_BOOLEAN).get());
        assertFalse(warden.getSettingForKey("SUPPORT_EMAIL", STRING_AS_BOOLEAN).isPresent());

        // The double is compared within 1e-9.
        assertEquals(-89.6501, warden.getSettingForKey("DEFAULT_LONGITUDE", STRING_AS_DOUBLE).get(), 1e-9);
        assertFalse(warden.getSettingForKey("SUPPORT_EMAIL", STRING_AS_DOUBLE).isPresent());

        // CHANNEL_CONFIG holds a JSON object, parsed into a map whose only key is wx.
        Map<?, ?> channels = warden.getSettingForKey("CHANNEL_CONFIG", OkUtil.mapJsonFromString(Map.class)).get();
        assertEquals(ImmutableSet.of("wx"), channels.keySet());
        assertFalse(warden.getSettingForKey("SUPPORT_EMAIL", OkUtil.mapJsonFromString(Map.class)).isPresent());
    }

    @Test
    public void structureKeepsWhatShowsOnAndroid() {
        List<Category> categories = warden.getCategories();
        // Without hidden items there are two categories; with showHidden there are three, and news
        // goes from seven subcategories to eight.
        assertEquals(2, categories.size());
        Category news = categories.get(0);
        assertEquals(ImmutableList.of("local", "top", "alerts", "puzzles", "galleries", "archive", "wire"),
                FluentIterable.from(news.getSubcategories()).transform(Subcategory::getId).toList());

        // A subcategory keeps a link back to its category.
        Subcategory local = news.getSubcategories().get(0);
        assertSame(news, local.getParent());
        assertTrue(local.isMetered());
        // local is metered and has push info, while top is neither metered nor given push info.
        assertEquals("news-local", local.getPushInfo().getAudienceId());
        assertEquals(ImmutableSet.of("news/local"), local.getPaths());

        Subcategory top = news.getSubcategories().get(1);
        assertFalse(top.isMetered());
        assertNull(top.getPushInfo());
        // top covers two paths, which is why its feed below takes one request per path.
        assertEquals(ImmutableSet.of("news/local", "news/state"), top.getPaths());
        // top is also the first ARTICLE_STREAM subcategory across all categories.
        assertSame(top, FluentIterable.from(categories).transformAndConcat(Categories.TO_SUBCATS)
                .firstMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.ARTICLE_STREAM)))
                .get());

        // The fourth news subcategory, puzzles, has type UNKNOWN.
        assertEquals(SubcategoryType.UNKNOWN, news.getSubcategories().get(3).getSubcategoryType());
        Subcategory radar = subcategory("weather", "radar");
        assertEquals(SubcategoryType.RADAR, radar.getSubcategoryType());
        // Supported devices are combined as bit flags, and radar has two of them set.
        assertEquals(0x2 | 0x8, radar.getSupportedDevices());

        List<Category> all = load("2136", true).getCategories();
        assertEquals(3, all.size());
        assertEquals(8, all.get(0).getSubcategories().size());
    }

    @Test
    public void feedsMergeNewestFirstAndAreCached() {
        // Requests are counted from this point because loading the warden has already made some.
        Subcategory top = subcategory("news", "top");
        int requests = server.getRequestCount();
        // The two feeds are merged newest first, so the single state article comes before the
        // three local ones.
        List<Article> articles = content(top, ContentWarden.CachePolicy.CACHE_FIRST);
        assertEquals(ImmutableList.of("state-1", "local-1", "local-2", "local-3"), ids(articles));
        assertTrue(articles.get(0).getRawJson().contains("The budget passed"));
        // Two more requests, one for each path.
        assertEquals(requests + 2, server.getRequestCount());

        // A second read without a policy comes from the cache and adds no requests, while
        // SOURCE_ONLY fetches both paths again.
        assertEquals(ids(articles), ids(warden.getContent(top).toList().toBlocking().single()));
        assertEquals(requests + 2, server.getRequestCount());
        content(top, ContentWarden.CachePolicy.SOURCE_ONLY);
        assertEquals(requests + 4, server.getRequestCount());

        // The last merged article is the weather warning.
        Article warning = articles.get(3);
        assertEquals(Article.Type.WEATHER, warning.getType());
        // The filter is true for an instant one second before the warning's display end and false
        // one second after it. The state article still passes for a much later instant.
        assertTrue(Articles.filterDisplayEndingBefore(ZonedDateTime.parse("2024-04-30T11:59:59Z")).call(warning));
        assertFalse(Articles.filterDisplayEndingBefore(ZonedDateTime.parse("2024-04-30T12:00:01Z")).call(warning));
        assertTrue(Articles.filterDisplayEndingBefore(ZonedDateTime.parse("2099-01-01T00:00:00Z")).call(articles.get(0)));
    }

    @Test
    public void refreshEmitsOnlyWhenTheSourceHasNewerArticles() {
        Subcategory local = subcategory("news", "local");
        List<Article> all = content(local, ContentWarden.CachePolicy.SOURCE_ONLY);
        // Given the full current list, nothing is newer, so the result completes empty.
        assertTrue(warden.getContentIfNewer(local, all).isEmpty().toBlocking().single());
        // Once the first article is dropped the source is newer, and the whole fresh list is
        // emitted, not just the missing article.
        List<Article> older = all.subList(1, all.size());
        assertEquals(ids(all), ids(warden.getContentIfNewer(local, older).toList().toBlocking().single()));
    }

    @Test
    public void anAppWithoutSettingsFailsToLoad() {
        try {
            // App 9999 has no files, so the dispatcher's 404 makes loading fail, and the blocking
            // call throws a RuntimeException that wraps the IOException.
            load("9999", false);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}

package com.obdaro.mlndata.content.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.network.util.OkUtil;

import org.junit.Test;

public class MlnUrisTest {

    @Test
    public void contentUrisRoundTripWithEscapedIds() {
        String text = new MlnUri("news", "top stories", "a/1+2").toString();
        // A space becomes %20 and a slash inside the article id becomes %2F, so it is not read as
        // a path separator, while + is left as it is.
        assertEquals("mln://content/news/top%20stories/a%2F1+2", text);
        MlnUri uri = MlnUris.tryParseUri(text).get();
        assertEquals("news", uri.getCategoryFilter());
        assertEquals("top stories", uri.getSubcategoryFilter());
        assertEquals("a/1+2", uri.getArticleFilter());

        // A URI with only a category parses to the navigation type and has no subcategory.
        MlnUri category = MlnUris.tryParseUri("mln://content/news").get();
        assertTrue(category instanceof MlnNavUri);
        assertEquals("news", category.getCategoryFilter());
        assertNull(category.getSubcategoryFilter());
        assertEquals("mln://content/news/local", new MlnNavUri("news", "local").toString());
    }

    @Test
    public void jumpUrisNameOnlyAType() {
        // The lower-case type parses to PUSH and is written back upper-case, so the text does not
        // round-trip exactly.
        MlnUri jump = MlnUris.tryParseUri("mln://jump/push").get();
        assertEquals(SubcategoryType.PUSH, ((MlnJumpUri) jump).getType());
        assertNull(jump.getCategoryFilter());
        assertEquals("mln://jump/PUSH", jump.toString());
    }

    @Test
    public void otherStringsAreAbsent() {
        // Null, another scheme, a jump type it does not accept, too many segments, an empty
        // category, no category, another host and a malformed escape all give an absent result,
        // with no exception.
        for (String text : new String[]{null, "https://localhost/content/news", "mln://jump/CROSSWORD",
                "mln://content/a/b/c/d", "mln://content//b", "mln://content", "mln://other/a", "mln:%zz"}) {
            assertFalse(text, MlnUris.tryParseUri(text).isPresent());
        }
    }

    @Test
    public void clickActionsParseTheirContentUri() {
        // Gson turns the contentUri string into an MlnUri, which is why the article filter can be
        // read from it.
        ClickAction action = OkUtil.gson().fromJson(
                "{\"screenType\": \"VIDEO_VIEWER\", \"contentUri\": \"mln://content/weather/video/video-1\"}",
                ClickAction.class);
        assertEquals(ClickAction.ScreenType.VIDEO_VIEWER, action.getScreenType());
        assertEquals("video-1", action.getContentUri().getArticleFilter());
    }
}

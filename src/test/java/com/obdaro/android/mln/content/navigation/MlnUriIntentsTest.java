/*
 * Checks the stack of intents MlnUriIntents.navStack builds from a click action and a content URI.
 * The stack is home alone, home with the category viewer, or those two with a content screen on
 * top, chosen by the URI or by the action's screen type.
 */
package com.obdaro.android.mln.content.navigation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnJumpUri;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MlnUriIntentsTest {

    /**
     * Maps each intent of the stack to its bare class name. The greedy regex drops everything up
     * to the last dot, so ".app.activity.HomeScreenActivity" becomes "HomeScreenActivity".
     */
    private static List<String> screens(ClickAction action, MlnUri uri) {
        List<String> names = new ArrayList<>();
        for (Intent i : MlnUriIntents.navStack(RuntimeEnvironment.getApplication(), action, uri)) {
            names.add(i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        return names;
    }

    @Test
    public void navStackIsHomeThenOneCategoryLevelThenTheContentScreen() {
        assertEquals(Arrays.asList("HomeScreenActivity"), screens(null, null));
        assertEquals(Arrays.asList("HomeScreenActivity", "ViewCategoryActivity"), screens(null, new MlnNavUri("news", null)));
        assertEquals(Arrays.asList("HomeScreenActivity", "ViewCategoryActivity"), screens(null, new MlnJumpUri(SubcategoryType.PUSH)));
        MlnUri article = new MlnUri("news", "local", "local-1");
        assertEquals(Arrays.asList("HomeScreenActivity", "ViewCategoryActivity", "ArticleStreamActivity"), screens(null, article));
        // An IMAGE_GALLERY action swaps the top screen for GalleryActivity, while the category
        // level stays.
        ClickAction gallery = new Gson().fromJson(
                "{\"screenType\":\"IMAGE_GALLERY\",\"contentUri\":\"mln://content/weather/photos/p1\"}", ClickAction.class);
        assertEquals(Arrays.asList("HomeScreenActivity", "ViewCategoryActivity", "GalleryActivity"), screens(gallery, article));
    }
}

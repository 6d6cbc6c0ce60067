package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/** A page asks to open a screen; the subcategory and articles are null outside an article view. */
public abstract class OpenSignal {

    /**
     * The intent is Optional because a signal may have none. Subcategory, article and listArticles
     * may be null, so implementations must not rely on them.
     */
    public abstract Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article,
                                               ImmutableList<Article> listArticles);

    public abstract void handleIntent(Context context, Intent intent);
}

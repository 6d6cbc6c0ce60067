package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Article;

import org.threeten.bp.ZonedDateTime;

import rx.functions.Func1;

public class Articles {

    /** Keeps the articles still showing at the time: no display end, or one not before it. */
    public static Func1<Article, Boolean> filterDisplayEndingBefore(ZonedDateTime time) {
        // An end exactly at the time still shows. Only ends strictly before it are dropped.
        return article -> article.getDisplayEnd() == null || !article.getDisplayEnd().isBefore(time.toInstant());
    }
}

package com.obdaro.android.mln.content.data

import androidx.annotation.DrawableRes
import com.obdaro.android.mln.R

/** The kinds of push; key is the "type" attribute a push carries. */
enum class PushType(@DrawableRes val icon: Int, @DrawableRes val stackIcon: Int, val notificationId: Int, val key: String) {
    NEWS(R.drawable.ic_push_news, R.drawable.ic_push_stack, 1001, "news"),
    WEATHER(R.drawable.ic_push_weather, R.drawable.ic_push_stack, 1002, "weather"),
    OTHER(R.drawable.ic_push_news, R.drawable.ic_push_stack, 1003, "other");

    /**
     * Matching ignores case, so "NEWS" and "news" both give NEWS. A null key matches no type.
     */
    companion object {
        /** An unknown or missing key is OTHER. */
        @JvmStatic
        fun fromKey(key: String?): PushType = values().firstOrNull { it.key.equals(key, true) } ?: OTHER
    }
}

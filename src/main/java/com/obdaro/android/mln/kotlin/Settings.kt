package com.obdaro.android.mln.kotlin

import com.obdaro.mlndata.content.SettingRetriever
import com.google.common.collect.ImmutableList

/** The setting's value, or null when it is missing. */
fun SettingRetriever.getSetting(key: String): String? = getSettingForKey(key).orNull()

/**
 * Without this name it would clash on the JVM with the static method the extension above compiles
 * to.
 */
@JvmName("getSettingOf")
fun getSetting(settings: SettingRetriever, key: String): String? = settings.getSetting(key)

fun <T> immutableCopy(list: Collection<T>): List<T> = ImmutableList.copyOf(list)

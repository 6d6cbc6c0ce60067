/*
 * Stores four push-related values for one content app as JSON strings in the app's shared
 * preferences. Each accessor builds a new PrefsRepository. Its key joins the class name, the
 * content app id and a per-value name, so two app ids never share a slot. Values go through the
 * shared Gson instance with an explicit Type, which keeps list element types that erasure would
 * otherwise lose.
 */
package com.obdaro.android.mln.push

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.channels.data.PushState
import com.obdaro.mlndata.channels.data.Repository
import com.obdaro.mlndata.channels.users.UserChannel
import com.obdaro.mlndata.network.util.OkUtil
import java.lang.reflect.Type

/** The push repositories of one content app, kept as JSON in the app's preferences. */
class ChannelRepos(private val contentAppId: String) {

    fun stateRepo(context: Context): Repository<PushState> = repo(context, "state", PushState::class.java)

    fun topicRepo(context: Context): Repository<List<String>> = repo(context, "topics", object : TypeToken<List<String>>() {}.type)

    fun userTopicRepo(context: Context): Repository<List<UserChannel>> = repo(context, "userTopics", USER_CHANNELS)

    fun weatherRepo(context: Context): Repository<List<UserChannel>> = repo(context, "weather", USER_CHANNELS)

    private fun <T> repo(context: Context, name: String, type: Type): Repository<T> =
            PrefsRepository(MobileLocalNews.getSharedPreferences(context), "ChannelRepos.$contentAppId.$name", type)

    private class PrefsRepository<T>(val prefs: SharedPreferences, val key: String, val type: Type) : Repository<T> {
        // Returns null when nothing is stored under the key; otherwise it parses with the stored
        // Type, e.g. ["a","b"] becomes a List<String>.
        override fun get(): T? = prefs.getString(key, null)?.let { OkUtil.gson().fromJson<T>(it, type) }

        override fun put(value: T) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a get() right after this already sees the value.
            prefs.edit().putString(key, OkUtil.gson().toJson(value, type)).apply()
        }
    }

    private companion object {
        /**
         * The user-topic and weather repos share this type and differ only in their key.
         */
        val USER_CHANNELS: Type = object : TypeToken<List<UserChannel>>() {}.type
    }
}

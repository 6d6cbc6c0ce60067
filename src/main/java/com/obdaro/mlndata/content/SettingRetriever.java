package com.obdaro.mlndata.content;

import com.google.common.base.Optional;

import rx.functions.Func1;
import timber.log.Timber;

/** The app's settings: string values by key. */
public interface SettingRetriever {

    Optional<String> getSettingForKey(String key);

    /** The same lookup for callers that name the value type, as in getSettingForKey<String>(key). */
    @SuppressWarnings("unchecked")
    default <T> Optional<T> getSettingForKey(CharSequence key) {
        return (Optional<T>) getSettingForKey(key.toString());
    }

    /** The value converted; absent when the key is missing or the converter fails or gives null. */
    default <T> Optional<T> getSettingForKey(String key, Func1<String, T> converter) {
        Optional<String> value = getSettingForKey(key);
        if (!value.isPresent()) {
            return Optional.absent();
        }
        try {
            return Optional.fromNullable(converter.call(value.get()));
        } catch (RuntimeException e) {
            Timber.w(e, "Malformed setting %s", key);
            return Optional.absent();
        }
    }
}

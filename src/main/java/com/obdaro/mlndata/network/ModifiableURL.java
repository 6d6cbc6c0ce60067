package com.obdaro.mlndata.network;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * A URL template whose query parameters are filled in one at a time: a token names a parameter by
 * its placeholder value (lat=_LATITUDE_) or by its name (units=...).
 */
public class ModifiableURL {

    private final HttpUrl url;
    private final List<String> names = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    private ModifiableURL(HttpUrl url) {
        this.url = url;
        // Copies the pairs in order. Repeated names stay separate entries.
        for (int i = 0; i < url.querySize(); i++) {
            names.add(url.queryParameterName(i));
            values.add(url.queryParameterValue(i));
        }
    }

    /** Null unless the string is an http or https URL. */
    public static ModifiableURL parse(String url) {
        // HttpUrl.parse gives null for malformed input or a scheme other than http or https.
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        return parsed == null ? null : new ModifiableURL(parsed);
    }

    /** Sets the first parameter whose value or else name is the token; false if there is none. */
    public boolean replaceFirstMatchingValue(String token, String value) {
        // Values are searched before names, so a placeholder value wins over a parameter named
        // like the token.
        int i = values.indexOf(token);
        if (i < 0) {
            i = names.indexOf(token);
        }
        if (i < 0) {
            return false;
        }
        // The new value no longer equals the token, so a repeat call moves on to the next
        // placeholder. A match by name keeps hitting the same parameter.
        values.set(i, value);
        return true;
    }

    @Override
    public String toString() {
        // Drops the parsed query and rebuilds it from the lists. Values are encoded again, e.g. a
        // space becomes %20.
        HttpUrl.Builder builder = url.newBuilder().query(null);
        for (int i = 0; i < names.size(); i++) {
            builder.addQueryParameter(names.get(i), values.get(i));
        }
        return builder.build().toString();
    }
}

package com.obdaro.mlndata.network.util;

import com.google.gson.Gson;

import okhttp3.Response;
import okhttp3.ResponseBody;
import rx.Observable;
import rx.functions.Func1;

public class OkUtil {

    /**
     * A plain Gson: no ZonedDateTime adapter is registered here.
     */
    private static final Gson GSON = new Gson();

    public static Gson gson() {
        return GSON;
    }

    public static <T> Observable.Transformer<Response, T> responseAsType(Class<T> type) {
        return responseAsType(GSON, type);
    }

    /**
     * Parses a successful response's JSON body; a failed response or an empty body completes
     * empty, a body that is not the type's JSON is an error.
     */
    public static <T> Observable.Transformer<Response, T> responseAsType(Gson gson, Class<T> type) {
        return responses -> responses.flatMap(response -> {
            // Closes the body on every path, parse errors included.
            try (ResponseBody body = response.body()) {
                if (!response.isSuccessful() || body == null) {
                    // A 404 or other failure completes empty, and callers decide whether that is
                    // an error.
                    return Observable.empty();
                }
                // Malformed JSON throws here and becomes the stream's error.
                T value = gson.fromJson(body.charStream(), type);
                // An empty body or a literal null parses to null.
                return value == null ? Observable.<T>empty() : Observable.just(value);
            }
        });
    }

    public static <T> Func1<String, T> mapJsonFromString(Class<T> type) {
        // Throws on malformed JSON. A null string gives null.
        return json -> GSON.fromJson(json, type);
    }
}

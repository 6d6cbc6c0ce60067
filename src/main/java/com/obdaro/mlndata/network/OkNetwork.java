package com.obdaro.mlndata.network;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.schedulers.Schedulers;

/** Rx front of an OkHttp client; every request runs on the io scheduler. */
public class OkNetwork {

    /** The body of a successful response as a string; any other response is an error. */
    public static final Observable.Transformer<Response, String> AS_STRING =
            responses -> responses.map(response -> {
                try {
                    // Turns a non-2xx reply into an error, unlike getUrl and responseAsType.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + response.request().url());
                    }
                    return response.body().string();
                } catch (IOException e) {
                    // The map function cannot throw checked exceptions, so subscribers get a
                    // RuntimeException whose cause is the IOException.
                    throw new RuntimeException(e);
                } finally {
                    // Closes the response on every path, so the body cannot be read after this.
                    response.close();
                }
            });

    private final OkHttpClient client;

    public OkNetwork(OkHttpClient client) {
        this.client = client;
    }

    /** Emits the response of a GET of url (whatever its status) or the IO error. */
    public Observable<Response> getUrl(String url) {
        // fromCallable waits for subscription, so each subscriber sends its own request.
        return Observable.fromCallable(() -> client.newCall(new Request.Builder().url(url).build()).execute())
                .subscribeOn(Schedulers.io());
    }
}

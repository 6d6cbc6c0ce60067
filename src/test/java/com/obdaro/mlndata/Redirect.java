package com.obdaro.mlndata;

import com.obdaro.mlndata.network.OkNetwork;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Sends the https requests the code builds from bare host names to a local MockWebServer. */
public class Redirect {

    public static OkNetwork to(MockWebServer server) {
        // Only scheme, host and port are replaced, so the path and query reach the server
        // unchanged.
        return new OkNetwork(new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            // The original URL travels in a header so taken() can return what the code asked for.
            return chain.proceed(chain.request().newBuilder().header("X-Url", url.toString())
                    .url(url.newBuilder().scheme("http").host(server.getHostName()).port(server.getPort()).build()).build());
        }).build());
    }

    /** The URL the code asked for. */
    public static String taken(MockWebServer server) throws InterruptedException {
        // Blocks until a request arrives, and returns requests in arrival order.
        RecordedRequest request = server.takeRequest();
        return request.getHeader("X-Url");
    }

    /** A reply with a sample file of stubs/backend/data. */
    public static MockResponse sample(String path) throws IOException {
        // The path is resolved against the working directory.
        return new MockResponse().setBody(new String(Files.readAllBytes(Paths.get("stubs/backend/data", path)), StandardCharsets.UTF_8));
    }
}

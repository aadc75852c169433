/*
 * Sends blocking HTTP calls through one shared OkHttpClient and returns each response body as a
 * string: a GET whose query comes from a map, or a POST of a body the caller has built.
 */
package com.app.utils;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class JsonUtils {

    private static final OkHttpClient client = new OkHttpClient();

    public static String okhttpGET(String url, Map<String, String> params) throws IOException {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        // Each entry is encoded and added as a query parameter after any the URL already has; an
        // empty map leaves the URL unchanged.
        for (Map.Entry<String, String> param : params.entrySet()) {
            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    public static String okhttpPost(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}

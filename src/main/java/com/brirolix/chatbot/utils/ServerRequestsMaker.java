/*
 * Builds OkHttp requests for the app's server calls: token-carrying requests to any URL, an
 * empty-bodied POST, and a JSON parse request to a fixed HTTPS endpoint. The JSON media type is
 * set once in the static block, before any method can use it.
 */
package com.brirolix.chatbot.utils;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequestsMaker {
    public final static MediaType JSON;

    public static HttpUrl.Builder getRASAUrlBuilder() {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme("https").host("api.chatservice.example").addEncodedPathSegment("chatbot").addEncodedPathSegment("parse");
        return builder;
    }

    /**
     * Both overloads skip the url or the token header when that argument is null; without a url,
     * build() on the returned builder fails.
     */
    public static Request.Builder getRequestBuilder(String url, String key) {
        Request.Builder builder = new Request.Builder();
        if (url != null) builder.url(url);
        if (key != null) builder.header("token", key);
        return builder;
    }

    public static Request.Builder getRequestBuilder(HttpUrl url, String key) {
        Request.Builder builder = new Request.Builder();
        if (url != null) builder.url(url);
        if (key != null) builder.header("token", key);
        return builder;
    }

    static public Request getPostReq(HttpUrl url, String key) {
        // An empty body with no media type, plus an explicit zero Content-Length, gives a POST
        // that carries no payload.
        RequestBody body = RequestBody.create(null, new byte[0]);
        Request.Builder b = getRequestBuilder(url, key);
        b.method("POST", body);
        b.header("Content-Length", "0");
        return b.build();
    }

    /**
     * Sends q, project and model as one JSON object; unlike the builders above, it adds no token
     * header.
     */
    static public Request getRASAReq(String query, String project, String model) throws JSONException {
        JSONObject jso = new JSONObject();
        jso.put("q", query);
        jso.put("project", project);
        jso.put("model", model);

        RequestBody body = RequestBody.create(JSON, jso.toString());
        return new Request.Builder()
                .url(getRASAUrlBuilder().build())
                .post(body)
                .build();
    }

    static {
        JSON = MediaType.parse("application/json; charset=utf-8");
    }
}

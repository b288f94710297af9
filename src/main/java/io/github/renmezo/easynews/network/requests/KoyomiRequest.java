/*
 * A Volley GET of NHK's almanac (ApiConfig.koyomiUrl) delivered as a Koyomi.
 */
package io.github.renmezo.easynews.network.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Volley calls parseNetworkResponse on a worker thread and deliverResponse on the thread it
 * delivers to (the main thread by default), so Koyomi is built off the UI thread.
 */
public class KoyomiRequest extends Request<Koyomi> {
    private final Response.Listener<Koyomi> listener;

    public KoyomiRequest(String url, Response.Listener<Koyomi> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<Koyomi> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is always decoded as UTF-8, whatever charset the Content-Type header names.
            JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
            // The cache entry follows the response's own HTTP caching headers, so a repeat request
            // may be answered from Volley's cache.
            return Response.success(new Koyomi(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // Malformed JSON goes to the error listener as a ParseError; the success listener is
            // not called.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(Koyomi response) {
        listener.onResponse(response);
    }
}

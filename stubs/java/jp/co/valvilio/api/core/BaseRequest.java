/*
 * Stand-in (stubs/): a small working replacement for the maker's request base class, which can't be
 * had here. A Volley request whose method and URL are set after construction; the response body,
 * decoded with its charset, goes to parseResponse, and the result to the listener. An exception
 * from parseResponse reaches the error listener as a ParseError.
 */
package jp.co.valvilio.api.core;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;

public abstract class BaseRequest<T> extends Request<T> {
    private final Response.Listener<T> mListener;
    private int mMethod = Method.GET;
    private String mUrl;

    public BaseRequest(final Response.Listener<T> listener,
            final Response.ErrorListener errorListener) {
        super(Method.GET, null, errorListener);
        mListener = listener;
    }

    public void setMethod(final int method) {
        mMethod = method;
    }

    public void setUrl(final String url) {
        mUrl = url;
    }

    @Override
    public int getMethod() {
        return mMethod;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    /**
     * Adds this request to the queue.
     */
    public Request<T> queue(final RequestQueue queue) {
        return queue.add(this);
    }

    protected abstract T parseResponse(String response) throws Exception;

    @Override
    protected Response<T> parseNetworkResponse(final NetworkResponse response) {
        try {
            final String body = new String(response.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            return Response.success(parseResponse(body),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(final T response) {
        mListener.onResponse(response);
    }
}

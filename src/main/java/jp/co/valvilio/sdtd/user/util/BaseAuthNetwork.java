package jp.co.valvilio.sdtd.user.util;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import jp.co.valvilio.sdtd.user.AuthException;

/**
 * {@link BaseAuthNetwork} wraps an existing {@link Network} and authorizes
 * each request before it is passed to the wrapped {@link #mNetwork}.
 *
 * <p>
 * {@link #authorizeRequest(Request)} will be called for each request that is
 * not tagged with "user__ignoreAuthRequest". An {@link AuthException} thrown
 * there is converted into an {@link AuthFailureError} and the request is not
 * sent.
 * </p>
 *
 * <p>
 * If an authorized request fails with an authorization error (see
 * {@link #isAuthorizationError(Request, VolleyError)}), the request and the
 * error are logged via {@link #logAuthorizationError(Request, VolleyError)}.
 * </p>
 *
 */
public abstract class BaseAuthNetwork implements Network {
    static final String TAG = "BaseAuthNetwork";
    final Network mNetwork;

    /**
     * Creates a new {@link BaseAuthNetwork} instance to wrap up the already
     * existing {@link Network} instance.
     *
     * @param network the already existing Network instance
     */
    public BaseAuthNetwork(Network network) {
        mNetwork = network;
    }

    @Override
    public final NetworkResponse performRequest(Request<?> request) throws VolleyError {
        // Stays false for tagged requests and whenever authorizeRequest returns false. Only
        // requests that were actually authorized get their auth errors logged.
        boolean authorized = false;

        // If the request does not need to be authorized, put tag
        // "user__ignoreAuthRequest" to the request and ignore it.
        if (!"user__ignoreAuthRequest".equals(request.getTag())) {
            try {
                // Ask for the authorization.
                authorized = authorizeRequest(request);
            } catch (AuthException e) {
                // Authorization fail. We need to notify right away
                // without going through the network request.
                throw new AuthFailureError(e.getMessage(), e);
            }
        }

        // Go to the network request
        try {
            return mNetwork.performRequest(request);
        } catch (VolleyError exception) {
            if (authorized && isAuthorizationError(request, exception)) {
                // Diagnose
                logAuthorizationError(request, exception);
            }

            // The original error is always rethrown; logging never changes the outcome.
            throw exception;
        }
    }

    /**
     * Exceptions while building the log are swallowed, so diagnostics cannot replace the error
     * being rethrown.
     */
    protected void logAuthorizationError(Request<?> request, VolleyError exception) {
        // Log the request when error happens for debugging purpose.
        try {
            StringBuilder bd = new StringBuilder();
            bd.append("Request fails with Auth-Error");
            bd.append("\n--- REQUEST ---");
            bd.append("\nClass:  ").append(request.getClass().getName());
            bd.append("\nUrl:    ").append(request.getUrl());

            // Only header names are logged; values may carry credentials.
            Map<String, String> headers = request.getHeaders();
            bd.append("\nHeader: ").append(headers == null ? null : headers.keySet());

            bd.append("\n--- ERROR ---");
            bd.append("\nClass:  ").append(exception.getClass().getName());
            bd.append("\nMessage:").append(exception.getMessage());

            if (exception.networkResponse != null) {
                bd.append("\n--- RESPONSE ---");
                bd.append("\nStatus: ").append(exception.networkResponse.statusCode);
                bd.append("\nHeader: ").append(exception.networkResponse.headers);
                // The body is decoded as UTF-8 whatever charset the response declares.
                bd.append("\nBody:   ").append(exception.networkResponse.data == null
                        ? ""
                        : new String(exception.networkResponse.data, "UTF-8"));
            }
            Log.e(TAG, bd.toString());
        } catch (UnsupportedEncodingException | AuthFailureError e) {
            // Do nothing
        }
    }

    /**
     * Attempts to authorize the request. Authorization is done right before the
     * request is being processed in
     * {@link #performRequest(com.android.volley.Request)}. During this time,
     * the caller of Network is already blocked.
     *
     * <p>
     * An {@link AuthException} thrown here is converted into an
     * {@link AuthFailureError} and the network request is not performed.
     * </p>
     *
     * @param request the request
     * @return true if the request has been authorized
     * @throws VolleyError authorization error
     * @throws AuthException authorization error
     */
    protected abstract boolean authorizeRequest(Request<?> request)
            throws VolleyError, AuthException;

    /**
     * Returns {@code true} if the error is related to authorization. By
     * default it's when {@link VolleyError#networkResponse}'s status code is
     * 401 or 403.
     *
     * @param request the request
     * @param error   the error
     *
     * @return true if the error is related to authorization, e.g. if
     *         {@link VolleyError#networkResponse}'s status code is 401 or 403
     */
    protected boolean isAuthorizationError(Request<?> request, VolleyError error) {
        // Errors with no response, such as a failed connection, never count as authorization
        // errors.
        if (error.networkResponse == null) {
            return false;
        }

        // Only 401 and 403 match; every other status returns false.
        switch (error.networkResponse.statusCode) {
            case 401:
            case 403:
                return true;
        }

        return false;
    }
}

/*
 * Tests BaseAuthNetwork, a Volley network that calls authorizeRequest before it passes each
 * untagged request to the wrapped network. Both the wrapped network and the authorization hook
 * append to mCalls, so each test can assert the exact order of "authorize" and "send" steps. The
 * tests cover a tag that skips authorization, an AuthException that turns into AuthFailureError
 * with nothing sent, and server errors passed on unchanged. Only the 401 and 403 errors write a
 * log line under BaseAuthNetwork.TAG.
 */
package jp.co.valvilio.sdtd.user.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.valvilio.sdtd.user.AuthException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BaseAuthNetworkTest {
    /**
     * Filled in call order by both the fake network and the authorization hook, so an assertion
     * shows whether authorization came before sending.
     */
    private final List<String> mCalls = new ArrayList<>();
    /**
     * One shared 200 response, so assertSame can prove it is passed back unchanged.
     */
    private final NetworkResponse mOk = new NetworkResponse(200, new byte[0], false, 0, Collections.emptyList());

    /** A network that answers each request with the given response or error. */
    private Network network(final VolleyError error) {
        // Records the send before throwing, so a failed send still shows up in the call list.
        return request -> {
            mCalls.add("send " + request.getUrl());
            if (error != null) {
                throw error;
            }
            return mOk;
        };
    }

    private BaseAuthNetwork authNetwork(Network network, final AuthException refusal) {
        // The anonymous subclass only replaces authorizeRequest, so the request flow under test is
        // BaseAuthNetwork's own.
        return new BaseAuthNetwork(network) {
            @Override
            protected boolean authorizeRequest(Request<?> request) throws AuthException {
                mCalls.add("authorize " + request.getUrl());
                if (refusal != null) {
                    throw refusal;
                }
                return true;
            }
        };
    }

    private static Request<?> request(Object tag) {
        // Every request uses the same URL, so the call list tells steps apart only by their
        // "authorize" or "send" prefix.
        Request<?> request = new StringRequest("https://api.example/", response -> { }, error -> { });
        request.setTag(tag);
        return request;
    }

    @Test
    public void authorizesUntaggedRequestsBeforeSending() throws Exception {
        BaseAuthNetwork network = authNetwork(network(null), null);

        assertSame(mOk, network.performRequest(request(null)));
        // The "user__ignoreAuthRequest" tag skips authorization, so this request adds just a send.
        network.performRequest(request("user__ignoreAuthRequest"));
        assertEquals(List.of("authorize https://api.example/", "send https://api.example/",
                "send https://api.example/"), mCalls);
    }

    @Test
    public void refusedAuthorizationIsAnAuthFailureAndSendsNothing() {
        AuthException refusal = new AuthException("no token");
        try {
            authNetwork(network(null), refusal).performRequest(request(null));
            fail();
        } catch (VolleyError e) {
            assertTrue(e instanceof AuthFailureError);
            // The refusal is kept as the cause of the AuthFailureError, so callers can still reach
            // the original AuthException.
            assertSame(refusal, e.getCause());
        }
        // Nothing is sent once authorization is refused.
        assertEquals(List.of("authorize https://api.example/"), mCalls);
    }

    @Test
    public void errorsAreRethrownUnchangedAndOnlyAuthorizationErrorsLogged() {
        for (int status : new int[] { 500, 401, 403 }) {
            ServerError error = new ServerError(new NetworkResponse(status, new byte[0], false, 0,
                    Collections.emptyList()));
            try {
                authNetwork(network(error), null).performRequest(request(null));
                fail();
            } catch (VolleyError e) {
                // Errors from the wrapped network come back as the same instance, not wrapped.
                assertSame(error, e);
            }
            // 500 logs nothing under TAG, while 401 and 403 each log one entry; the reset after
            // each status keeps the counts from adding up.
            assertEquals(status == 500 ? 0 : 1, ShadowLog.getLogsForTag(BaseAuthNetwork.TAG).size());
            ShadowLog.reset();
        }
    }
}

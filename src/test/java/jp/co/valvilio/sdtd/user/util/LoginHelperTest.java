/*
 * Robolectric tests of LoginHelper against a PasswordLoginActivity that is built anew for each
 * test. They check four things: that authRequest hands back a live token cached per auth type,
 * that it fails when no one is logged in, that resolveError turns known errors into dialogs or
 * started intents, and that toLocalizedMessage picks a string by the engine's error code.
 * Asynchronous results are only read after TestHost.idle().
 */
package jp.co.valvilio.sdtd.user.util;

import android.content.Intent;
import android.provider.Settings;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.valvilio.api.rae.engine.EngineException;
import jp.co.valvilio.sdtd.user.AuthIntentException;
import jp.co.valvilio.sdtd.user.NotLoggedInException;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.TestHost;
import jp.co.valvilio.sdtd.user.account.AccountNotFoundException;
import jp.co.valvilio.sdtd.user.auth.AuthResponse;
import jp.co.valvilio.sdtd.user.ui.PasswordLoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {
    private PasswordLoginActivity mActivity;

    @Before
    public void setUp() {
        TestHost.start();
        // setup() runs the activity through its lifecycle up to resumed, so resolveError can show
        // dialogs and start activities from it.
        mActivity = Robolectric.buildActivity(PasswordLoginActivity.class).setup().get();
    }

    /** The task's outcome: the response, or the error. */
    private static Object authRequest(String authType) {
        TestHost.Outcome<AuthResponse> outcome = new TestHost.Outcome<>();
        LoginHelper.authRequest(authType, outcome);
        // authRequest delivers to the outcome later, so outcome.value is read only after the
        // pending work has run; reading it earlier could give null.
        TestHost.idle();
        return outcome.value;
    }

    @Test
    public void authRequestGivesACachedTokenPerAuthType() throws Exception {
        // Without this login, authRequest gives a NotLoggedInException, as the next test shows.
        TestHost.login();
        AuthResponse first = (AuthResponse) authRequest("profile");

        assertTrue(first.getValidUntil() > System.currentTimeMillis());
        // A second request for the same auth type must give back the same token rather than a
        // newly issued one.
        assertEquals(first.getToken(), ((AuthResponse) authRequest("profile")).getToken());
        assertNotEquals(first.getToken(), ((AuthResponse) authRequest("points")).getToken());
    }

    @Test
    public void authRequestWithoutLoginFails() {
        // This test never calls TestHost.login().
        assertTrue(authRequest("profile") instanceof NotLoggedInException);
    }

    @Test
    public void resolveErrorShowsDialogsAndStartsIntents() {
        assertTrue(LoginHelper.resolveError(mActivity, new NoConnectionError()));
        assertEquals(mActivity.getString(R.string.user__error_no_connection), TestHost.dialogMessage());

        assertTrue(LoginHelper.resolveError(mActivity, new AccountNotFoundException("gone")));
        assertEquals(mActivity.getString(R.string.user__error_account_not_found), TestHost.dialogMessage());

        Intent settings = new Intent(Settings.ACTION_SYNC_SETTINGS);
        // The same Intent object carried by the exception must be the one started.
        assertTrue(LoginHelper.resolveError(mActivity, new AuthIntentException("resolve", settings)));
        assertEquals(settings, shadowOf(mActivity).getNextStartedActivity());

        assertFalse(LoginHelper.resolveError(mActivity, new IllegalStateException()));
        // getNextStartedActivity removes the intent it returns, so the intent checked above is
        // gone, and null here means the unhandled error started nothing.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void toLocalizedMessageTellsEngineCodesApart() {
        // Both cases wrap an EngineException in AuthFailureError, and only the error code differs:
        // "invalid_client" and "invalid_grant" each get their own message, while an unrelated
        // exception falls back to user__error_other.
        assertEquals(mActivity.getString(R.string.user__error_invalid_client),
                LoginHelper.toLocalizedMessage(mActivity,
                        new AuthFailureError("x", new EngineException("invalid_client", "x"))));
        assertEquals(mActivity.getString(R.string.user__error_invalid_credentials),
                LoginHelper.toLocalizedMessage(mActivity,
                        new AuthFailureError("x", new EngineException("invalid_grant", "x"))));
        assertEquals(mActivity.getString(R.string.user__error_other),
                LoginHelper.toLocalizedMessage(mActivity, new IllegalStateException()));
    }
}

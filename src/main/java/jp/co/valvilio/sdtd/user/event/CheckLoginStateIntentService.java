/*
 * Runs on the IntentService worker thread, so the blocking account lookup stays off the main
 * thread. It asks AccountService for the logged-in user's account with no fields. Only
 * AccountNotFoundException triggers a logout; other AuthExceptions, such as a forbidden account
 * read, are logged and the login is kept.
 */
package jp.co.valvilio.sdtd.user.event;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;

import jp.co.valvilio.sdtd.user.AuthException;
import jp.co.valvilio.sdtd.user.LoginManager;
import jp.co.valvilio.sdtd.user.LoginService;
import jp.co.valvilio.sdtd.user.account.AccountNotFoundException;

/**
 * Rechecks the login after the account settings screen: when the logged-in user's device account
 * is gone, it logs this app out.
 */
@SuppressWarnings("deprecation")
public class CheckLoginStateIntentService extends IntentService {
    private static final String LOG_TAG = "CheckLoginState";

    public CheckLoginStateIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final LoginService loginService = LoginManager.INSTANCE.getLoginService();
        if (!loginService.isLoggedIn()) {
            return;
        }

        try {
            LoginManager.INSTANCE.getAccountService()
                    .getInfo(loginService.getUserId(), Collections.<String>emptySet());
        } catch (AccountNotFoundException e) {
            // Plain logout without account removal, since the account is already gone.
            loginService.logout();
        } catch (AuthException e) {
            Log.w(LOG_TAG, "Unable to check the login state", e);
        }
    }
}

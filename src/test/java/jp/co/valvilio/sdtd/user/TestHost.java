/*
 * Shared setup for Robolectric tests. start makes AsyncTask background work run inline and
 * initializes LoginManager on the test application. It then empties the shared token cache and
 * registers USER_ID with its password and name on RaeEngine. The other helpers log that user in,
 * grant permissions, drain the main looper and read results.
 */
package jp.co.valvilio.sdtd.user;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.valvilio.api.rae.engine.RaeEngine;
import jp.co.valvilio.sdtd.user.tokencache.TokenCacheUtils;
import jp.co.valvilio.sdtd.user.util.LoginHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host app's part for a test: starts the library, registers a user at the sign-in
 * stand-in, and runs background tasks inline. Static state (the token cache, the services) outlives
 * a test, so each test starts here.
 */
public final class TestHost {
    public static final String USER_ID = "taro";
    public static final String PASSWORD = "secret";

    private TestHost() {
    }

    public static Application start() {
        // doInBackground now runs on the caller's thread; onPostExecute is still posted to the
        // main looper and needs idle() to run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final Application app = RuntimeEnvironment.getApplication();
        LoginManager.INSTANCE.initialize(app);
        // Caches from the factory share their rows, so this also empties the cache that
        // LoginService was just given.
        TokenCacheUtils.createDefaultCache(app).clearCache();
        RaeEngine.getInstance().addUser(USER_ID, PASSWORD, "Taro", "Yamada");
        return app;
    }

    public static void grantAccounts() {
        // Grants GET_ACCOUNTS to the test application, which AccountService.getAccounts and
        // AccountPermissionActivity check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** Logs in with the password, which also adds the device account. */
    public static LoginService login() throws Exception {
        final LoginService service = LoginManager.INSTANCE.getLoginService();
        // Goes through the real LoginService.login, so both the device account and the login row
        // exist afterwards.
        service.login(USER_ID, PASSWORD);
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last, after pending work has run. */
    public static String dialogMessage() {
        idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown yet.
        return dialog == null ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A callback that keeps the task's outcome: the response, or the error. */
    public static final class Outcome<T> implements LoginHelper.AuthCallback<T> {
        /**
         * Starts as "none", so a test can tell a callback that never ran from one that delivered
         * null.
         */
        public Object value = "none";

        @Override
        public void onAuthSuccess(final T response) {
            value = response;
        }

        @Override
        public void onAuthError(final Exception error) {
            value = error;
        }
    }

    public static int resultCode(final Activity activity) {
        return shadowOf(activity).getResultCode();
    }
}

/*
 * Base for login screens that runs login and logout as background tasks from LoginHelper and
 * receives their outcome through AuthCallback. Each start cancels any task still running and shows
 * a modal progress dialog; onAuthSuccess hides it and finishes with RESULT_OK, while onAuthError
 * hides it and hands the exception to LoginHelper.resolveError. The progress dialog is created in
 * onStart, so showProgress works only after onStart, and onStop cancels the task and dismisses the
 * dialog. A privacy policy result is kept as Gson JSON in private shared preferences.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.google.gson.Gson;

import jp.co.valvilio.sdtd.user.LoginManager;
import jp.co.valvilio.sdtd.user.LoginService;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.util.LoginHelper;

public abstract class BaseLoginActivity extends BaseActivity implements LoginHelper.AuthCallback<Void> {
    private final static String LOG_TAG = "BaseLoginActivity";
    private static final String PRIVACY_POLICY_PREFS = "PrivacyPolicy";
    private static final String PRIVACY_POLICY_KEY = "PrivacyPolicyResult";

    /**
     * At most one task is referenced; starting another or stopping the activity cancels it.
     */
    private AsyncTask<?, ?, ?> mRunningTask;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onStart() {
        super.onStart();

        // Recreated on every start, replacing the one dismissed in onStop.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mRunningTask != null) {
            mRunningTask.cancel(true);
        }

        mRunningTask = null;

        mProgressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button just finishes this activity.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected final void login(final String username, final String password) {
        // Input is checked before any running task is cancelled, so an empty field only shows a
        // message and leaves a pending task running.
        if (TextUtils.isEmpty(username)) {
            showMessage(getString(R.string.user__error_missing_username));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            showMessage(getString(R.string.user__error_missing_password));
            return;
        }

        if (mRunningTask != null) {
            mRunningTask.cancel(true);
        }

        showProgress(R.string.user__progress_login);

        mRunningTask = LoginHelper.login(this, username, password, this);
    }

    protected final void ssoLogin(final String username) {
        if (TextUtils.isEmpty(username)) {
            showMessage(getString(R.string.user__error_missing_username));
            return;
        }

        if (mRunningTask != null) {
            mRunningTask.cancel(true);
        }

        showProgress(R.string.user__progress_login);

        // Same flow as login, but with a null password and no password check.
        mRunningTask = LoginHelper.login(this, username, null, this);
    }

    protected final void logout(final boolean removeAccount) {
        if (mRunningTask != null) {
            mRunningTask.cancel(true);
        }

        showProgress(R.string.user__progress_logout);

        mRunningTask = LoginHelper.logout(this, removeAccount, this);
    }

    protected void cancelIfNotLoggedIn() {
        final LoginService loginService = LoginManager.INSTANCE.getLoginService();

        // Leaves the activity open when a session exists; otherwise it finishes with
        // RESULT_CANCELED.
        if (!loginService.isLoggedIn()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    public void onAuthSuccess(final Void ignore) {
        // The same callback ends both login and logout, so RESULT_OK tells the caller that
        // whichever task ran has completed.
        hideProgress();

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onAuthError(final Exception exception) {
        hideProgress();

        Log.w(LOG_TAG, "AuthException: " + exception.getMessage(), exception);

        //This next call will attempt to resolve as many errors as it can. The rest are logged as errors.
        if (!LoginHelper.resolveError(this, exception)) {
            Log.e(LOG_TAG, "Unresolveable authentication error", exception);
        }
    }

    protected void showMessage(String message) {
        final String title = getString(R.string.user__error_title);
        MessageDialog dlg = MessageDialog.newInstance(title, message);
        dlg.show(getSupportFragmentManager(), "login.error");
    }

    protected void showProgress(final int messageResId) {
        mProgressDialog.setMessage(getString(messageResId));
        mProgressDialog.show();
    }

    protected void hideProgress() {
        // Dismisses only when showing, so it can be called even when nothing is in progress, or
        // before onStart has created the dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected void sendLocalBroadcast(String action) {
        Intent intent = new Intent(action);
        // Delivered only to receivers registered with LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    protected void savePrivacyPolicyResult(final PrivacyPolicyResult privacyPolicyResult) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PRIVACY_POLICY_PREFS, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

        final Gson gson = new Gson();
        // Stored as JSON so that getLastPrivacyPolicyResult can rebuild the object; apply writes
        // in the background.
        final String json = gson.toJson(privacyPolicyResult);
        prefsEditor.putString(PRIVACY_POLICY_KEY, json);
        prefsEditor.apply();
    }

    protected PrivacyPolicyResult getLastPrivacyPolicyResult() {
        final Gson gson = new Gson();
        final SharedPreferences sharedPreferences = getSharedPreferences(PRIVACY_POLICY_PREFS, Context.MODE_PRIVATE);
        final String json = sharedPreferences.getString(PRIVACY_POLICY_KEY, "");
        // With nothing saved, the default is an empty string, for which Gson returns null, so
        // callers get null until a result has been saved.
        return gson.fromJson(json, PrivacyPolicyResult.class);
    }
}

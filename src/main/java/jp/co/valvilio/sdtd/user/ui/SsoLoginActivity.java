/*
 * Shows a single-sign-on login screen that offers the first account already stored on the device,
 * and falls back to a separate login activity when there is none or SSO fails. On every resume an
 * account lookup runs through LoginHelper; its callback replaces mAccounts, which onClick,
 * updateUi and onAuthError then read, each using only the entry at index 0. A privacy-policy
 * request started in onCreate fills two notice views, or on error shows the last saved result.
 * Launched activities report back through onActivityResult, which either finishes this screen with
 * their result or leaves it open so the next resume reloads accounts.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.valvilio.sdtd.user.AuthIntentException;
import jp.co.valvilio.sdtd.user.NotLoggedInException;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.account.AccountForbiddenOperationException;
import jp.co.valvilio.sdtd.user.account.AccountInfo;
import jp.co.valvilio.sdtd.user.account.AccountNotFoundException;
import jp.co.valvilio.sdtd.user.account.AccountPermissionMissingException;
import jp.co.valvilio.sdtd.user.authenticator.AuthenticatorUtils;
import jp.co.valvilio.sdtd.user.util.LoginHelper;

import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_LOGIN_ACTIVITY_INTENT;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_SHOW_PERMISSION_REQUIRED_INFO;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_URL_HELP;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_URL_PRIVACY_POLICY;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_USERID;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.JAPANESE_LANG_CODE;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.URL_HELP;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.URL_PRIVACY_POLICY;

/**
 * Represents the Sso Login screen that allows you to log in using the
 * credentials of an account already logged in the device.
 */
public class SsoLoginActivity extends BaseLoginActivity implements View.OnClickListener {

    private static final String LOG_TAG = "SsoLoginActivity";

    /**
     * Request code for the fallback login activity; its result becomes this activity's own result
     * unless it asks to retry SSO.
     */
    private static final int REQUESTCODE_LOGIN = 100;
    /**
     * Request code for the account-permission screen opened when the account lookup fails for lack
     * of permission.
     */
    private static final int REQUEST_PERMISSION = 99;

    /**
     * Starts empty, so the updateUi call in the first onResume hides the account view until the
     * lookup returns; onAccountLoaded replaces the list rather than adding to it.
     */
    private List<AccountInfo> mAccounts = new ArrayList<>();
    private View mCenterContainer;
    private Button mLoginButton;
    private Button mLoginOtherAccountButton;
    private TextView mHelpView;
    private TextView mPrivacyPolicyView;
    private TextView mWelcomeView;
    private TextView mLoginOtherAccountLabel;
    private TextView mPrivacyPolicyLabel;
    private TextView mPrivacyPolicyChangeRevisedView;

    /**
     * Pending account lookup, cancelled and cleared in onPause and started again on every
     * onResume.
     */
    private AsyncTask<?, ?, ?> mLoadAccountsTask;

    /**
     * Creates an {@link Intent} to launch this activity.
     *
     * @param context     The context used to create the intent.
     * @return Returns {@link Builder} used to properly configure this activity
     */
    public static Builder intentBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Builds the intent used to launch this activity.
     * <p/>
     * <ul>
     * <li>Extra (optional): {@link UiConstant#EXTRA_LOGIN_ACTIVITY_INTENT}
     * <br/>Intent - The intent pointing to the activity to open when the
     * user doesn't have an account. You can use an {@link Intent} pointing to
     * {@link PasswordLoginActivity} or any of your own activity. You can use
     * the {@link PasswordLoginActivity.Builder} to create the
     * intent that you can pass here</li>
     * <li>Extra (optional): {@link UiConstant#EXTRA_URL_HELP}
     * <br/>Intent - The 'Help' button is hidden when this extra is set to
     * null. This will be the intent launched when clicking on the 'Help'
     * button</li>
     * <li>Extra (optional): {@link UiConstant#EXTRA_URL_PRIVACY_POLICY}
     * <br/>Intent - The 'Privacy Policy' button is hidden when this extra is
     * set to null. This will be the intent launched when clicking on the
     * 'Privacy Policy' button</li>
     * </ul>
     */
    public static class Builder extends BaseActivity.Builder {

        private Intent mLoginIntent;
        private Intent mHelpIntent;
        private Intent mPrivacyPolicyIntent;

        /**
         * Defaults help and privacy policy to the built-in URLs; passing null to helpIntent or
         * privacyPolicyIntent afterwards stores a null extra, which onCreate treats as a request
         * to hide that link.
         */
        public Builder(Context context) {
            super(context, SsoLoginActivity.class);
            helpUrl(URL_HELP);
            privacyPolicyUrl(URL_PRIVACY_POLICY);
        }

        public Builder loginIntent(@Nullable Intent loginActivityIntent) {
            mLoginIntent = loginActivityIntent;
            return this;
        }

        public Builder helpUrl(@Nullable String helpUrl) {
            return helpIntent(createExternalBrowserIntent(helpUrl));
        }

        public Builder helpIntent(@Nullable Intent helpIntent) {
            mHelpIntent = helpIntent;
            return this;
        }

        public Builder privacyPolicyUrl(@Nullable String privacyUrl) {
            return privacyPolicyIntent(createExternalBrowserIntent(privacyUrl));
        }

        public Builder privacyPolicyIntent(@Nullable Intent privacyPolicyIntent) {
            mPrivacyPolicyIntent = privacyPolicyIntent;
            return this;
        }

        /**
         * Without an explicit login intent, the fallback is a PasswordLoginActivity given the same
         * help and privacy intents, so both screens show the same links. All three extras are
         * written even when null, which isExtraNull depends on to tell "hidden" from "not set".
         */
        public Intent build() {
            if (mLoginIntent == null) {
                mLoginIntent = new PasswordLoginActivity.Builder(getContext())
                        .helpIntent(mHelpIntent)
                        .privacyPolicyIntent(mPrivacyPolicyIntent)
                        .build();
            }
            Intent intent = getIntent();
            intent.putExtra(EXTRA_LOGIN_ACTIVITY_INTENT, mLoginIntent);
            intent.putExtra(EXTRA_URL_HELP, mHelpIntent);
            intent.putExtra(EXTRA_URL_PRIVACY_POLICY, mPrivacyPolicyIntent);
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.user__login);
        setMainView(R.layout.user__ssologin_main_view);

        mCenterContainer = findViewById(R.id.user__main_view);
        mWelcomeView = findViewById(R.id.user__welcome);
        mPrivacyPolicyLabel = findViewById(R.id.user__login_other_privacy_change_label);
        mPrivacyPolicyChangeRevisedView = findViewById(R.id.user__login_other_privacy_change_revise);

        // Must stay after the two notice views are looked up above, because the response handlers
        // write into them.
        getPrivacyPolicyUpdate();

        mLoginButton = findViewById(R.id.user__login);
        mLoginButton.setOnClickListener(this);

        mLoginOtherAccountButton = findViewById(R.id.user__login_other_account);
        mLoginOtherAccountButton.setOnClickListener(this);

        mLoginOtherAccountLabel = findViewById(R.id.user__login_other_account_label);

        mPrivacyPolicyView = findViewById(R.id.user__privacy_policy);
        mPrivacyPolicyView.setPaintFlags(mPrivacyPolicyView.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        mPrivacyPolicyView.setOnClickListener(this);
        // Hidden only when the extra is present and explicitly null; an intent that lacks the key
        // entirely still shows the link.
        mPrivacyPolicyView.setVisibility(isExtraNull(EXTRA_URL_PRIVACY_POLICY) ? View.GONE : View.VISIBLE);

        mHelpView = findViewById(R.id.user__help);
        mHelpView.setPaintFlags(mHelpView.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        mHelpView.setOnClickListener(this);
        mHelpView.setVisibility(isExtraNull(EXTRA_URL_HELP) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // updateUi runs now with whatever mAccounts holds, which is empty on the first resume, and
        // runs again from onAccountLoaded once the lookup returns.
        loadAccounts();
        updateUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here and starting a fresh lookup in onResume means each visible period has at
        // most one lookup stored in this field.
        if (mLoadAccountsTask != null) {
            mLoadAccountsTask.cancel(true);
        }
        mLoadAccountsTask = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Any non-OK result from the permission screen opens the fallback login, and a
                // permanently denied result also asks it to explain why the permission is
                // required. On OK nothing is done here; the following onResume reloads accounts.
                if (resultCode != RESULT_OK) {
                    launchLoginActivity("",
                            resultCode == AccountPermissionActivity.RESULT_PERMANENTLY_DENIED);
                }
                break;
            case REQUESTCODE_LOGIN:
                // RESULT_RETRY_SSO keeps this screen open so onResume reloads accounts and SSO can
                // be tried again; every other result, including cancel, is passed to the caller
                // and this screen closes.
                if (resultCode != PasswordLoginActivity.RESULT_RETRY_SSO) {
                    setResult(resultCode);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        if (view.getId() == R.id.user__login) {
            // With no loaded accounts the main button skips SSO and goes to the fallback login
            // with no user id.
            if (mAccounts.size() >= 1) {
                loginWithAccount(mAccounts.get(0));
            } else {
                launchLoginActivity("", false);
            }
        } else if (view.getId() == R.id.user__login_other_account) {
            launchLoginActivity("", false);
        } else if (view.getId() == R.id.user__help) {
            // Help and privacy taps read the intent that Builder stored; if it is null only the
            // broadcast is sent and nothing is launched.
            intent = getIntent().getExtras().getParcelable(EXTRA_URL_HELP);
            sendLocalBroadcast("com.rakuten.esd.sdk.events.user.login.help_at_ssologin");
        } else if (view.getId() == R.id.user__privacy_policy) {
            intent = getIntent().getExtras().getParcelable(EXTRA_URL_PRIVACY_POLICY);
            sendLocalBroadcast("com.rakuten.esd.sdk.events.user.login.privacypolicy_at_ssologin");
        }

        // launchIntent catches a missing handler and shows a toast, so a bad help or privacy
        // intent does not end this activity.
        if (intent != null) {
            UiUtils.launchIntent(SsoLoginActivity.this, intent);
        }
    }

    /**
     * Uses {@link jp.co.valvilio.sdtd.user.ui.PrivacyPolicyRequest} to obtain server-side defined privacy policy update strings
     */
    private void getPrivacyPolicyUpdate() {
        PrivacyPolicyRequest privacyPolicyRequest = new PrivacyPolicyRequest(
                new Response.Listener<PrivacyPolicyResult>() {
                    @Override
                    public void onResponse(PrivacyPolicyResult privacyPolicyResult) {
                        // A successful response whose dates are not valid shows and saves nothing;
                        // only a request error falls back to the saved copy.
                        if (privacyPolicyResult.isDateValid()) {
                            displayPrivatePolicyUpdate(privacyPolicyResult, true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayLastPrivacyPolicy();
                    }
                }
        );
        privacyPolicyRequest.queue(AuthenticatorUtils.getDefaultQueue(this, true));
    }

    /**
     * Uses {@link jp.co.valvilio.sdtd.user.ui.PrivacyPolicyResult} to apply the privacy policy update strings on {@link #mPrivacyPolicyLabel} and {@link #mPrivacyPolicyChangeRevisedView}
     */
    private void displayPrivatePolicyUpdate(PrivacyPolicyResult privacyPolicyResult, boolean saveResult) {
        PrivacyPolicy privacyPolicy;
        // Any language code starting with the Japanese code gets the "ja" strings, every other
        // language gets "en"; these keys match the ones the deserializer in UiUtils fills.
        if (Locale.getDefault().getLanguage().startsWith(JAPANESE_LANG_CODE)) {
            privacyPolicy = privacyPolicyResult.getPrivacyUpdate().get("ja");
        } else {
            privacyPolicy = privacyPolicyResult.getPrivacyUpdate().get("en");
        }
        mPrivacyPolicyLabel.setText(privacyPolicy.getPrivacyUpdateLine1());
        mPrivacyPolicyChangeRevisedView.setText(privacyPolicy.getPrivacyUpdateLine2());

        mPrivacyPolicyLabel.setVisibility(View.VISIBLE);
        mPrivacyPolicyChangeRevisedView.setVisibility(View.VISIBLE);

        // False when redisplaying a stored copy, so an old result is not written back over itself.
        if (saveResult) {
            savePrivacyPolicyResult(privacyPolicyResult);
        }
    }

    /**
     * Restores the last privacy policy update that was saved using {@link #displayPrivatePolicyUpdate}
     */
    private void displayLastPrivacyPolicy() {
        PrivacyPolicyResult result = getLastPrivacyPolicyResult();
        // The saved result is shown only if its dates are still valid now, checked at display time
        // rather than when it was saved.
        if (result != null
                && result.isDateValid()) {
            displayPrivatePolicyUpdate(result, false);
        }
    }

    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    private void loadAccounts() {
        // The progress indicator stays up until onAccountLoaded or onAccountError hides it.
        showProgress(R.string.user__progress_general);
        mLoadAccountsTask = LoginHelper.getAvailableAccounts(this, mAvailableAccountCallback);
    }

    /**
     * One callback object held in a field forwards both outcomes of the lookup to the handlers
     * below.
     */
    LoginHelper.AuthCallback<List<AccountInfo>> mAvailableAccountCallback =
            new LoginHelper.AuthCallback<List<AccountInfo>>() {
                @Override
                public void onAuthSuccess(List<AccountInfo> accounts) {
                    onAccountLoaded(accounts);
                }

                @Override
                public void onAuthError(Exception error) {
                    onAccountError(error);
                }
            };

    private void onAccountLoaded(List<AccountInfo> accounts) {
        hideProgress();
        mAccounts = accounts;
        // An empty list sends the user straight to the fallback login without drawing the account
        // view.
        if (mAccounts.size() == 0) {
            launchLoginActivity("", false);
        } else {
            updateUi();
        }
    }

    private void onAccountError(Exception error) {
        hideProgress();
        Log.w(LOG_TAG, "Unable to load list of accounts", error);

        // Errors LoginHelper can resolve are handed to it; a missing permission opens the
        // permission screen titled like this one; any other error falls back to the login activity
        // with no user id.
        if (error instanceof AuthIntentException
                || error instanceof AccountForbiddenOperationException) {
            LoginHelper.resolveError(this, error);
        } else if (error instanceof AccountPermissionMissingException) {
            Intent intent = AccountPermissionActivity.intentBuilder(this)
                    .title(getTitle().toString())
                    .build();
            startActivityForResult(intent, REQUEST_PERMISSION);
            // Zero animation resources start the permission screen without an enter or exit
            // transition.
            overridePendingTransition(0, 0);
        } else {
            launchLoginActivity("", false);
        }
    }

    @Override
    public void onAuthError(Exception error) {
        hideProgress();

        if (error instanceof AuthFailureError
                || error instanceof AccountNotFoundException
                || error instanceof NotLoggedInException) {
            Log.w(LOG_TAG, "Authentication error during sso login", error);
            String userid = mAccounts.get(0).getUserId();
            launchLoginActivity(userid, false);
        } else {
            super.onAuthError(error);
        }
    }

    private void loginWithAccount(AccountInfo account) {
        ssoLogin(account.getUserId());
    }

    /**
     * Uses the login intent stored by Builder when present, otherwise a default
     * PasswordLoginActivity intent, and adds the user id and the permission-info flag before
     * starting it for REQUESTCODE_LOGIN.
     */
    private void launchLoginActivity(final String userId, final boolean showPermissionRequiredInfo) {
        // Use intent provided in extra otherwise use login activity builder intent
        Intent intent = getIntent().getParcelableExtra(EXTRA_LOGIN_ACTIVITY_INTENT);
        if (intent == null) {
            intent = new PasswordLoginActivity.Builder(this).build();
        }
        intent.putExtra(EXTRA_USERID, userId);
        intent.putExtra(EXTRA_SHOW_PERMISSION_REQUIRED_INFO, showPermissionRequiredInfo);

        startActivityForResult(intent, REQUESTCODE_LOGIN);
    }

    private void updateUi() {
        int accountNum = mAccounts.size();
        // One account or more shows the account view; zero hides it, which is the state before the
        // lookup returns.
        mCenterContainer.setVisibility(accountNum >= 1 ? View.VISIBLE : View.GONE);
        if (accountNum >= 1) {
            AccountInfo account = mAccounts.get(0);
            final String name = UiUtils.getFullName(account);

            String welcomeString = getString(R.string.user__welcome_user, name);
            mWelcomeView.setText(Html.fromHtml(welcomeString));

            mLoginOtherAccountLabel.setText(getString(R.string.user__login_other_account_label, name));

            mLoginButton.setText(String.format(getString(R.string.user__login_as), name));
            // The button's width is known only after layout, so truncating the name waits for the
            // next global layout pass.
            final ViewTreeObserver observer = mLoginButton.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // remove only once since we make changes to this layout in this method
                    removeOnGlobalLayoutListener(observer, this);
                    TextPaint paint = mLoginButton.getPaint();
                    float stringWidth = paint.measureText(mLoginButton.getText().toString());
                    float buttonWidth = mLoginButton.getWidth() - mLoginButton.getPaddingLeft() - mLoginButton.getPaddingRight();
                    // Only an overflowing label is shortened. For example, if "Alexander" is too
                    // wide, the loop measures the label with "Alexande...", then "Alexand..." and
                    // so on, re-measuring the whole formatted label each time, until it fits or
                    // the name is empty and only "..." remains.
                    if (stringWidth >= buttonWidth) {
                        String nameToBeDisplayed = name;
                        int maxLength = name.length();
                        while (stringWidth >= buttonWidth && maxLength != 0) {
                            maxLength--;
                            nameToBeDisplayed = nameToBeDisplayed.substring(0, maxLength);
                            stringWidth = paint.measureText(String.format(getString(R.string.user__login_as), nameToBeDisplayed.concat("...")));
                        }
                        mLoginButton.setText(String.format(getString(R.string.user__login_as), nameToBeDisplayed.concat("...")));
                    }
                }
            });
        }
    }

    /**
     * True only when the key exists and its value is null; a missing key gives false, so links
     * stay visible for intents not built by Builder.
     */
    private boolean isExtraNull(String extraName) {
        return getIntent().hasExtra(extraName)
                && getIntent().getExtras().getParcelable(extraName) == null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void removeOnGlobalLayoutListener(ViewTreeObserver observer,
                                                     ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below Jelly Bean only the older removeGlobalOnLayoutListener exists, so the call is
        // chosen by the running API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeGlobalOnLayoutListener(listener);
        } else {
            observer.removeOnGlobalLayoutListener(listener);
        }
    }
}

package jp.co.valvilio.sdtd.user.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.co.valvilio.sdtd.user.AuthException;
import jp.co.valvilio.sdtd.user.LoginManager;
import jp.co.valvilio.sdtd.user.LoginService;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.account.AccountConfig;
import jp.co.valvilio.sdtd.user.account.AccountInfo;
import jp.co.valvilio.sdtd.user.account.AccountService;
import jp.co.valvilio.sdtd.user.util.LoginHelper;

import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_URL_HELP;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_URL_PRIVACY_POLICY;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.URL_PRIVACY_POLICY;

/**
 * Activity for verifying users's identity on RAE. Basically a login screen
 * asking for the password of the logged-in user. Can also use fingerprint.
 *
 * <p>
 * Normally this activity is used to display dialog for "step-up authorization".
 * However at the same time, it can be displayed any message.
 * </p>
 *
 */
public class VerificationActivity extends BaseLoginActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        FingerprintVerificationDialog.FingerprintVerificationCallback {
    /**
     * Builder for creating the intent.
     */
    public static class Builder extends BaseActivity.Builder {
        /**
         * Creates a new {@link Builder} instance.
         *
         * @param context the context
         */
        public Builder(Context context) {
            // Defaults are applied first, so any setter called later on the builder overrides
            // them. Because of this, every built intent carries the message, all three link extras
            // and the fingerprint flag.
            super(context, VerificationActivity.class);

            forgotPasswordUrl("https://members.example/password/forward");
            helpUrl("https://faq.example/app/answers/detail");
            privacyPolicyUrl(URL_PRIVACY_POLICY);
            message("## PLACEHOLDER FOR REASON WHY IDENTITY VERIFICATION IS NEEDED ##");
            withFingerprint(true);
        }

        /**
         * Sets the message describing the reason why verification is needed.
         *
         * @param message the message
         *
         * @return the builder instance
         */
        public Builder message(String message) {
            //noinspection ConstantConditions
            getIntent().putExtra(EXTRA_MESSAGE, message);
            return this;
        }

        /**
         * Sets the URL for the forgot password page. If {@code null}, the
         * corresponding bullet will not be shown.
         *
         * @param forgotPasswordUrl the url
         *
         * @return the builder instance
         */
        public Builder forgotPasswordUrl(String forgotPasswordUrl) {
            // The URL is turned into a browser intent and stored under the same key as
            // forgotPasswordIntent, so whichever of the two is called last wins.
            return forgotPasswordIntent(createExternalBrowserIntent(forgotPasswordUrl));
        }

        /**
         * Sets the intent to open the forgot password page. If {@code null},
         * the corresponding bullet will not be shown.
         *
         * @param forgotPasswordIntent the intent
         *
         * @return the builder instance
         */
        public Builder forgotPasswordIntent(@Nullable Intent forgotPasswordIntent) {
            //noinspection ConstantConditions
            getIntent().putExtra(EXTRA_URL_FORGOT_PASSWORD, forgotPasswordIntent);
            return this;
        }

        /**
         * Sets whether verification with fingerprint is offered. Default is
         * {@code true}.
         *
         * @param withFingerprint true if with fingerprint; false otherwise
         *
         * @return the builder instance
         */
        public Builder withFingerprint(boolean withFingerprint) {
            // Stored as a boolean; onCreate reads it with false as the default.
            getIntent().putExtra(EXTRA_WITH_FINGERPRINT, withFingerprint);
            return this;
        }

        /**
         * Sets the page URL for the help. If {@code null}, the corresponding
         * bullet will not be shown.
         *
         * @param url the url
         *
         * @return the builder instance
         */
        public Builder helpUrl(@Nullable String url) {
            return helpIntent(createExternalBrowserIntent(url));
        }

        /**
         * Sets the help intent. If {@code null}, the corresponding bullet will
         * not be shown.
         *
         * @param helpIntent the intent
         *
         * @return the builder instance
         */
        public Builder helpIntent(@Nullable Intent helpIntent) {
            //noinspection ConstantConditions
            getIntent().putExtra(EXTRA_URL_HELP, helpIntent);
            return this;
        }

        /**
         * Sets the page URL for the privacy policy. If {@code null}, the
         * corresponding bullet will not be shown.
         *
         * @param url the URL
         *
         * @return the builder instance
         */
        public Builder privacyPolicyUrl(@Nullable String url) {
            return privacyPolicyIntent(createExternalBrowserIntent(url));
        }

        /**
         * Sets the privacy policy intent. If {@code null}, the corresponding
         * bullet will not be shown.
         *
         * @param privacyPolicyIntent the intent
         *
         * @return the builder instance
         */
        public Builder privacyPolicyIntent(@Nullable Intent privacyPolicyIntent) {
            //noinspection ConstantConditions
            getIntent().putExtra(EXTRA_URL_PRIVACY_POLICY, privacyPolicyIntent);
            return this;
        }

        /**
         * Creates and build the intent.
         *
         * @return the intent
         */
        public Intent build() {
            //noinspection ConstantConditions
            return getIntent();
        }
    }

    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_URL_FORGOT_PASSWORD = "forgot_password";
    private static final String EXTRA_WITH_FINGERPRINT = "withFingerprint";
    /**
     * Request code that routes the permission activity's result back to onActivityResult.
     */
    private static final int REQUEST_PERMISSION = 99;

    private View mScrollLayout;
    private TextView mNameView;
    private Button mConfirmButton;
    private EditText mPasswordView;
    private TextView mForgotView;
    private TextView mMessageView;
    private CheckBox mShowPasswordView;
    private TextView mPrivacyPolicyView;
    private TextView mHelpView;
    private String mUserId;
    private boolean mShowFingerprintVerificationDialog;
    private AccountService mAccountService;
    private LoginService mLoginService;
    /**
     * Holds only the name-loading task, which is the one onPause cancels.
     */
    private AsyncTask<?, ?, ?> mRunningTask;

    /**
     * Creates a new {@link Builder} for creating the intent.
     *
     * @param context the context
     *
     * @return the builder
     */
    public static Builder intentBuilder(Context context) {
        return new Builder(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountService = LoginManager.INSTANCE.getAccountService();
        mLoginService = LoginManager.INSTANCE.getLoginService();

        setMainView(R.layout.user__verification_main_view);

        mScrollLayout = findViewById(R.id.user__scroll_view);
        mNameView = findViewById(R.id.user__name);

        mMessageView = findViewById(R.id.user__message);
        mMessageView.setText(getIntent().getStringExtra(EXTRA_MESSAGE));

        mPasswordView = findViewById(R.id.user__password);
        mConfirmButton = findViewById(R.id.user__confirm);
        mConfirmButton.setOnClickListener(this);
        mShowPasswordView = findViewById(R.id.user__show_password);
        mShowPasswordView.setOnCheckedChangeListener(this);

        mForgotView = findViewById(R.id.user__forgot_userid_password);
        // OR keeps the view's existing paint flags and adds underlining.
        mForgotView.setPaintFlags(mForgotView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mForgotView.setOnClickListener(this);
        mForgotView.setVisibility(isExtraNull(EXTRA_URL_FORGOT_PASSWORD)
                ? View.GONE : View.VISIBLE);

        mPrivacyPolicyView = findViewById(R.id.user__privacy_policy);
        mPrivacyPolicyView.setPaintFlags(mPrivacyPolicyView.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        mPrivacyPolicyView.setOnClickListener(this);
        mPrivacyPolicyView.setVisibility(isExtraNull(EXTRA_URL_PRIVACY_POLICY)
                ? View.GONE : View.VISIBLE);

        mHelpView = findViewById(R.id.user__help);
        mHelpView.setPaintFlags(mHelpView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mHelpView.setOnClickListener(this);
        mHelpView.setVisibility(isExtraNull(EXTRA_URL_HELP)
                ? View.GONE : View.VISIBLE);

        // Login checking
        cancelIfNotLoggedIn();
        // The login check runs before the user id is read. The id is used both for the name fetch
        // and as the login name.
        mUserId = mLoginService.getUserId();

        // Hidden until the profile has been loaded
        mScrollLayout.setVisibility(View.GONE);

        // The saved-state check stops the fingerprint or permission flow from starting again when
        // the activity is recreated. Intents not made by the builder lack the fingerprint extra
        // and read it as false, so they go straight to the password prompt.
        if (savedInstanceState == null
                && LoginManager.INSTANCE.getFingerprintService().isFingerprintSupported()
                && getIntent().getBooleanExtra(EXTRA_WITH_FINGERPRINT, false)) {
            // Before proceeding, we need to ask for permission to access
            // the accounts in the device. That is only needed for
            // fingerprint.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                    == PackageManager.PERMISSION_GRANTED) {
                // Already have permission to read account data. Show the
                // fingerprint dialog.
                showFingerprintVerificationDialog();

                // Also, hide the keyboard
                showKeyboard(false);
            } else {
                // Need to request permission. Launch the dialog that will
                // describe the rational for the GET_ACCOUNT permission

                Intent intent = AccountPermissionActivity.intentBuilder(this)
                        .title(getTitle().toString())
                        .build();
                // Waits for the permission screen; the fingerprint dialog is shown later only if
                // it returns RESULT_OK.
                startActivityForResult(intent, REQUEST_PERMISSION);
                // Once the activity is done, the flow will return to
                // onActivityResult below.
            }
        } else {
            // FINGERPRINT is not needed. Start to ask for password
            // immediately.

            // Show keyboard
            showKeyboard(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetch the profile
        mRunningTask = new LoadFullnameTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mRunningTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so its hideProgress and onUsernameLoaded
            // never run. The next onResume starts a fresh task that does run them.
            mRunningTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                if (resultCode == RESULT_OK) {
                    // Permission is given. We need to show the
                    // fingerprint auth dialog.

                    // The activity is not resumed yet at this point, so
                    // show(DialogFragment) can't be called here. Hence
                    // defer it to onResumeFragments().
                    mShowFingerprintVerificationDialog = true;
                } else {
                    // No permission is given. Prompt for the password
                    // instead.
                    showKeyboard(true);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Show the FINGERPRINT dialog
        if (mShowFingerprintVerificationDialog) {
            // Clearing the flag first means the dialog is shown once per permission grant, not on
            // every later fragment resume.
            mShowFingerprintVerificationDialog = false;

            // By the time it reaches here, the fragments are resumed and we
            // can call show(DialogFragment).
            showFingerprintVerificationDialog();

            // Also, hide the keyboard
            showKeyboard(false);
        }
    }

    private void showFingerprintVerificationDialog() {
        FingerprintVerificationDialog dlg = FingerprintVerificationDialog.fragmentBuilder(this)
                .message(getIntent().getStringExtra(EXTRA_MESSAGE))
                .build();
        dlg.show(getSupportFragmentManager(), "fingerprint");
    }

    private void onUsernameLoaded(String name) {
        // The name is passed as a format argument into the string resource, and the result is
        // parsed as HTML.
        mNameView.setText(Html.fromHtml(getString(R.string.user__verification_user, name)));
        mScrollLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        if (view.getId() == R.id.user__confirm) {
            // Unchecking fires onCheckedChanged, which masks the password again before the login
            // starts.
            mShowPasswordView.setChecked(false);
            login(mUserId, mPasswordView.getText().toString());
        } else if (view.getId() == R.id.user__forgot_userid_password) {
            intent = getIntent().getExtras().getParcelable(EXTRA_URL_FORGOT_PASSWORD);
        } else if (view.getId() == R.id.user__help) {
            intent = getIntent().getExtras().getParcelable(EXTRA_URL_HELP);
        } else if (view.getId() == R.id.user__privacy_policy) {
            intent = getIntent().getExtras().getParcelable(EXTRA_URL_PRIVACY_POLICY);
        }

        if (intent != null) {
            UiUtils.launchIntent(this, intent);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        if (view.getId() == R.id.user__show_password) {
            // null shows the password as plain text; a new PasswordTransformationMethod masks it.
            mPasswordView.setTransformationMethod(isChecked
                    ? null
                    : new PasswordTransformationMethod());
            // Swapping the transformation method moves the cursor. Putting it back at the end
            // keeps typing appended to the password.
            mPasswordView.setSelection(mPasswordView.getText().length());
        }
    }

    @Override
    public void onAuthSuccess(final Void result) {
        // Logged-in successfully!
        submitAndFinish(RESULT_OK);
    }

    private void submitAndFinish(int resultCode) {
        // Pass the result of the verification back to the calling activity
        hideProgress();

        // The caller receives only the result code; no data intent is attached.
        setResult(resultCode);
        finish();
    }

    private void showKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            mPasswordView.requestFocus();
            // SHOW_IMPLICIT lets the system decline to show the keyboard.
            imm.showSoftInput(mPasswordView, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        }
    }

    // True only if the extra is present and explicitly null
    private boolean isExtraNull(String key) {
        // Absent and null differ here. A missing key returns false, so the link stays visible, and
        // a click then reads a null intent and does nothing. The builder always writes all three
        // link keys, so for builder-made intents only an explicit null hides a link.
        return getIntent().hasExtra(key)
                && getIntent().getExtras().getParcelable(key) == null;
    }

    /**
     * Asynchronous task for fetching the full name of the user.
     */
    private class LoadFullnameTask extends AsyncTask<Void, Void, AccountInfo> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(R.string.user__progress_general);
        }

        @Override
        protected AccountInfo doInBackground(Void... params) {
            try {
                Set<String> fields = new HashSet<>(Arrays.asList(
                        AccountConfig.FIELD_FIRSTNAME,
                        AccountConfig.FIELD_LASTNAME
                ));

                return mAccountService.getInfo(mUserId, fields);
            } catch (AuthException ex) {
                // Error in fetching name. Ignore.
            }

            return null;
        }

        @Override
        protected void onPostExecute(AccountInfo accountInfo) {
            super.onPostExecute(accountInfo);

            hideProgress();

            final String name;
            // accountInfo is null only after an AuthException. The user id then stands in for the
            // full name, so the form is still revealed.
            if (accountInfo == null) {
                // Cannot fetch the name. Use username instead.
                name = mUserId;
            } else {
                name = UiUtils.getFullName(accountInfo);
            }

            onUsernameLoaded(name);
        }
    }

    @Override
    public void onFingerprintVerificationSuccess() {
        // Successfully verified using fingerprint scan. End the activity
        submitAndFinish(RESULT_OK);
    }

    @Override
    public void onFingerprintVerificationCancelled() {
        // The dialog is cancelled. End it. Should be equivalent to it
        // being pressed cancel.
        submitAndFinish(RESULT_CANCELED);
    }

    @Override
    public void onUsePasswordVerification() {
        // User pressed the "use password" button. Focus the password field
        // and show the keyboard.

        mPasswordView.requestFocus();
        showKeyboard(true);
    }

    /**
     * A fingerprint error only shows a message. The activity stays open, so the password can still
     * be entered.
     */
    @Override
    public void onFingerprintVerificationError(Exception ex) {
        // Error occurs. Display the localized error message.
        showMessage(LoginHelper.toLocalizedMessage(this, ex));
    }
}

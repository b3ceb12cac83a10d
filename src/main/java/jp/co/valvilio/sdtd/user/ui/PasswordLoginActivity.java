package jp.co.valvilio.sdtd.user.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;

import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.authenticator.AuthenticatorUtils;

import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_SHOW_PERMISSION_REQUIRED_INFO;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_URL_FORGOT_PASSWORD;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_URL_HELP;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_URL_PRIVACY_POLICY;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_URL_REGISTRATION;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_USERID;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.JAPANESE_LANG_CODE;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.URL_HELP;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.URL_PRIVACY_POLICY;

/**
 * An activity the SDK can launch to handle login with a user id and password.
 */
public class PasswordLoginActivity extends BaseLoginActivity
        implements View.OnClickListener, CheckBox.OnCheckedChangeListener
{

    private static final String LOG_TAG = PasswordLoginActivity.class.getSimpleName();

    /**
     * Request code for the app details settings screen; onActivityResult matches on it to report
     * RESULT_RETRY_SSO.
     */
    private static final int REQUESTCODE_SETTINGS = 55;

    /**
     * Result code indicating that the request must be retried to ensure single sign on
     */
    public static final int RESULT_RETRY_SSO = 100;

    private ViewGroup mRootLayout;
    private EditText mUserIdView;
    private EditText mPasswordView;
    private Button mLoginButton;
    private TextView mForgotView;
    private TextView mPrivacyPolicyView;
    private TextView mHelpView;
    private Button mRegisterButton;
    private CheckBox mShowPasswordView;
    private TextView mPrivacyPolicyLabel;
    private TextView mPrivacyPolicyChangeRevisedView;

    /**
     * Create a builder for launching a {@link PasswordLoginActivity}.
     *
     * @param context A context that will allow the activity to be launched.
     * @return A new builder that can be used to launch the {@link PasswordLoginActivity}.
     */
    public static Builder intentBuilder(Context context)
    {
        return new Builder(context);
    }

    /**
     * Builder class for use with {@link PasswordLoginActivity}
     */
    public static class Builder extends BaseActivity.Builder
    {

        public Builder(Context context)
        {
            // Each default below can be replaced with its setter. Passing a null intent to the
            // forgot password, help or privacy setter hides that link in onCreate.
            super(context, PasswordLoginActivity.class);
            // Default browser URLs for the forgot password, registration, help and privacy actions
            forgotPasswordUrl("https://member.id.example/rms/nid/upkfwd");
            registrationUrl("https://grp02.id.example/rms/nid/registfwd?service_id=");
            helpUrl(URL_HELP);
            privacyPolicyUrl(URL_PRIVACY_POLICY);
        }

        /**
         * Set the default username in the login activity
         * @param userId The default username
         * @return The same builder
         */
        public PasswordLoginActivity.Builder userId(String userId)
        {
            // Read only on a fresh start, so a recreated activity keeps the text the user typed.
            getIntent().putExtra(EXTRA_USERID, userId);
            return this;
        }

        /**
         * Set the forgot Password URL allowing a user to reset a password.
         *
         * @param forgotPasswordUrl forgot password URL for forgot password in browser.
         * @return The same {@link Builder}.
         */
        public Builder forgotPasswordUrl(@Nullable String forgotPasswordUrl)
        {
            return forgotPasswordIntent(createExternalBrowserIntent(forgotPasswordUrl));
        }

        /**
         * Set an explicit intent to use for forgot password actions.
         *
         * @param forgotPasswordIntent The intent to use for forgot password actions.
         * @return The same {@link Builder}.
         */
        public Builder forgotPasswordIntent(@Nullable Intent forgotPasswordIntent)
        {
            // Read by isExtraNull in onCreate and by onClick. A null value stored here hides the
            // forgot link.
            getIntent().putExtra(EXTRA_URL_FORGOT_PASSWORD, forgotPasswordIntent);
            return this;
        }

        /**
         * Sets the URL to open in the browser for registration actions.
         *
         * @param registrationUrl URL of registration page
         * @return The same {@link Builder}.
         */
        public Builder registrationUrl(String registrationUrl)
        {
            return registrationIntent(createExternalBrowserIntent(registrationUrl));
        }

        /**
         * Explicitly sets the intent to use for registration actions.
         *
         * @param registrationIntent The intent to use for registration actions.
         * @return The same {@link Builder}.
         */
        public Builder registrationIntent(Intent registrationIntent)
        {
            // This key holds an Intent despite its name. The register button is always visible;
            // when this value is null, a click only sends the broadcast.
            getIntent().putExtra(EXTRA_URL_REGISTRATION, registrationIntent);
            return this;
        }

        /**
         * Sets the URL to open in the browser for help actions.
         *
         * @param helpUrl Help page URL in browser.
         * @return The same {@link Builder}.
         */
        public Builder helpUrl(@Nullable String helpUrl)
        {
            return helpIntent(createExternalBrowserIntent(helpUrl));
        }

        /**
         * Explicitly sets the intent to use for help actions.
         *
         * @param helpIntent The intent to use for help actions.
         * @return The same {@link Builder}.
         */
        public Builder helpIntent(@Nullable Intent helpIntent)
        {
            getIntent().putExtra(EXTRA_URL_HELP, helpIntent);
            return this;
        }

        /**
         * Sets the URL to open in the browser for privacy actions.
         *
         * @param privacyUrl Privacy policy page URL in browser.
         * @return The same {@link PasswordLoginActivity.Builder}.
         */
        public PasswordLoginActivity.Builder privacyPolicyUrl(@Nullable String privacyUrl)
        {
            return privacyPolicyIntent(createExternalBrowserIntent(privacyUrl));
        }

        /**
         * Explicitly sets the intent to use for privacy actions.
         *
         * @param privacyPolicyIntent The intent to use for privacy actions.
         * @return The same {@link PasswordLoginActivity.Builder}.
         */
        public PasswordLoginActivity.Builder privacyPolicyIntent(@Nullable Intent privacyPolicyIntent)
        {
            getIntent().putExtra(EXTRA_URL_PRIVACY_POLICY, privacyPolicyIntent);
            return this;
        }

        /**
         * Indicate whether the login activity must show an overlay requesting permissions go to app settings
         *
         * @param showPermissionRequiredInfo true if the login activity must show a snackbar request to go to settings
         * @return The same {@link PasswordLoginActivity.Builder}.
         */
        public PasswordLoginActivity.Builder showPermissionRequiredInfo(boolean showPermissionRequiredInfo)
        {
            // Read only when savedInstanceState is null, so the snackbar is not shown again after
            // recreation.
            getIntent().putExtra(EXTRA_SHOW_PERMISSION_REQUIRED_INFO, showPermissionRequiredInfo);
            return this;
        }

        /**
         * Builds the {@link Intent} representing this builder.
         *
         * @return The configured {@link Intent} that will launch the {@link PasswordLoginActivity}
         */
        public Intent build()
        {
            return getIntent();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.user__passwordlogin_main_view);

        mRootLayout = findViewById(R.id.user__root_layout);
        mUserIdView = findViewById(R.id.user__userid);
        mPasswordView = findViewById(R.id.user__password);
        // Both privacy views must be looked up before getPrivacyPolicyUpdate runs, since its
        // callbacks set their text and visibility.
        mPrivacyPolicyLabel = findViewById(R.id.user__privacy_change_label);
        mPrivacyPolicyChangeRevisedView = findViewById(R.id.user__privacy_change_revise);

        // Check to see if there is any update for the privacy policy, if yes display the labels.
        getPrivacyPolicyUpdate();

        mLoginButton = findViewById(R.id.user__login);
        mLoginButton.setOnClickListener(this);
        mRegisterButton = findViewById(R.id.user__register);
        mRegisterButton.setOnClickListener(this);
        mShowPasswordView = findViewById(R.id.user__show_password);
        mShowPasswordView.setOnCheckedChangeListener(this);
        mForgotView = findViewById(R.id.user__forgot_userid_password);
        mForgotView.setPaintFlags(mForgotView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mForgotView.setOnClickListener(this);
        // The link is hidden only when the extra is present and null; a missing extra leaves it
        // visible.
        mForgotView.setVisibility(isExtraNull(EXTRA_URL_FORGOT_PASSWORD) ? View.GONE : View.VISIBLE);
        mPrivacyPolicyView = findViewById(R.id.user__privacy_policy);
        mPrivacyPolicyView.setPaintFlags(mPrivacyPolicyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mPrivacyPolicyView.setOnClickListener(this);
        mPrivacyPolicyView.setVisibility(isExtraNull(EXTRA_URL_PRIVACY_POLICY) ? View.GONE : View.VISIBLE);
        mHelpView = findViewById(R.id.user__help);
        mHelpView.setPaintFlags(mHelpView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mHelpView.setOnClickListener(this);
        mHelpView.setVisibility(isExtraNull(EXTRA_URL_HELP) ? View.GONE : View.VISIBLE);


        // Focus starts on the user id field; it moves to the password field below when a user id
        // is prefilled.
        mUserIdView.requestFocus();

        // Prefill only on first creation; on recreation this would overwrite what the user typed.
        if (savedInstanceState == null)
        {
            String userId = getIntent().getStringExtra(EXTRA_USERID);

            if (!TextUtils.isEmpty(userId))
            {
                mUserIdView.setText(userId);
                mPasswordView.requestFocus();
            }
        }

        // Only on first creation, so recreating the activity does not stack another indefinite
        // snackbar.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_SHOW_PERMISSION_REQUIRED_INFO, false))
        {
            // Show a message requiring the user to go to the settings in order to progress in the login flow
            Snackbar.make(mRootLayout, R.string.user__permission_message_denied, Snackbar.LENGTH_INDEFINITE).
                    setAction(R.string.user__permission_settings, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Leaving for settings ends this activity with RESULT_RETRY_SSO once
                            // the settings screen returns.
                            launchAppSettings();
                        }
                    }).show();

            // Hide the keyboard for both fields so it does not cover the snackbar.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUserIdView.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Stays null for the login button and for unmatched ids, so nothing is launched for them.
        Intent intent = null;

        if (view.getId() == R.id.user__login)
        {
            // Hide the password again before logging in.
            mShowPasswordView.setChecked(false);
            // Unchecking triggers onCheckedChanged, which masks the password again before the
            // login request starts.
            login(mUserIdView.getText().toString(), mPasswordView.getText().toString());

        }
        else if (view.getId() == R.id.user__forgot_userid_password)
        {
            // If the extra is null, intent stays null. The broadcast is still sent, but nothing is
            // launched.
            intent = getIntent().getExtras().getParcelable(EXTRA_URL_FORGOT_PASSWORD);
            sendLocalBroadcast("com.rakuten.esd.sdk.events.user.login.forgot_password");

        }
        else if (view.getId() == R.id.user__help)
        {
            intent = getIntent().getExtras().getParcelable(EXTRA_URL_HELP);
            sendLocalBroadcast("com.rakuten.esd.sdk.events.user.login.help_at_login");

        }
        else if (view.getId() == R.id.user__privacy_policy)
        {
            intent = getIntent().getExtras().getParcelable(EXTRA_URL_PRIVACY_POLICY);
            sendLocalBroadcast("com.rakuten.esd.sdk.events.user.login.privacypolicy_at_login");

        }
        else if (view.getId() == R.id.user__register)
        {
            intent = getIntent().getExtras().getParcelable(EXTRA_URL_REGISTRATION);
            sendLocalBroadcast("com.rakuten.esd.sdk.events.user.login.register");

        }

        if (intent != null)
        {
            UiUtils.launchIntent(this, intent);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked)
    {
        if (view.getId() == R.id.user__show_password)
        {
            // A null transformation shows plain text; a new PasswordTransformationMethod masks it
            // again.
            mPasswordView.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
            // Changing the transformation moves the cursor, so put it back at the end for
            // continued typing.
            mPasswordView.setSelection(mPasswordView.getText().length());
        }
    }

    /**
     * Fetches the policy update. On success it is shown and cached, but only inside its date
     * window. On any error the cached result is used instead.
     */
    private void getPrivacyPolicyUpdate()
    {
        PrivacyPolicyRequest privacyPolicyRequest = new PrivacyPolicyRequest(new Response.Listener<PrivacyPolicyResult>()
        {
            @Override
            public void onResponse(PrivacyPolicyResult privacyPolicyResult)
            {
                // Outside the window nothing is shown or saved, so the cache keeps the last
                // in-window result.
                if(privacyPolicyResult.isDateValid())
                    displayPrivatePolicyUpdate(privacyPolicyResult, true);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                displayLastPrivacyPolicy();
            }
        });
        privacyPolicyRequest.queue(AuthenticatorUtils.getDefaultQueue(PasswordLoginActivity.this, true));

    }

    private void displayPrivatePolicyUpdate(PrivacyPolicyResult privacyPolicyResult, boolean saveResult)
    {
        PrivacyPolicy privacyPolicy;
        // Any language code starting with "ja" uses the Japanese entry; every other locale uses
        // "en".
        if(Locale.getDefault().getLanguage().startsWith(JAPANESE_LANG_CODE))
            privacyPolicy = privacyPolicyResult.getPrivacyUpdate().get("ja");
        else
            privacyPolicy = privacyPolicyResult.getPrivacyUpdate().get("en");

        mPrivacyPolicyLabel.setText(privacyPolicy.getPrivacyUpdateLine1());
        mPrivacyPolicyChangeRevisedView.setText(privacyPolicy.getPrivacyUpdateLine2());
        mPrivacyPolicyLabel.setVisibility(View.VISIBLE);
        mPrivacyPolicyChangeRevisedView.setVisibility(View.VISIBLE);
        // False when showing the cached result, so the cache is not rewritten with itself.
        if(saveResult)
            savePrivacyPolicyResult(privacyPolicyResult);
    }

    private void displayLastPrivacyPolicy()
    {
        PrivacyPolicyResult privacyPolicyResult = getLastPrivacyPolicyResult();
        // The cache may be empty, for example before any successful fetch. In that case nothing is
        // shown.
        if(privacyPolicyResult != null && privacyPolicyResult.isDateValid())
        {
            displayPrivatePolicyUpdate(privacyPolicyResult, false);
        }
    }


    private void launchAppSettings()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI with this app's own package name opens this app's details page.
        intent.setData(Uri.fromParts("package", getApplicationInfo().packageName, null));
        startActivityForResult(intent, REQUESTCODE_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUESTCODE_SETTINGS:
                // Any result from the settings screen, including a plain back press, finishes with
                // RESULT_RETRY_SSO so the caller retries.
                submitAndFinish(RESULT_RETRY_SSO);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    private void submitAndFinish(int result)
    {
        setResult(result);
        finish();
    }

    private boolean isExtraNull(String s)
    {
        // True only when the key exists and maps to null; an absent key gives false.
        return getIntent().hasExtra(s) && getIntent().getExtras().getParcelable(s) == null;
    }

}

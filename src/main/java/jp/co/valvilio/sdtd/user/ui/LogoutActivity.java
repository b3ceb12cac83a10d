package jp.co.valvilio.sdtd.user.ui;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.valvilio.sdtd.user.LoginManager;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.event.CheckLoginStateIntentService;

import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_APP_NAME;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_URL_HELP;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.EXTRA_URL_PRIVACY_POLICY;
import static jp.co.valvilio.sdtd.user.ui.UiConstant.URL_PRIVACY_POLICY;

/**
 * Screen for logging out of this app. Below Android M it can also remove the account; from M on it
 * links to account management instead. It finishes when the user is not logged in or when an
 * APP_LOGOUT broadcast for this package arrives.
 */
public class LogoutActivity extends BaseLoginActivity implements View.OnClickListener {
    private static final String LOG_TAG = "LogoutActivity";

    private Button mLogoutButton;
    private Button mManageAccountsButton;
    private TextView mPrivacyPolicyView;
    private TextView mHelpView;
    private Button mRemoveAccountButton;
    private String mUserId;

    private static final int REQUESTCODE_MANAGE = 101;

    public static LogoutActivity.Builder intentBuilder(Context context) {
        return new LogoutActivity.Builder(context);
    }

    public static class Builder extends BaseActivity.Builder {

        /**
         * Defaults are the application label as the app name and a privacy policy page. There is a
         * help link only from M on; below M the help extra is null, which hides the link.
         */
        public Builder(Context context) {
            super(context, LogoutActivity.class);
            appName(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            privacyPolicyUrl(URL_PRIVACY_POLICY);
            helpUrl(isAccountManagerDeepLink()
                    ? context.getString(R.string.user__url_logout_help)
                    : null);
        }

        /**
         * Set the name of the app that will be shown on the screen.
         *
         * The default value is the application label.
         *
         * @param appName Human readable name for the app
         * @return This
         */
        public LogoutActivity.Builder appName(String appName) {
            getIntent().putExtra(EXTRA_APP_NAME, appName);
            return this;
        }

        /**
         * Set a URL to the app's privacy policy.
         *
         * If this is set to null, no privacy policy link will be shown on the screen.
         *
         * @param privacyUrl URL to the privacy policy document, or null to remove the link
         * @return This
         */
        public LogoutActivity.Builder privacyPolicyUrl(@Nullable String privacyUrl) {
            // The extra is stored even when the resulting Intent is null. isExtraNull then hides
            // the link.
            return privacyPolicyIntent(createExternalBrowserIntent(privacyUrl));
        }

        /**
         * Set an Intent that will launch the app's privacy policy.
         *
         * If this is set to null, no privacy policy link will be shown on the screen.
         *
         * @param privacyPolicyIntent Intent to reach the app's privacy policy, or null to remove the link
         * @return This
         */
        public LogoutActivity.Builder privacyPolicyIntent(@Nullable Intent privacyPolicyIntent) {
            // The value under this key is an Intent, not a URL string. onClick reads it back as a
            // Parcelable under the same key.
            getIntent().putExtra(EXTRA_URL_PRIVACY_POLICY, privacyPolicyIntent);
            return this;
        }

        /**
         * Set a URL to the app's help page.
         *
         * If this is set to null, no help link will be shown on the screen.
         *
         * @param helpUrl URL to the help page, or null to remove the link
         * @return This
         */
        public LogoutActivity.Builder helpUrl(@Nullable String helpUrl) {
            return helpIntent(createExternalBrowserIntent(helpUrl));
        }

        /**
         * Set an Intent that will launch the app's help page.
         *
         * If this is set to null, no help link will be shown on the screen.
         *
         * @param helpIntent Intent to reach the app's help page, or null to remove the link
         * @return This
         */
        public LogoutActivity.Builder helpIntent(@Nullable Intent helpIntent) {
            getIntent().putExtra(EXTRA_URL_HELP, helpIntent);
            return this;
        }

        /**
         * Create an {@link Intent} that can be used in {@code Activity#startActivity(Intent)}.
         *
         * @return An Intent
         */
        public Intent build() {
            return getIntent();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(R.layout.user__logout_main_view);

        boolean isDeepLink = isAccountManagerDeepLink();
        mUserId = LoginManager.INSTANCE.getLoginService().getUserId();

        mLogoutButton = findViewById(R.id.user__logout);
        mLogoutButton.setOnClickListener(this);
        mLogoutButton.setText(getString(R.string.user__logout_app_title));

        mRemoveAccountButton = findViewById(R.id.user__remove_account);
        mRemoveAccountButton.setOnClickListener(this);
        // Remove account is shown below M and account management from M on, so exactly one of the
        // two buttons is visible.
        mRemoveAccountButton.setVisibility(isDeepLink ? View.GONE : View.VISIBLE);


        mManageAccountsButton = findViewById(R.id.user__account_management);
        mManageAccountsButton.setOnClickListener(this);
        mManageAccountsButton.setVisibility(isDeepLink ? View.VISIBLE : View.GONE);

        mPrivacyPolicyView = findViewById(R.id.user__privacy_policy);
        mPrivacyPolicyView.setPaintFlags(mPrivacyPolicyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mPrivacyPolicyView.setOnClickListener(this);
        // Hidden only when the extra exists and holds null. If the extra is absent the link stays
        // visible, and a click then launches nothing.
        mPrivacyPolicyView.setVisibility(isExtraNull(EXTRA_URL_PRIVACY_POLICY) ? View.GONE : View.VISIBLE);

        mHelpView = findViewById(R.id.user__help);
        mHelpView.setPaintFlags(mHelpView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mHelpView.setOnClickListener(this);
        mHelpView.setVisibility(isExtraNull(EXTRA_URL_HELP) ? View.GONE : View.VISIBLE);

        cancelIfNotLoggedIn();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // finish() does not return early here. The receiver is still registered, which keeps the
        // unregister in onStop balanced.
        if (!LoginManager.INSTANCE.getLoginService().isLoggedIn()) {
            finish();
        }

        // Matches only broadcasts whose data is package:<this package>, so logouts meant for other
        // apps are ignored.
        IntentFilter filter = new IntentFilter("jp.co.valvilio.sdtd.user.APP_LOGOUT");
        filter.addDataScheme("package");
        filter.addDataAuthority(getPackageName(), null);
        registerReceiver(mLogoutBroadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideProgress();
        // Paired with registerReceiver in onStart. Both run on every start/stop cycle.
        unregisterReceiver(mLogoutBroadcastReceiver);
    }

    @Override
    public void onClick(View view) {
        String appName = getIntent().getStringExtra(EXTRA_APP_NAME);
        Intent intent = null;

        if (view.getId() == R.id.user__logout) {
            LogoutDialog dlg = LogoutDialog.dialogBuilder(this)
                    .appName(appName)
                    .build();
            dlg.show(getSupportFragmentManager(), "logout");
        } else if (view.getId() == R.id.user__remove_account) {
            LogoutDialog dlg = LogoutDialog.dialogBuilder(this)
                    .appName(appName)
                    .removeAccount(true)
                    .build();
            dlg.show(getSupportFragmentManager(), "logout");
        } else if (view.getId() == R.id.user__account_management) {
            try {
                Intent i = LoginManager.INSTANCE.getAccountService()
                        .getAccountManagementIntent(mUserId);
                startActivityForResult(i, REQUESTCODE_MANAGE);
            } catch (ActivityNotFoundException ex) {
                Log.e(LOG_TAG, "Unable to launch account management screen: " + ex.toString());
                showMessage(getString(R.string.user__error_other));
            }
        } else if (view.getId() == R.id.user__privacy_policy) {
            // Link taps also send a local broadcast event. The launch below happens only for a
            // non-null Intent.
            intent = getIntent().getExtras().getParcelable(EXTRA_URL_PRIVACY_POLICY);
            sendLocalBroadcast("com.rakuten.esd.sdk.events.user.logout.privacypolicy_at_logout");
        } else if (view.getId() == R.id.user__help) {
            intent = getIntent().getExtras().getParcelable(EXTRA_URL_HELP);
            sendLocalBroadcast("com.rakuten.esd.sdk.events.user.logout.help_at_logout");
        }

        if (intent != null) {
            UiUtils.launchIntent(this, intent);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUESTCODE_MANAGE:
                // The account may have changed on the management screen, so login state is
                // rechecked whatever the result code.
                Intent checkLoginState = new Intent(this, CheckLoginStateIntentService.class);
                startService(checkLoginState);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private boolean isExtraNull(String extraName) {
        // True only when the extra is present and holds null. An absent extra returns false.
        return getIntent().hasExtra(extraName) && getIntent().getExtras().getParcelable(extraName) == null;
    }

    private static boolean isAccountManagerDeepLink() {
        // M is API 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private final BroadcastReceiver mLogoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // RESULT_OK lets the caller tell that a logout happened while this screen was open.
            LogoutActivity.this.setResult(RESULT_OK);
            finish();
        }
    };
}

/*
 * Tests the SSO login screen, which either welcomes an existing device account or hands off to the
 * password login or permission screens. Each test sets up the device first: accounts permission
 * granted or not, and a device account left by an earlier login or none. It then opens
 * SsoLoginActivity and checks the visible welcome, the login result, or which screen was started
 * for a result and with which extras.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.valvilio.sdtd.user.LoginManager;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.TestHost;
import jp.co.valvilio.sdtd.user.account.AccountConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SsoLoginActivityTest {
    @Before
    public void setUp() {
        TestHost.start();
    }

    private SsoLoginActivity open() {
        SsoLoginActivity activity = Robolectric.buildActivity(SsoLoginActivity.class,
                SsoLoginActivity.intentBuilder(RuntimeEnvironment.getApplication()).build())
                .setup().get();
        // The idle lets the account lookup done at start settle, so the welcome view or a started
        // screen is in place before the test checks it.
        TestHost.idle();
        return activity;
    }

    /** A device account from an earlier password login, and this app logged out. */
    private void addDeviceAccount() throws Exception {
        // Logging in creates the device account and logging out keeps it, as the logout tests
        // show, leaving an account to offer while the app itself is logged out.
        TestHost.login().logout();
    }

    /**
     * Fails unless the next screen started for a result is the expected class, and returns its
     * intent so callers can check extras or send a result back.
     */
    private static Intent nextStarted(Activity activity, Class<?> expected) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    @Test
    public void welcomesTheDeviceAccountAndLogsInAsIt() throws Exception {
        TestHost.grantAccounts();
        addDeviceAccount();
        SsoLoginActivity activity = open();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.user__main_view).getVisibility());
        // The welcome text is built from the device account's user name.
        assertTrue(((TextView) activity.findViewById(R.id.user__welcome)).getText().toString().contains("Taro"));

        activity.findViewById(R.id.user__login).performClick();
        TestHost.idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, TestHost.resultCode(activity));
        // Logging in as the offered account makes it the app's logged-in user.
        assertEquals(TestHost.USER_ID, LoginManager.INSTANCE.getLoginService().getUserId());
    }

    @Test
    public void otherAccountOpensPasswordLogin() throws Exception {
        TestHost.grantAccounts();
        addDeviceAccount();
        SsoLoginActivity activity = open();

        activity.findViewById(R.id.user__login_other_account).performClick();
        nextStarted(activity, PasswordLoginActivity.class);
    }

    @Test
    public void refusedAccountOpensPasswordLoginWithItsId() throws Exception {
        TestHost.grantAccounts();
        addDeviceAccount();
        AccountManager.get(RuntimeEnvironment.getApplication())
                .setPassword(new Account(TestHost.USER_ID, AccountConfig.ACCOUNT_TYPE), "revoked");
        SsoLoginActivity activity = open();

        activity.findViewById(R.id.user__login).performClick();
        TestHost.idle();
        Intent login = nextStarted(activity, PasswordLoginActivity.class);
        // The refusal falls back to password login with the user id filled in through
        // EXTRA_USERID.
        assertEquals(TestHost.USER_ID, login.getStringExtra(UiConstant.EXTRA_USERID));
    }

    @Test
    public void noDeviceAccountOpensPasswordLogin() {
        TestHost.grantAccounts();
        // With the permission granted but no account, the password login starts at once without a
        // click.
        nextStarted(open(), PasswordLoginActivity.class);
    }

    @Test
    public void missingPermissionOpensPermissionScreenThenPasswordLoginWhenDenied() {
        // grantAccounts() is not called, so the screen asks for the accounts permission first.
        SsoLoginActivity activity = open();
        Intent permission = nextStarted(activity, AccountPermissionActivity.class);

        // A permanent denial moves on to password login, and the flag tells that screen to show
        // the permission-required info.
        shadowOf(activity).receiveResult(permission, AccountPermissionActivity.RESULT_PERMANENTLY_DENIED, null);
        Intent login = nextStarted(activity, PasswordLoginActivity.class);
        assertTrue(login.getBooleanExtra(UiConstant.EXTRA_SHOW_PERMISSION_REQUIRED_INFO, false));
    }
}

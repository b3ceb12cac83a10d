/*
 * Tests the logout screen end to end against a test host that starts with a logged-in user. Each
 * test opens LogoutActivity, drives a button, the confirmation dialog or a returned result, and
 * then checks three things: the login state in LoginService, whether the activity finished and
 * with what result, and how many device accounts of AccountConfig.ACCOUNT_TYPE remain. The
 * account-management test also runs CheckLoginStateIntentService by hand, because Robolectric only
 * records the started service. That shows how a removed device account ends the app login.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.co.valvilio.sdtd.user.LoginService;
import jp.co.valvilio.sdtd.user.TestHost;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.account.AccountConfig;
import jp.co.valvilio.sdtd.user.event.CheckLoginStateIntentService;
import jp.co.valvilio.sdtd.user.util.LoginHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {
    /**
     * Comes from TestHost.login() in setUp, so each test starts logged in; assertions read its
     * isLoggedIn() to see whether the logout took effect.
     */
    private LoginService mLoginService;
    private AccountManager mAccountManager;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        mLoginService = TestHost.login();
        // Reads the shadowed device accounts, so tests can tell an app logout, which keeps the
        // account, from an account removal, which deletes it.
        mAccountManager = AccountManager.get(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and any dialog it
     * shows exist when this returns.
     */
    private LogoutActivity open() {
        return Robolectric.buildActivity(LogoutActivity.class,
                LogoutActivity.intentBuilder(RuntimeEnvironment.getApplication()).build())
                .setup().get();
    }

    private static void confirmLogoutDialog() {
        // The first idle lets the dialog that the click requested appear before its button is
        // looked up; the second lets the confirmed logout finish before the caller asserts on it.
        TestHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    @Test
    public void logoutButtonThenDialogLogsOutAndFinishesWithOk() {
        LogoutActivity activity = open();
        activity.findViewById(R.id.user__logout).performClick();
        confirmLogoutDialog();

        assertFalse(mLoginService.isLoggedIn());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, TestHost.resultCode(activity));
        // The plain logout button signs the app out but keeps the device account, so exactly one
        // account of the type is left.
        assertEquals(1, mAccountManager.getAccountsByType(AccountConfig.ACCOUNT_TYPE).length);
    }

    @Test
    public void removeAccountDialogAlsoRemovesTheDeviceAccount() {
        LogoutActivity activity = open();
        // The dialog is shown directly with removeAccount(true), because the screen's own logout
        // button builds it without account removal, as the previous test shows.
        LogoutDialog.dialogBuilder(activity).removeAccount(true).build()
                .show(activity.getSupportFragmentManager(), "logout");
        confirmLogoutDialog();

        assertFalse(mLoginService.isLoggedIn());
        // Unlike the previous test, no account of the type remains.
        assertEquals(0, mAccountManager.getAccountsByType(AccountConfig.ACCOUNT_TYPE).length);
    }

    @Test
    public void accountManagementRechecksTheLoginWhenItReturns() {
        LogoutActivity activity = open();
        activity.findViewById(R.id.user__account_management).performClick();
        // The management button starts sync settings for a result rather than finishing, so the
        // activity can react when the user comes back.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SYNC_SETTINGS, settings.intent.getAction());

        // The account is removed while the settings screen is open, so the login check that the
        // return starts finds no device account.
        mAccountManager.removeAccountExplicitly(new Account(TestHost.USER_ID, AccountConfig.ACCOUNT_TYPE));
        // A canceled result still starts the check; the resultCode is not needed for it.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CheckLoginStateIntentService.class.getName(), check.getComponent().getClassName());

        // Robolectric only records started services, so the recorded intent is handled by hand,
        // and the idle lets the logout it causes reach the activity.
        Robolectric.buildIntentService(CheckLoginStateIntentService.class, check).create().handleIntent();
        TestHost.idle();
        assertFalse(mLoginService.isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginStateCheckKeepsTheLoginWhileTheAccountExists() {
        // The account created by TestHost.login() in setUp still exists here, so the check leaves
        // the login in place.
        Robolectric.buildIntentService(CheckLoginStateIntentService.class).create().handleIntent();
        assertTrue(mLoginService.isLoggedIn());
    }

    @Test
    public void notLoggedInFinishesAtOnce() {
        // Logging out before opening shows that the screen finishes in onCreate when there is
        // nothing to log out of.
        mLoginService.logout();
        LogoutActivity activity = open();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginHelperLogoutReportsSuccess() {
        LogoutActivity activity = open();
        TestHost.Outcome<Void> outcome = new TestHost.Outcome<>();
        LoginHelper.logout(activity, outcome);
        TestHost.idle();

        // Success is reported with a null value, since the callback's type is Void; the login is
        // gone either way.
        assertNull(outcome.value);
        assertFalse(mLoginService.isLoggedIn());
    }
}

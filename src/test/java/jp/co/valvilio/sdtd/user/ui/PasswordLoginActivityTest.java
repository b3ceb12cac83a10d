/*
 * Tests the password login screen: field validation, the error dialogs, the show-password toggle,
 * the help and privacy-policy links, and the permission snackbar that leads back to SSO. Each test
 * builds the activity from a PasswordLoginActivity.Builder, types into the user id and password
 * fields and clicks login through the login helper, then checks whether the activity finished, its
 * result code, the dialog message and the shared login service in LoginManager.INSTANCE. Starting
 * the test host in setUp gives every test a registered user and no active login.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.sdtd.user.LoginManager;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswordLoginActivityTest {
    @Before
    public void setUp() {
        TestHost.start();
    }

    /**
     * Takes a builder so tests can set the help URL, the privacy URL or the permission flag before
     * the intent is built.
     */
    private PasswordLoginActivity open(PasswordLoginActivity.Builder builder) {
        return Robolectric.buildActivity(PasswordLoginActivity.class, builder.build()).setup().get();
    }

    private PasswordLoginActivity open() {
        return open(PasswordLoginActivity.intentBuilder(RuntimeEnvironment.getApplication()));
    }

    private void login(PasswordLoginActivity activity, String userId, String password) {
        ((EditText) activity.findViewById(R.id.user__userid)).setText(userId);
        ((EditText) activity.findViewById(R.id.user__password)).setText(password);
        // One click both validates the fields and, if they pass, starts the login; the idle lets
        // the result or the error dialog appear before the caller checks it.
        activity.findViewById(R.id.user__login).performClick();
        TestHost.idle();
    }

    @Test
    public void registeredUserLogsInAndFinishesWithOk() {
        PasswordLoginActivity activity = open();
        login(activity, TestHost.USER_ID, TestHost.PASSWORD);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, TestHost.resultCode(activity));
        // The login is visible through the process-wide LoginManager, not only through the
        // activity's result.
        assertTrue(LoginManager.INSTANCE.getLoginService().isLoggedIn());
        assertEquals(TestHost.USER_ID, LoginManager.INSTANCE.getLoginService().getUserId());
    }

    @Test
    public void wrongPasswordShowsInvalidCredentialsAndStays() {
        PasswordLoginActivity activity = open();
        // A wrong password for a known user gives the credentials error and not a missing-field
        // error, and the screen stays open for another try.
        login(activity, TestHost.USER_ID, "wrong");

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.user__error_invalid_credentials), TestHost.dialogMessage());
        assertFalse(LoginManager.INSTANCE.getLoginService().isLoggedIn());
    }

    @Test
    public void emptyFieldsShowTheirMessages() {
        PasswordLoginActivity activity = open();
        // A missing user id is reported even when a password is given.
        login(activity, "", TestHost.PASSWORD);
        assertEquals(activity.getString(R.string.user__error_missing_username), TestHost.dialogMessage());

        // The same activity is reused: a second login attempt replaces the first message, and a
        // missing password gets its own text.
        login(activity, TestHost.USER_ID, "");
        assertEquals(activity.getString(R.string.user__error_missing_password), TestHost.dialogMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showPasswordUnmasksUntilLogin() {
        PasswordLoginActivity activity = open();
        EditText password = activity.findViewById(R.id.user__password);
        CheckBox show = activity.findViewById(R.id.user__show_password);

        // Checking the box clears the transformation method, so the password shows as typed.
        show.setChecked(true);
        assertNull(password.getTransformationMethod());

        // Even a login rejected for the missing user id unchecks the box and puts masking back, so
        // the password is never left visible after a submit.
        login(activity, "", "x");
        assertFalse(show.isChecked());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void linksLaunchTheirIntentsAndBroadcast() {
        // Declared final so the anonymous receiver can add to it; it records each broadcast action
        // it hears.
        final List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        events.add(intent.getAction());
                    }
                }, new IntentFilter("com.rakuten.esd.sdk.events.user.login.help_at_login"));
        PasswordLoginActivity activity = open(PasswordLoginActivity
                .intentBuilder(RuntimeEnvironment.getApplication())
                .helpUrl("https://help.example/")
                .privacyPolicyUrl(null));

        assertEquals(View.GONE, activity.findViewById(R.id.user__privacy_policy).getVisibility());
        activity.findViewById(R.id.user__help).performClick();
        // The idle lets the local broadcast be delivered before the event count is checked.
        TestHost.idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The help link opens the URL given to the builder in a plain VIEW intent.
        assertEquals("https://help.example/", started.getDataString());
        // Exactly one broadcast arrived: the click is announced once as well as opening the page.
        assertEquals(1, events.size());
    }

    @Test
    public void permissionSnackbarGoesToSettingsAndAsksForSsoRetry() {
        PasswordLoginActivity activity = open(PasswordLoginActivity
                .intentBuilder(RuntimeEnvironment.getApplication())
                .showPermissionRequiredInfo(true));
        // The snackbar is shown after start, so the idle lets it appear before its action view is
        // looked up in the window.
        TestHost.idle();

        activity.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // Even a canceled return from app settings finishes the screen, with RESULT_RETRY_SSO so
        // the caller tries SSO again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(PasswordLoginActivity.RESULT_RETRY_SSO, TestHost.resultCode(activity));
    }
}

package jp.co.valvilio.sdtd.user.ui;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.valvilio.sdtd.user.LoginManager;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PasswordLoginActivityTest {
    @Before
    public void setUp() {
        TestHost.start();
    }

    private PasswordLoginActivity open() {
        return Robolectric.buildActivity(PasswordLoginActivity.class,
                PasswordLoginActivity.intentBuilder(RuntimeEnvironment.getApplication()).build())
                .setup().get();
    }

    private void login(PasswordLoginActivity activity, String userId, String password) {
        ((EditText) activity.findViewById(R.id.user__userid)).setText(userId);
        ((EditText) activity.findViewById(R.id.user__password)).setText(password);
        activity.findViewById(R.id.user__login).performClick();
        TestHost.idle();
    }

    @Test
    public void registeredUserLogsInAndFinishesWithOk() {
        PasswordLoginActivity activity = open();
        login(activity, TestHost.USER_ID, TestHost.PASSWORD);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, TestHost.resultCode(activity));
        assertTrue(LoginManager.INSTANCE.getLoginService().isLoggedIn());
        assertEquals(TestHost.USER_ID, LoginManager.INSTANCE.getLoginService().getUserId());
    }

    @Test
    public void wrongPasswordShowsInvalidCredentialsAndStays() {
        PasswordLoginActivity activity = open();
        login(activity, TestHost.USER_ID, "wrong");

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.user__error_invalid_credentials), TestHost.dialogMessage());
        assertFalse(LoginManager.INSTANCE.getLoginService().isLoggedIn());
    }

    @Test
    public void emptyUserIdShowsMissingUserId() {
        PasswordLoginActivity activity = open();
        login(activity, "", TestHost.PASSWORD);

        assertEquals(activity.getString(R.string.user__error_missing_username), TestHost.dialogMessage());
    }
}

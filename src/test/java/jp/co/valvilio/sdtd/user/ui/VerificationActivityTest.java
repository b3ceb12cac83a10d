/*
 * Tests the identity check screen that confirms the logged-in user by password or by fingerprint.
 * Each test opens VerificationActivity in a set state: logged in or not, accounts permission,
 * fingerprint hardware and enrolled prints, or the fingerprint service removed. The fingerprint
 * tests drive the dialog tagged "fingerprint" through ShadowFingerprintManager. They fail or pass
 * a print, or deliver an error to the callback the shadow keeps, and then check the dialog text,
 * the error dialog and the activity's result.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import jp.co.valvilio.sdtd.user.LoginManager;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {
    /**
     * Shadow of the application's FingerprintManager; tests set hardware and enrolled prints on it
     * and make it succeed or fail.
     */
    private ShadowFingerprintManager mSensor;

    @Before
    public void setUp() {
        TestHost.start();
        // Extracted once in setUp from the application's system service, so settings made here
        // apply to what the activity sees.
        mSensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /**
     * The idle after setup lets the fingerprint dialog, if one is due, be shown before the test
     * looks for its fragment.
     */
    private VerificationActivity open() {
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class,
                VerificationActivity.intentBuilder(RuntimeEnvironment.getApplication()).build())
                .setup().get();
        TestHost.idle();
        return activity;
    }

    /** Logged in, accounts permission granted and a print enrolled: the dialog is up. */
    private FingerprintVerificationDialog openWithFingerprint(VerificationActivity[] activity) throws Exception {
        TestHost.login();
        TestHost.grantAccounts();
        mSensor.setIsHardwareDetected(true);
        // One enrolled print together with detected hardware is what makes the screen offer
        // fingerprint verification.
        mSensor.setDefaultFingerprints(1);
        activity[0] = open();
        FingerprintVerificationDialog dialog = (FingerprintVerificationDialog) activity[0]
                .getSupportFragmentManager().findFragmentByTag("fingerprint");
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void passwordOfTheLoggedInUserFinishesWithOk() throws Exception {
        // Only the login is set up, with no permission and no prints, so the screen offers the
        // password alone.
        TestHost.login();
        VerificationActivity activity = open();

        // The name line shows the logged-in user's full name.
        assertEquals("Logged in as Taro Yamada",
                ((TextView) activity.findViewById(R.id.user__name)).getText().toString());
        ((EditText) activity.findViewById(R.id.user__password)).setText(TestHost.PASSWORD);
        activity.findViewById(R.id.user__confirm).performClick();
        TestHost.idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, TestHost.resultCode(activity));
    }

    @Test
    public void notLoggedInIsCanceled() {
        // With nobody logged in there is no one to verify, so the screen finishes at once with
        // CANCELED.
        VerificationActivity activity = open();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, TestHost.resultCode(activity));
    }

    @Test
    public void fingerprintDialogWithNothingToVerifyCancels() throws Exception {
        // Not logged in, with a print enrolled: the dialog cancels while the screen starts.
        TestHost.grantAccounts();
        mSensor.setIsHardwareDetected(true);
        mSensor.setDefaultFingerprints(1);
        assertEquals(Activity.RESULT_CANCELED, TestHost.resultCode(open()));

        // Logged in on a device without a fingerprint service: shown on the open screen, the
        // dialog cancels it and starts no sensor.
        TestHost.login();
        // The second part continues from the first: accounts are still granted and the shadow
        // still reports a print, but removing the fingerprint system service takes it away from
        // the context.
        ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        context.removeSystemService(Context.FINGERPRINT_SERVICE);
        VerificationActivity activity = open();
        // The dialog is shown by hand to check that it cancels when it finds no fingerprint
        // service.
        FingerprintVerificationDialog.fragmentBuilder(activity).build()
                .show(activity.getSupportFragmentManager(), "fingerprint");
        TestHost.idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, TestHost.resultCode(activity));
    }

    @Test
    public void unmatchedPrintShowsFeedbackAndMatchedPrintFinishesWithOk() throws Exception {
        VerificationActivity[] activity = new VerificationActivity[1];
        FingerprintVerificationDialog dialog = openWithFingerprint(activity);

        // A failed match updates the dialog's own text view rather than closing the dialog.
        mSensor.authenticationFails();
        TextView text = dialog.getDialog().findViewById(R.id.user__fp_text);
        assertEquals(activity[0].getString(R.string.user__fingerprint_not_recognized), text.getText().toString());

        mSensor.authenticationSucceeds();
        // The idle lets the success reach the activity before the finish is checked.
        TestHost.idle();
        assertTrue(activity[0].isFinishing());
        assertEquals(Activity.RESULT_OK, TestHost.resultCode(activity[0]));
    }

    @Test
    public void sensorErrorShowsItsMessageAndLeavesThePassword() throws Exception {
        VerificationActivity[] activity = new VerificationActivity[1];
        openWithFingerprint(activity);

        FingerprintManager.AuthenticationCallback callback =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");

        // A sensor error such as lockout is shown in an error dialog using the system's message.
        assertEquals("Too many attempts", TestHost.dialogMessage());
        // The screen stays open so the user can still verify by password.
        assertFalse(activity[0].isFinishing());
    }

    @Test
    public void dialogButtonsUsePasswordOrCancel() throws Exception {
        VerificationActivity[] activity = new VerificationActivity[1];
        FingerprintVerificationDialog dialog = openWithFingerprint(activity);
        // The callback is read before the dialog closes, so it is the one belonging to this
        // dialog; a dialog shown later could replace it.
        FingerprintManager.AuthenticationCallback callback =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertNull(activity[0].getSupportFragmentManager().findFragmentByTag("fingerprint"));
        // The sensor reports the cancel that closing the dialog caused; no one hears of it.
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");
        TestHost.idle();
        assertNull(activity[0].getSupportFragmentManager().findFragmentByTag("login.error"));
        assertFalse(activity[0].isFinishing());

        // The dialog is shown again by hand, because the negative button closed it and left the
        // password screen open.
        FingerprintVerificationDialog.fragmentBuilder(activity[0]).build()
                .show(activity[0].getSupportFragmentManager(), "fingerprint");
        TestHost.idle();
        dialog = (FingerprintVerificationDialog) activity[0].getSupportFragmentManager().findFragmentByTag("fingerprint");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(activity[0].isFinishing());
        assertEquals(Activity.RESULT_CANCELED, TestHost.resultCode(activity[0]));
        assertTrue(LoginManager.INSTANCE.getLoginService().isLoggedIn());
    }
}

/*
 * Drives AccountPermissionActivity's result codes for the GET_ACCOUNTS runtime permission. A
 * granted permission finishes at once with RESULT_OK. A denial after the rationale dialog finishes
 * with RESULT_CANCELED when the system may still ask, or with RESULT_PERMANENTLY_DENIED when it
 * will not. That last outcome is remembered, so a new activity finishes with it without asking
 * again.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.co.valvilio.sdtd.user.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountPermissionActivityTest {
    @Before
    public void setUp() {
        TestHost.start();
    }

    private AccountPermissionActivity open() {
        // setup() runs create, start and resume, so whatever the activity does on start has
        // happened by the time this returns.
        return Robolectric.buildActivity(AccountPermissionActivity.class,
                AccountPermissionActivity.intentBuilder(RuntimeEnvironment.getApplication()).build())
                .setup().get();
    }

    /** Continues past the rationale dialog and denies the system's request. */
    private AccountPermissionActivity deny(boolean systemMayAskAgain) {
        AccountPermissionActivity activity = open();
        Dialog rationale = ShadowDialog.getLatestDialog();
        ((AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the permission request triggered by the click is issued.
        TestHost.idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
        // Sets the answer of shouldShowRequestPermissionRationale after the denial: true means the
        // system may ask again, false means the user chose not to be asked.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, systemMayAskAgain);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void grantedPermissionFinishesWithOk() {
        TestHost.grantAccounts();
        AccountPermissionActivity activity = open();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, TestHost.resultCode(activity));
    }

    @Test
    public void deniedWhileTheSystemMayAskAgainIsCanceled() {
        assertEquals(Activity.RESULT_CANCELED, TestHost.resultCode(deny(true)));
    }

    @Test
    public void deniedForGoodIsRememberedAsPermanentlyDenied() {
        assertEquals(AccountPermissionActivity.RESULT_PERMANENTLY_DENIED, TestHost.resultCode(deny(false)));

        AccountPermissionActivity again = open();
        assertTrue(again.isFinishing());
        assertEquals(AccountPermissionActivity.RESULT_PERMANENTLY_DENIED, TestHost.resultCode(again));
        // No permission request at all shows that the remembered denial was used instead of asking
        // again.
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}

/*
 * Asks for the GET_ACCOUNTS runtime permission and finishes with a result code: RESULT_OK when it
 * is held or granted, RESULT_CANCELED when it is denied but can be asked for again, and
 * RESULT_PERMANENTLY_DENIED when Android will no longer prompt. onCreate picks the path, possibly
 * through a rationale dialog whose button calls requestRuntimePermission, and
 * onRequestPermissionsResult settles the outcome. A flag in private shared preferences carries a
 * permanent denial across launches, and mPermissionRequested, kept in the saved state, stops a
 * recreated activity from asking twice for one request.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import jp.co.valvilio.sdtd.user.R;

public class AccountPermissionActivity extends BaseLoginActivity {
    private final static String LOG_TAG = "PermissionActivity";

    private final static String EXTRA_TITLE = "title";

    private final static String EXTRA_PERMISSION_REQUESTED = "permission_requested";
    private final static int REQUEST_PERMISSION = 1;

    private final static String PREF_FILE = "jp.co.valvilio.sdtd.user.permission";
    private final static String KEY_DENIED_PERMANENTLY = "deniedPermanently";

    public final static int RESULT_PERMANENTLY_DENIED = 100;

    public static AccountPermissionActivity.Builder intentBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Intent mIntent;

        private Builder(Context context) {
            mIntent = new Intent(context, AccountPermissionActivity.class);
            title(context.getString(R.string.user__permission_title));
        }

        public AccountPermissionActivity.Builder title(String title) {
            mIntent.putExtra(EXTRA_TITLE, title);
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }

    /**
     * True once a request has gone to the system, and restored from the saved state after
     * recreation.
     */
    private boolean mPermissionRequested = false;

    @Nullable
    private Dialog mActiveDialog = null;

    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user__permission_activity);

        mPrefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        final Intent intent = getIntent();
        setTitle(intent.getStringExtra(EXTRA_TITLE));

        if (savedInstanceState != null) {
            mPermissionRequested = savedInstanceState.getBoolean(EXTRA_PERMISSION_REQUESTED, false);
        }

        // Order matters: a permission held now beats a stored denial, and the rationale dialog
        // comes only before the first request.
        if (hasAccountsPermission()) {
            submitResultAndFinish(Activity.RESULT_OK);
        } else if (isDeniedPermanently()) {
            submitResultAndFinish(RESULT_PERMANENTLY_DENIED);
        } else if (isFirstPermissionRequest()) {
            showRationaleDialog();
        } else if (!mPermissionRequested) {
            requestRuntimePermission();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_PERMISSION_REQUESTED, mPermissionRequested);
    }

    @Override
    protected void onDestroy() {
        if (mActiveDialog != null) {
            // Clearing the listener keeps the dismissal from reaching a callback, and dismissing
            // stops the dialog's window from outliving the destroyed activity.
            mActiveDialog.setOnDismissListener(null);
            mActiveDialog.dismiss();
        }

        super.onDestroy();
    }

    private void showRationaleDialog() {
        if (mActiveDialog != null) {
            mActiveDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.user__permission_title)
                .setMessage(R.string.user__permission_message_rationale)
                .setPositiveButton(R.string.user__permission_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        requestRuntimePermission();
                    }
                })
                .setCancelable(false);

        // Not cancelable, so the only way out is the continue button, which makes the request.
        mActiveDialog = builder.create();
        mActiveDialog.show();
    }

    private void requestRuntimePermission() {
        // Set before the request so that a recreation during the system prompt saves it as true
        // and does not ask again.
        mPermissionRequested = true;
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.GET_ACCOUNTS }, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults
                                          ) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(LOG_TAG, "User granted accounts permission");
                    submitResultAndFinish(Activity.RESULT_OK);
                } else {
                    Log.i(LOG_TAG, "User denied accounts permission");

                    // After a denial this is false once the user has chosen not to be asked again,
                    // so false is read as permanent.
                    final boolean canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.GET_ACCOUNTS);

                    if (canAskAgain) {
                        // Clearing the flag lets a later launch ask again.
                        setDeniedPermanently(false);
                        submitResultAndFinish(Activity.RESULT_CANCELED);
                    } else {
                        setDeniedPermanently(true);
                        submitResultAndFinish(RESULT_PERMANENTLY_DENIED);
                    }
                }

                break;
            }
        }
    }

    private void submitResultAndFinish(final int result) {
        setResult(result);
        finish();
    }

    private boolean isDeniedPermanently() {
        // The permission check comes first, so a grant made later in system settings overrides the
        // stored denial, though the flag stays set.
        return !hasAccountsPermission() && mPrefs.getBoolean(KEY_DENIED_PERMANENTLY, false);
    }

    private void setDeniedPermanently(final boolean deniedPermanently) {
        mPrefs.edit().putBoolean(KEY_DENIED_PERMANENTLY, deniedPermanently).apply();
    }

    private boolean isFirstPermissionRequest() {
        // The rationale check is false both before any request and after a permanent denial; the
        // stored flag tells the two apart.
        return !hasAccountsPermission() && !mPermissionRequested && !isDeniedPermanently() &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.GET_ACCOUNTS);
    }

    private boolean hasAccountsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED;
    }
}

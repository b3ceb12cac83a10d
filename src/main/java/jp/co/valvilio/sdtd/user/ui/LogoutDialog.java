/*
 * Asks the user to confirm a logout and runs it through LoginHelper while a progress dialog is
 * shown. The Builder fills in a default title and message, which depend on the remove-account
 * flag, and stores them in the fragment arguments. onCreateDialog reads those arguments back and
 * wires the positive button to logout. LoginHelper then reports back through onAuthSuccess or
 * onAuthError. The progress dialog exists only from onStart to onStop, so logout and its callbacks
 * rely on running inside that window.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.util.LoginHelper;

public class LogoutDialog extends DialogFragment implements LoginHelper.AuthCallback<Void> {
    static final String LOG_TAG = "LogoutDialog";

    static final String ARG_REMOVE_ACCOUNT = "removeAccount";
    static final String ARG_TITLE = "title";
    static final String ARG_MESSAGE = "message";

    /**
     * Holds the one running logout task. A new click cancels the previous task, and onStop cancels
     * and clears it.
     */
    AsyncTask<?, ?, ?> mLogoutTask;
    /**
     * Non-null only between onStart and onStop, so showProgress must not be reached outside that
     * span.
     */
    ProgressDialog mProgressDialog = null;

    @Nullable
    OnLogoutListener mCallback;

    public static Builder dialogBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private String mAppName;
        private boolean mRemoveAccount = false;
        private String mMessage;
        private String mTitle;

        private Builder(Context context) {
            mContext = context;
            // The application label is used only when building the default non-removal message.
            mAppName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        /**
         * Set the name of the app that will be shown on the screen.
         *
         * The default value is the application label.
         *
         * @param appName Human readable name for the app
         * @return This
         */
        public Builder appName(String appName) {
            mAppName = appName;
            return this;
        }

        /**
         * Set whether or not to remove account details, in addition to
         * the normal "logout" functions.
         *
         * @param removeAccount true to remove the user's account from the device.
         * @return This
         */
        @Deprecated
        public Builder removeAccount(boolean removeAccount) {
            mRemoveAccount = removeAccount;
            return this;
        }

        /**
         * Set the title of the dialog that will be shown on the screen.
         *
         * This will override the default title.
         *
         * @param title Title text
         * @return This
         */
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Set the message with further information of the dialog that will be shown on the screen.
         *
         * This will override the default message.
         *
         * @param message Message text
         * @return This
         */
        public Builder message(String message) {
            mMessage = message;
            return this;
        }

        public LogoutDialog build() {
            // Defaults are chosen at build time, so removeAccount must be set before build. For
            // example, removeAccount(true) with no title gives user__logout_rakuten_title, and
            // otherwise user__logout_app_title is used.
            if (mTitle == null) {
                // No title specified, use default.
                mTitle = mContext.getString(mRemoveAccount ? R.string.user__logout_rakuten_title : R.string.user__logout_app_title);
            }
            if (mMessage == null) {
                // No message specified, use default.
                mMessage = mRemoveAccount ? mContext.getString(R.string.user__logout_rakuten_message) : mContext.getString(R.string.user__logout_app_message, mAppName);
            }

            LogoutDialog dlg = new LogoutDialog();
            // Values are stored in the arguments Bundle so a recreated fragment can read them
            // again in onCreateDialog.
            dlg.setArguments(new Bundle());
            dlg.getArguments().putBoolean(ARG_REMOVE_ACCOUNT, mRemoveAccount);
            dlg.getArguments().putString(ARG_TITLE, mTitle);
            dlg.getArguments().putString(ARG_MESSAGE, mMessage);
            return dlg;
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // A target fragment that implements the listener takes priority over the activity.
        if (getTargetFragment() instanceof OnLogoutListener) {
            mCallback = (OnLogoutListener) getTargetFragment();
        } else if (activity instanceof OnLogoutListener) {
            mCallback = (OnLogoutListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final boolean isRemoveAccount = getArguments().getBoolean(ARG_REMOVE_ACCOUNT);
        String title = getArguments().getString(ARG_TITLE);
        String message = getArguments().getString(ARG_MESSAGE);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.user__logout, null)
                .setCancelable(false)
                .create();
        // Together with setCancelable(false), the negative button is the only way to close the
        // dialog without logging out.
        dialog.setCanceledOnTouchOutside(false);
        // The positive listener is attached after show, replacing AlertDialog's own click
        // handling. Because of this, the button no longer auto-dismisses, and the dialog stays
        // open while logout runs.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface d) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        logout(isRemoveAccount);
                    }
                });
            }
        });
        return dialog;
    }

    private void logout(boolean removeAccount) {
        if (mLogoutTask != null) {
            // Cancelling first keeps repeated taps from leaving two logout tasks active.
            mLogoutTask.cancel(true);
        }
        showProgress(true);
        mLogoutTask = LoginHelper.logout(getActivity(), removeAccount, this);
    }

    @Override
    public void onAuthSuccess(final Void unused) {
        showProgress(false);
        if (mCallback != null) {
            mCallback.onLogoutSuccess();
        }
        // The dialog is dismissed only on success, so after an error it stays open and the user
        // can tap logout again.
        dismiss();
    }

    @Override
    public void onAuthError(final Exception exception) {
        showProgress(false);
        Log.w(LOG_TAG, "AuthException: " + exception.getMessage(), exception);
        // An error is logged at error level only when resolveError returns false, and the dialog
        // remains open in either case.
        if (!LoginHelper.resolveError(getActivity(), exception)) {
            Log.e(LOG_TAG, "Unresolveable authentication error", exception);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.user__progress_logout));
        mProgressDialog.setCancelable(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here stops the task from outliving the progress dialog that is dismissed and
        // cleared below.
        if (mLogoutTask != null) {
            mLogoutTask.cancel(true);
        }
        mLogoutTask = null;

        mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    private void showProgress(boolean show) {
        if (show) {
            mProgressDialog.show();
        } else {
            // hide rather than dismiss keeps the same ProgressDialog usable for a later attempt
            // until onStop dismisses it.
            mProgressDialog.hide();
        }
    }

    public interface OnLogoutListener {
        void onLogoutSuccess();
    }
}

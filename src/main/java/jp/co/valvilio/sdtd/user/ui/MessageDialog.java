/*
 * Builds an alert with only an OK button from a title and a message carried in the fragment
 * arguments.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog with a title, a message and an OK button.
 */
public class MessageDialog extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * The values go into the arguments Bundle rather than fields, so a DialogFragment recreated by
     * the system after a configuration change rebuilds the same dialog.
     */
    public static MessageDialog newInstance(final String title, final String message) {
        final MessageDialog dlg = new MessageDialog();
        final Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // A null click listener still lets OK dismiss the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

package jp.co.valvilio.sdtd.user.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.valvilio.sdtd.user.LoginManager;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.fingerprint.FingerprintService;

/**
 * Dialog that runs fingerprint authentication while it is resumed and reports the outcome to the
 * host activity through FingerprintVerificationCallback. Every exit path calls the callback before
 * dismissing.
 */
public class FingerprintVerificationDialog extends DialogFragment implements FingerprintService.FingerprintListener {

    /**
     * Bound to the main looper so the delayed UI reset runs on the UI thread, where the views may
     * be touched.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private String mUserId;
    private FingerprintService mFingerprintService;
    private FingerprintVerificationCallback mCallback;
    private TextView mFingerprintTextView;
    private TextView mMessageView;

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * The pending reset of the fingerprint UI. It is kept so it can be removed when newer feedback
     * arrives or the dialog pauses.
     */
    private Runnable mAnimation;

    /**
     * {@link Activity}s that wish to collect fingerprint input must implement this interface.
     */
    public interface FingerprintVerificationCallback {
        /**
         * Called when a fingerprint has been successfully scanned and matched against a stored
         * fingerprint.
         */
        void onFingerprintVerificationSuccess();

        /**
         * Called when the user cancels the fingerprint verification dialog.
         */
        void onFingerprintVerificationCancelled();

        /**
         * Called when the fingerprint verification dialog encounters an error during the
         * verification process.
         */
        void onFingerprintVerificationError(Exception exception);

        /**
         * Called when the user chooses to authenticate using their password.
         */
        void onUsePasswordVerification();
    }

    public static Builder fragmentBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Bundle mArgs = new Bundle();

        private Builder(Context context) {
            title(context.getString(R.string.user__fingerprint_title));
            message("Placeholder for reason why fingerprint authentication is needed.");
        }

        /**
         * Set the title of the Fragment.
         *
         * <p>A string-resource of type {@code string} must be ued to support localization.</p>
         *
         * @param title The title
         * @return {@link Builder}
         */
        public Builder title(String title) {
            mArgs.putString(ARG_TITLE, title);
            return this;
        }

        /**
         * Set the message of the Fragment.
         *
         * <p>A string-resource of type {@code string} must be ued to support localization.</p>
         *
         * @param message The message
         * @return {@link Builder}
         */
        public Builder message(String message) {
            mArgs.putString(ARG_MESSAGE, message);
            return this;
        }

        public FingerprintVerificationDialog build() {
            FingerprintVerificationDialog dlg = new FingerprintVerificationDialog();
            // A copy, so later builder calls do not change the arguments of a dialog already
            // built.
            dlg.setArguments(new Bundle(mArgs));
            return dlg;
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Fails at attach time rather than at the first outcome, since every outcome path calls
        // mCallback.
        if (!(activity instanceof FingerprintVerificationCallback)) {
            throw new ClassCastException("Activity " + activity.getClass().getSimpleName()
                    + " must implement " + FingerprintVerificationCallback.class.getName());
        }

        mCallback = (FingerprintVerificationCallback) activity;
        mFingerprintService = LoginManager.INSTANCE.getFingerprintService();
        mUserId = LoginManager.INSTANCE.getLoginService().getUserId();
        // With no logged-in user or no fingerprint support there is nothing to verify, so the host
        // is told the verification was cancelled.
        if (mUserId == null || !mFingerprintService.isFingerprintSupported()) {
            cancelDialog();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(ARG_TITLE);
        String message = getArguments().getString(ARG_MESSAGE);

        // Inflate the layout for the dialog.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // No parent is given because AlertDialog attaches the view itself through setView.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.user__fingerprint_dialog, null);

        // Obtain references to view elements.
        mMessageView = layout.findViewById(R.id.user__message);
        mMessageView.setText(message);
        mFingerprintTextView = layout.findViewById(R.id.user__fp_text);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelDialog();
                    }
                })
                .setNegativeButton(R.string.user__use_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onUsePasswordClick();
                    }
                })
                .setCancelable(false)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sensor listens only between onResume and onPause. The UI is reset on each resume so
        // stale error or success state is not shown. A dialog cancelled in onAttach is still
        // resumed before its queued removal, and starts nothing.
        if (mUserId == null || !mFingerprintService.isFingerprintSupported()) {
            return;
        }
        mFingerprintService.startAuthentication(mUserId, this);
        restoreFingerprintUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        mFingerprintService.stopAuthentication();
        // Drops any pending reset so it cannot run while the dialog is paused.
        mHandler.removeCallbacks(mAnimation);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // cancelDialog notifies the callback itself, because dismiss() does not lead to onCancel.
        mCallback.onFingerprintVerificationCancelled();
    }

    private void cancelDialog() {
        mCallback.onFingerprintVerificationCancelled();
        dismiss();
    }

    private void onUsePasswordClick() {
        mCallback.onUsePasswordVerification();
        dismiss();
    }

    private void setIcon(int resId) {
        mFingerprintTextView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    private void setTextColor(int resId) {
        mFingerprintTextView.setTextColor(ContextCompat.getColor(getContext(), resId));
    }

    private void setText(int resId) {
        mFingerprintTextView.setText(resId);
    }

    private void setText(CharSequence text) {
        mFingerprintTextView.setText(text);
    }

    private void restoreFingerprintUi() {
        setIcon(R.drawable.user__fingerprint);
        setText(R.string.user__fingerprint_touch);
        setTextColor(R.color.user__disabled);
    }

    @Override
    public void onFingerprintFeedback(final String message) {
        setIcon(R.drawable.user__fingerprint_error);
        setTextColor(R.color.user__red);
        setText(message);

        mHandler.removeCallbacks(mAnimation);
        mAnimation = new Runnable() {
            @Override
            public void run() {
                restoreFingerprintUi();
            }
        };
        mHandler.postDelayed(mAnimation, 1500);
    }

    @Override
    public void onFingerprintRecognized() {
        setIcon(R.drawable.user__fingerprint_success);
        setTextColor(R.color.user__green);
        setText(R.string.user__fingerprint_recognized);
    }

    @Override
    public void onFingerprintAuthenticationComplete() {
        mCallback.onFingerprintVerificationSuccess();
        dismiss();
    }

    @Override
    public void onFingerprintAuthenticationError(final Exception error) {
        mCallback.onFingerprintVerificationError(error);
        dismiss();
    }

}

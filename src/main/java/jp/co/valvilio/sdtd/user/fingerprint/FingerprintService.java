/*
 * Links the system fingerprint sensor to a silent re-login. startAuthentication registers a
 * callback with FingerprintManager, and sensor hints and failed matches reach the listener as
 * feedback text. A match reports onFingerprintRecognized, then runs LoginService.ssoLogin on an
 * AsyncTask, which ends in either onFingerprintAuthenticationComplete or an error. The latest
 * session's cancellation signal is shared with stopAuthentication.
 */
package jp.co.valvilio.sdtd.user.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;

import jp.co.valvilio.sdtd.user.LoginService;
import jp.co.valvilio.sdtd.user.R;

/**
 * Verifies the logged-in user by fingerprint: a matched print signs the user in again from the
 * device account's stored credential.
 */
@SuppressWarnings("deprecation")
public class FingerprintService {
    private final Context mContext;
    private final LoginService mLoginService;
    /**
     * Signal of the latest session; null before the first start and after a stop.
     */
    private CancellationSignal mCancellationSignal;

    public FingerprintService(final Context context, final LoginService loginService) {
        mContext = context;
        mLoginService = loginService;
    }

    /**
     * True when the device has a fingerprint sensor and a print is enrolled.
     */
    public boolean isFingerprintSupported() {
        // FingerprintManager exists from API 23 (M), so earlier devices report no support without
        // touching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        final FingerprintManager manager = getManager();
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /**
     * Listens to the sensor until a print is matched, the sensor fails or
     * {@link #stopAuthentication()} is called.
     */
    public void startAuthentication(final String userId, final FingerprintListener listener) {
        // Kept in a local as well, so the error callback checks its own session's signal even
        // after stop or a new start has replaced the field.
        final CancellationSignal signal = new CancellationSignal();
        mCancellationSignal = signal;
        // Called with no crypto object and flags 0; with a null handler, the system delivers the
        // callbacks on the main looper.
        getManager().authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(final int errorCode, final CharSequence errString) {
                // A cancel that stopAuthentication caused is reported to no one.
                if (!signal.isCanceled()) {
                    // String.valueOf turns a null error text into "null" rather than failing.
                    listener.onFingerprintAuthenticationError(
                            new FingerprintException(String.valueOf(errString)));
                }
            }

            @Override
            public void onAuthenticationHelp(final int helpCode, final CharSequence helpString) {
                // Help text is passed on as feedback, and the session keeps listening.
                listener.onFingerprintFeedback(String.valueOf(helpString));
            }

            @Override
            public void onAuthenticationFailed() {
                // A print that does not match is a soft failure: the listener gets a fixed message
                // and the sensor keeps listening.
                listener.onFingerprintFeedback(
                        mContext.getString(R.string.user__fingerprint_not_recognized));
            }

            @Override
            public void onAuthenticationSucceeded(
                    final FingerprintManager.AuthenticationResult result) {
                // The listener hears of the match before the network sign-in, which can still
                // fail.
                listener.onFingerprintRecognized();
                signIn(userId, listener);
            }
        }, null);
    }

    public void stopAuthentication() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    private void signIn(final String userId, final FingerprintListener listener) {
        // ssoLogin blocks, so it runs in doInBackground. Its exception is returned as the task
        // result, so onPostExecute can pass it on from the main thread.
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(final Void... params) {
                try {
                    mLoginService.ssoLogin(userId);
                    return null;
                } catch (Exception ex) {
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(final Exception error) {
                if (error == null) {
                    listener.onFingerprintAuthenticationComplete();
                } else {
                    listener.onFingerprintAuthenticationError(error);
                }
            }
        }.execute();
    }

    private FingerprintManager getManager() {
        // getSystemService can return null where the service is absent; isFingerprintSupported
        // checks for that.
        return (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * Receives the progress and the outcome of a fingerprint verification on the main thread.
     */
    public interface FingerprintListener {
        /**
         * Non-final messages: either the sensor's help text or the fixed not-recognized string.
         */
        void onFingerprintFeedback(String message);

        void onFingerprintRecognized();

        void onFingerprintAuthenticationComplete();

        void onFingerprintAuthenticationError(Exception error);
    }
}

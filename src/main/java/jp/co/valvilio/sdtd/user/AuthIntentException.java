/*
 * Carries an Intent along with the error, so a caller can catch it as an AuthException and still
 * start the screen that resolves it.
 */
package jp.co.valvilio.sdtd.user;

import android.content.Intent;

/**
 * An error that the user resolves in the activity that {@link #getIntent()} starts.
 */
public class AuthIntentException extends AuthException {
    /**
     * Held exactly as passed to the constructor.
     */
    private final Intent mIntent;

    public AuthIntentException(final String message, final Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}

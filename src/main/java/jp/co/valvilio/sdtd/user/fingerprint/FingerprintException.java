/*
 * Wraps the sensor's error text; FingerprintService hands it to the listener's error callback, the
 * same callback that receives sign-in errors.
 */
package jp.co.valvilio.sdtd.user.fingerprint;

import jp.co.valvilio.sdtd.user.AuthException;

/**
 * An error of the fingerprint sensor; its message is the sensor's text for the user.
 */
public class FingerprintException extends AuthException {
    public FingerprintException(final String message) {
        super(message);
    }
}

/*
 * Checked library error for account operations the device cannot perform; it can be caught as
 * AuthException.
 */
package jp.co.valvilio.sdtd.user.account;

import jp.co.valvilio.sdtd.user.AuthException;

/**
 * Thrown when the device does not support an account operation.
 */
public class AccountUnsupportedOperationException extends AuthException {
    public AccountUnsupportedOperationException(final String message) {
        super(message);
    }
}

/*
 * Raised by AccountService when AccountManager throws a SecurityException; the message is kept,
 * but the cause is not.
 */
package jp.co.valvilio.sdtd.user.account;

import jp.co.valvilio.sdtd.user.AuthException;

/**
 * Thrown when the account manager refuses this app access to the accounts.
 */
public class AccountForbiddenOperationException extends AuthException {
    public AccountForbiddenOperationException(final String message) {
        super(message);
    }
}

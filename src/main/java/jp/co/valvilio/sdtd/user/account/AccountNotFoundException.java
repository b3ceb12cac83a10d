/*
 * Thrown by AccountService.getAccount, and by getInfo through it, when no account of the library's
 * type has the user id as its name.
 */
package jp.co.valvilio.sdtd.user.account;

import jp.co.valvilio.sdtd.user.AuthException;

/**
 * Thrown when the user has no device account.
 */
public class AccountNotFoundException extends AuthException {
    public AccountNotFoundException(final String message) {
        super(message);
    }
}

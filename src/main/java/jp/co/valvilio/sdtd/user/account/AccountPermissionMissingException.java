/*
 * Raised by AccountService.getAccounts before it reads any account, when the runtime GET_ACCOUNTS
 * check fails.
 */
package jp.co.valvilio.sdtd.user.account;

import jp.co.valvilio.sdtd.user.AuthException;

/**
 * Thrown when the GET_ACCOUNTS permission is not granted.
 */
public class AccountPermissionMissingException extends AuthException {
    public AccountPermissionMissingException(final String message) {
        super(message);
    }
}

/*
 * Thrown by LoginService.authRequest when the token cache has no login row.
 */
package jp.co.valvilio.sdtd.user;

/**
 * Thrown when an operation needs a logged-in user and there is none.
 */
public class NotLoggedInException extends AuthException {
    public NotLoggedInException(final String message) {
        super(message);
    }
}

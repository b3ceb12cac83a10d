/*
 * Root of the library's own checked exceptions; catching this one type covers every error subclass
 * the library declares.
 */
package jp.co.valvilio.sdtd.user;

/**
 * Base exception of the library's own errors.
 */
public class AuthException extends Exception {
    public AuthException(final String message) {
        super(message);
    }

    public AuthException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

/*
 * Stand-in (stubs/): the sign-in service's error, written for this project because the service's
 * client can't be had here. It carries the OAuth error code of a refused request.
 */
package jp.co.valvilio.api.rae.engine;

public class EngineException extends Exception {
    private final String mErrorCode;

    public EngineException(final String errorCode, final String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}

/*
 * Value returned by LoginService.authRequest: the access token and validUntil of the cached
 * TokenData, so callers can tell when to ask again.
 */
package jp.co.valvilio.sdtd.user.auth;

/**
 * An access token for one auth type, with its expiry in epoch milliseconds.
 */
public final class AuthResponse {
    private final String mToken;
    private final long mValidUntil;

    public AuthResponse(final String token, final long validUntil) {
        mToken = token;
        mValidUntil = validUntil;
    }

    public String getToken() {
        return mToken;
    }

    public long getValidUntil() {
        return mValidUntil;
    }
}

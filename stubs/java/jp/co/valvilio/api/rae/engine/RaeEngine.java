/*
 * Stand-in (stubs/): a plain in-memory replacement for the sign-in service (RAE) and its client,
 * which can't be had here. The host app (or a test) fills its user directory with addUser; it checks
 * passwords, issues random refresh and access tokens and names a token's user. A refused request
 * throws AuthFailureError caused by an EngineException with an OAuth error code. Thread-safe.
 */
package jp.co.valvilio.api.rae.engine;

import com.android.volley.AuthFailureError;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class RaeEngine {
    /**
     * Lifetime of an access token.
     */
    public static final long ACCESS_TOKEN_LIFETIME_MS = 60 * 60 * 1000L;

    private static final RaeEngine INSTANCE = new RaeEngine();

    private final Map<String, User> mUsers = new HashMap<>();
    /** Refresh and access tokens, each mapped to its user id. */
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    private final Map<String, String> mAccessTokens = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private RaeEngine() {
    }

    public static RaeEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the user to the directory, or replaces the one with the same id.
     */
    public synchronized void addUser(final String userId, final String password,
            final String firstName, final String lastName) {
        mUsers.put(userId, new User(password, firstName, lastName));
    }

    /**
     * Password grant: a new refresh token and an access token for the user.
     */
    public synchronized Token login(final String userId, final String password)
            throws AuthFailureError {
        final User user = mUsers.get(userId);
        if (user == null || !user.mPassword.equals(password)) {
            throw refused("invalid_grant", "Wrong user id or password");
        }
        final String refreshToken = newToken();
        mRefreshTokens.put(refreshToken, userId);
        return issueAccessToken(userId, refreshToken);
    }

    /**
     * Refresh grant: a new access token for the auth type, from a refresh token.
     */
    public synchronized Token refresh(final String refreshToken, final String authType)
            throws AuthFailureError {
        final String userId = mRefreshTokens.get(refreshToken);
        if (userId == null || !mUsers.containsKey(userId)) {
            throw refused("invalid_grant", "Unknown refresh token");
        }
        return issueAccessToken(userId, refreshToken);
    }

    /**
     * The user that the access token was issued to.
     */
    public synchronized User getUser(final String accessToken) throws AuthFailureError {
        final User user = mUsers.get(mAccessTokens.get(accessToken));
        if (user == null) {
            throw refused("invalid_token", "Unknown access token");
        }
        return user;
    }

    private Token issueAccessToken(final String userId, final String refreshToken) {
        final String accessToken = newToken();
        mAccessTokens.put(accessToken, userId);
        return new Token(refreshToken, accessToken,
                System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_MS);
    }

    private String newToken() {
        final byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        final StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private static AuthFailureError refused(final String errorCode, final String message) {
        return new AuthFailureError(message, new EngineException(errorCode, message));
    }

    public static final class Token {
        private final String mRefreshToken;
        private final String mAccessToken;
        private final long mValidUntil;

        Token(final String refreshToken, final String accessToken, final long validUntil) {
            mRefreshToken = refreshToken;
            mAccessToken = accessToken;
            mValidUntil = validUntil;
        }

        public String getRefreshToken() {
            return mRefreshToken;
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        /** Expiry of the access token, in epoch milliseconds. */
        public long getValidUntil() {
            return mValidUntil;
        }
    }

    public static final class User {
        private final String mPassword;
        private final String mFirstName;
        private final String mLastName;

        User(final String password, final String firstName, final String lastName) {
            mPassword = password;
            mFirstName = firstName;
            mLastName = lastName;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }
    }
}

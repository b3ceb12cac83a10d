/*
 * Keeps this app's sign-in state in the token cache and copies credentials into a device account.
 * login and ssoLogin both end in saveLogin, which wipes the cache and writes the "login" row: the
 * refresh token is its token and the user id is its data. authRequest derives access tokens for
 * each auth type from that row and caches them as "auth:<type>" rows. logout clears every row, so
 * isLoggedIn, getUserId and authRequest all see no user afterwards.
 */
package jp.co.valvilio.sdtd.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.android.volley.VolleyError;

import jp.co.valvilio.api.rae.engine.RaeEngine;
import jp.co.valvilio.sdtd.user.account.AccountConfig;
import jp.co.valvilio.sdtd.user.account.AccountNotFoundException;
import jp.co.valvilio.sdtd.user.account.AccountService;
import jp.co.valvilio.sdtd.user.auth.AuthResponse;
import jp.co.valvilio.sdtd.user.tokencache.TokenCache;
import jp.co.valvilio.sdtd.user.tokencache.TokenCacheUtils;
import jp.co.valvilio.sdtd.user.tokencache.TokenData;

/**
 * This app's login on RAE. The login is a row in the token cache holding the refresh token and the
 * user id; the device account of the user keeps the refresh token and the name for other apps.
 * The methods block, so callers run them off the main thread.
 */
public class LoginService {
    private static final String ACTION_APP_LOGOUT = "jp.co.valvilio.sdtd.user.APP_LOGOUT";

    /**
     * Id of the single row that marks a login; when it is absent, the app counts as logged out.
     */
    private static final String LOGIN_TOKEN_ID = "login";
    /**
     * Access tokens are cached per auth type under this prefix; for example, auth type "sso" is
     * kept as "auth:sso".
     */
    private static final String AUTH_TOKEN_ID_PREFIX = "auth:";
    /**
     * Auth type of the access token that a single sign-on login asks for.
     */
    private static final String SSO_AUTH_TYPE = "sso";

    private final Context mContext;
    private final AccountService mAccountService;
    private final AccountManager mAccountManager;
    private final TokenCache mTokenCache;
    private final RaeEngine mEngine = RaeEngine.getInstance();

    LoginService(final Context context, final AccountService accountService) {
        mContext = context;
        mAccountService = accountService;
        mAccountManager = AccountManager.get(context);
        // Caches from this factory see each other's rows, as TokenCacheTest checks, so another
        // cache made the same way can read or clear this login.
        mTokenCache = TokenCacheUtils.createDefaultCache(context);
    }

    /**
     * Signs in with the password and adds or updates the user's device account.
     */
    public void login(final String userId, final String password) throws VolleyError {
        // This access token is used only to fetch the user's name and is not cached, so the first
        // authRequest refreshes a new one.
        final RaeEngine.Token token = mEngine.login(userId, password);
        final RaeEngine.User user = mEngine.getUser(token.getAccessToken());

        final Account account = new Account(userId, AccountConfig.ACCOUNT_TYPE);
        // addAccountExplicitly returns false when the account already exists; a repeat login then
        // overwrites the stored refresh token instead.
        if (!mAccountManager.addAccountExplicitly(account, token.getRefreshToken(), null)) {
            mAccountManager.setPassword(account, token.getRefreshToken());
        }
        // The name is stored as account user data, so AccountService readers can get it with
        // getValue(FIELD_FIRSTNAME, ...) and getValue(FIELD_LASTNAME, ...).
        mAccountManager.setUserData(account, AccountConfig.FIELD_FIRSTNAME, user.getFirstName());
        mAccountManager.setUserData(account, AccountConfig.FIELD_LASTNAME, user.getLastName());

        // Done last, so a request that throws above leaves the previous login row in place.
        saveLogin(userId, token.getRefreshToken());
    }

    /**
     * Signs in with the refresh token kept in the user's device account.
     */
    public void ssoLogin(final String userId) throws VolleyError, AuthException {
        // Throws AccountNotFoundException before any network call when the user has no device
        // account.
        final Account account = mAccountService.getAccount(userId);
        final String refreshToken = mAccountManager.getPassword(account);
        // The refresh checks the stored token with the server: a rejected token throws here and no
        // login is saved. The access token it returns is not kept.
        mEngine.refresh(refreshToken, SSO_AUTH_TYPE);

        saveLogin(userId, refreshToken);
    }

    /**
     * Clears this app's tokens and broadcasts APP_LOGOUT.
     */
    public void logout() {
        // Clears every row, not only the login row, so cached access tokens of all auth types are
        // dropped too.
        mTokenCache.clearCache();
        mContext.sendBroadcast(new Intent(ACTION_APP_LOGOUT,
                Uri.parse("package://" + mContext.getPackageName())));
    }

    /**
     * Logs out, and with removeAccount also removes the user's device account.
     */
    public void logout(final boolean removeAccount) throws AuthException {
        // Read before logout(), because logout deletes the row that holds the user id.
        final String userId = getUserId();
        if (removeAccount && userId != null) {
            try {
                // A missing account already matches the wanted result, so AccountNotFoundException
                // is ignored. Other AuthExceptions, such as a forbidden account read, propagate,
                // and then logout() does not run.
                removeAccount(mAccountService.getAccount(userId));
            } catch (AccountNotFoundException e) {
                // already gone
            }
        }
        logout();
    }

    public boolean isLoggedIn() {
        return mTokenCache.getToken(LOGIN_TOKEN_ID) != null;
    }

    public String getUserId() {
        final TokenData login = mTokenCache.getToken(LOGIN_TOKEN_ID);
        // The user id is the login row's data field; the refresh token is its token field.
        return login == null ? null : login.getTokenData();
    }

    /**
     * Returns the cached, unexpired access token for the auth type, or a new one that is cached.
     */
    public AuthResponse authRequest(final String authType) throws VolleyError, AuthException {
        final TokenData login = mTokenCache.getToken(LOGIN_TOKEN_ID);
        if (login == null) {
            throw new NotLoggedInException("No user is logged in");
        }

        // The key includes the auth type, so two auth types never share an access token.
        final String tokenId = AUTH_TOKEN_ID_PREFIX + authType;
        TokenData token = mTokenCache.getToken(tokenId);
        // A missing or expired token is refreshed with the login's refresh token. isExpired counts
        // a token as expired from its validUntil moment on, as TokenCacheTest checks.
        if (token == null || token.isExpired()) {
            final RaeEngine.Token issued = mEngine.refresh(login.getToken(), authType);
            // The auth type goes in the data field; validUntil comes from the issued token.
            token = new TokenData(tokenId, issued.getAccessToken(), authType,
                    issued.getValidUntil());
            mTokenCache.setToken(token);
        }
        return new AuthResponse(token.getToken(), token.getValidUntil());
    }

    /**
     * Replaces every cached token of an earlier login with the new login row.
     */
    private void saveLogin(final String userId, final String refreshToken) {
        // Clearing first drops access tokens cached for a previous user, so authRequest cannot
        // hand them out for the new login.
        mTokenCache.clearCache();
        // Long.MAX_VALUE means the login row never expires; it ends only through logout or the
        // next saveLogin.
        mTokenCache.setToken(new TokenData(LOGIN_TOKEN_ID, refreshToken, userId, Long.MAX_VALUE));
    }

    @SuppressWarnings("deprecation")
    private void removeAccount(final Account account) {
        // removeAccountExplicitly exists from API 22. Older devices use the deprecated call, which
        // runs asynchronously and is given no callback here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mAccountManager.removeAccountExplicitly(account);
        } else {
            mAccountManager.removeAccount(account, null, null);
        }
    }
}

package jp.co.valvilio.sdtd.user.tokencache;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * Persistence storage for cached tokens.
 */
public interface TokenCache {
    /**
     * Returns the cached authentication token for the given ID.
     * 
     * @param tokenId id for which to get the cached token
     * @return the requested token, null if not found
     */
    @Nullable
    TokenData getToken(final String tokenId);

    /**
     * Caches the given token, overwriting previously saved token with the same ID, if any.
     * 
     * @param token the token to save
     */
    void setToken(final TokenData token);

    /**
     * Gets all the tokens in the cache.
     * 
     * @return all the tokens in the cache
     */
    List<TokenData> getAllTokens();

    /**
     * Removes a token from the cache.
     * 
     * @param tokenId id for which to remove the token
     */
    void removeToken(final String tokenId);

    /**
     * Removes all tokens from the cache.
     */
    void clearCache();
}

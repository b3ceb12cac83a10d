/*
 * Implements TokenCache as a cache that keeps nothing: writes and removals are ignored, getToken
 * returns null and getAllTokens an empty immutable list, so every lookup misses.
 */
package jp.co.valvilio.sdtd.user.tokencache;

import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public class TokenCacheNull implements TokenCache {
    @Nullable
    @Override
    public TokenData getToken(final String tokenId) {
        return null;
    }

    @Override
    public void setToken(final TokenData token) {

    }

    @Override
    public List<TokenData> getAllTokens() {
        return Collections.emptyList();
    }

    @Override
    public void removeToken(final String tokenId) {

    }

    @Override
    public void clearCache() {

    }
}

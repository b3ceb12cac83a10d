package jp.co.valvilio.sdtd.user.tokencache;

import android.content.Context;

/**
 * Utility class {@link TokenCache}.
 */
public class TokenCacheUtils {
    private TokenCacheUtils() {
    }

    /**
     * Creates the default implementation of {@link TokenCache}.
     * 
     * @param context context to use to create the token cache
     * @return token cache instance
     */
    public static TokenCache createDefaultCache(Context context) {
        // Each call builds a new wrapper, but all wrappers share one database helper.
        return new TokenCacheDb(context);
    }
}

package jp.co.valvilio.sdtd.user.tokencache;

import android.content.Context;

/**
 * Utility class {@link TokenCache}.
 */
public class TokenCacheUtils {
    private TokenCacheUtils() {
    }

    private static TokenCache sDefaultCache;

    /**
     * Returns the default implementation of {@link TokenCache}, created by the first call.
     * 
     * @param context context to use to create the token cache
     * @return token cache instance
     */
    public static synchronized TokenCache createDefaultCache(Context context) {
        // One wrapper per process, like its database helper: its synchronized methods then keep
        // one call from closing the shared database under another.
        if (sDefaultCache == null) {
            sDefaultCache = new TokenCacheDb(context);
        }
        return sDefaultCache;
    }
}

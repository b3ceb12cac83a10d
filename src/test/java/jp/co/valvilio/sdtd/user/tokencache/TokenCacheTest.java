/*
 * Checks TokenCache through instances from TokenCacheUtils: overwriting by id, lookups, removal
 * and clearing. It also checks storage shared by two factory instances written from two threads,
 * the expiry edge of TokenData, and that TokenCacheNull stores nothing.
 */
package jp.co.valvilio.sdtd.user.tokencache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TokenCacheTest {
    private TokenCache mCache;

    @Before
    public void setUp() {
        mCache = TokenCacheUtils.createDefaultCache(RuntimeEnvironment.getApplication());
        // The factory cache outlives a test, so each test starts from an empty cache.
        mCache.clearCache();
    }

    @Test
    public void savesOverwritesListsAndRemovesTokens() {
        mCache.setToken(new TokenData("a", "token-1", "data-1", 1000L));
        mCache.setToken(new TokenData("b", "token-b", "data-b", 2000L));
        // The same id "a" replaces the first row, so the cache ends with two rows, not three, and
        // "a" carries this call's values.
        mCache.setToken(new TokenData("a", "token-2", "data-2", 3000L));

        TokenData a = mCache.getToken("a");
        assertEquals("token-2", a.getToken());
        assertEquals("data-2", a.getTokenData());
        assertEquals(3000L, a.getValidUntil());
        assertNull(mCache.getToken("missing"));
        assertEquals(2, mCache.getAllTokens().size());

        mCache.removeToken("a");
        assertNull(mCache.getToken("a"));
        assertEquals("token-b", mCache.getToken("b").getToken());

        mCache.clearCache();
        assertTrue(mCache.getAllTokens().isEmpty());
    }

    @Test
    public void cachesFromTheFactoryOnTwoThreadsLoseNoToken() throws Exception {
        // A second instance writes from another thread. With 200 distinct ids per loop, all 400
        // rows must be visible through mCache.
        final TokenCache other = TokenCacheUtils.createDefaultCache(RuntimeEnvironment.getApplication());
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                other.setToken(new TokenData("other-" + i, "t", "d", 0L));
            }
        });
        writer.start();
        for (int i = 0; i < 200; i++) {
            mCache.setToken(new TokenData("mine-" + i, "t", "d", 0L));
        }
        // join ensures every row from the writer thread is stored before the count is taken.
        writer.join();

        assertEquals(400, mCache.getAllTokens().size());
    }

    @Test
    public void tokenIsExpiredFromItsValidUntilOn() {
        // A validUntil equal to the current time is already expired when isExpired runs; one
        // minute ahead is not.
        assertTrue(new TokenData("a", "t", "d", System.currentTimeMillis()).isExpired());
        assertFalse(new TokenData("a", "t", "d", System.currentTimeMillis() + 60_000L).isExpired());
    }

    @Test
    public void nullCacheKeepsNothing() {
        TokenCache cache = new TokenCacheNull();
        cache.setToken(new TokenData("a", "t", "d", 0L));

        assertNull(cache.getToken("a"));
        // Writes are dropped, so lookups return null and the list is empty.
        assertTrue(cache.getAllTokens().isEmpty());
    }
}

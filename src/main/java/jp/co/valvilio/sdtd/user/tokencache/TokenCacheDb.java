/*
 * Stores authentication tokens in an SQLite table with one row per token ID, behind the TokenCache
 * interface. Each public method is synchronized, opens the database through a process-wide helper,
 * works inside a transaction, then ends it and closes the helper. A TokenData becomes a row
 * through createContentValuesFromToken and comes back through createTokenDataFromRow. Exceptions
 * are logged and swallowed: reads then return null or the tokens gathered so far, and a write that
 * throws rolls back because its transaction was never marked successful.
 */
package jp.co.valvilio.sdtd.user.tokencache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.sdtd.user.UserLog;

class TokenCacheDb implements TokenCache {
    private final static String LOG_TAG = "TokenCacheDb";

    /**
     * Also the database file name, passed to the helper's constructor.
     */
    private final static String TOKENCACHE_TABLE = "user__tokencache";
    private final static int TOKENCACHE_DB_VERSION = 1;

    private final static String COLUMN_ID = "_id";
    private final static String COLUMN_TOKENID = "tokenId";
    private final static String COLUMN_TOKEN = "token";
    private final static String COLUMN_TOKENDATA = "tokenData";
    /**
     * Milliseconds since the epoch, the scale that TokenData.isExpired compares against.
     */
    private final static String COLUMN_VALIDUNTIL = "validUntil";

    public TokenCacheDb(Context context) {
        mDbHelper = TokenCacheSQLiteOpenHelper.getInstance(context);
    }

    /**
     * getInstance returns one helper per process, so every TokenCacheDb shares it; each method
     * closes it when done and the next call reopens the database.
     */
    final SQLiteOpenHelper mDbHelper;

    @Override
    public synchronized TokenData getToken(final String tokenId) {
        Cursor c = null;
        SQLiteDatabase db = null;
        TokenData tokenData = null;
        try {
            db = mDbHelper.getReadableDatabase();
            // Never marked successful here; ending it rolls back, which changes nothing after a
            // query.
            db.beginTransaction();

            final String selection = COLUMN_TOKENID + " = ?";
            final String[] selectionArgs = { tokenId };

            // tokenId is UNIQUE in the schema, so the limit of one only restates that at most one
            // row can match.
            c = db.query(TOKENCACHE_TABLE, new String[] { COLUMN_TOKENID, COLUMN_TOKEN,
                    COLUMN_TOKENDATA, COLUMN_VALIDUNTIL }, selection, selectionArgs, null, null,
                    null, "1");

            if (c.moveToFirst()) {
                tokenData = createTokenDataFromRow(c);
            }
        } catch (Exception e) {
            // A conversion failure lands here too, so a stored row with a NULL text column reads
            // as not found.
            UserLog.e(LOG_TAG, "Failed to read cached token: " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }

            if (db != null) {
                db.endTransaction();
                mDbHelper.close();
            }
        }

        return tokenData;
    }

    @Override
    public synchronized void setToken(final TokenData token) {
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues cv = createContentValuesFromToken(token);
            // Overwriting comes from the schema: tokenId is UNIQUE ON CONFLICT REPLACE, so
            // inserting an existing ID deletes the old row and adds the new one under a fresh _id.
            db.insert(TOKENCACHE_TABLE, null, cv);
            // Without this mark, endTransaction in the finally block rolls the insert back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            UserLog.e(LOG_TAG, "Failed to save cache token: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.endTransaction();
                mDbHelper.close();
            }
        }
    }

    @Override
    public synchronized List<TokenData> getAllTokens() {
        Cursor c = null;
        SQLiteDatabase db = null;
        List<TokenData> tokens = new ArrayList<>();
        try {
            db = mDbHelper.getReadableDatabase();
            db.beginTransaction();

            c = db.query(TOKENCACHE_TABLE, new String[] { COLUMN_TOKENID, COLUMN_TOKEN,
                    COLUMN_TOKENDATA, COLUMN_VALIDUNTIL }, null, new String[0], null, null, null,
                    null);

            // A row that fails conversion ends the loop through the catch, so the list keeps only
            // the rows read before it, e.g. two of five if the third is bad.
            while (c.moveToNext()) {
                tokens.add(createTokenDataFromRow(c));
            }
        } catch (Exception e) {
            UserLog.e(LOG_TAG, "Failed to read all cached tokens: " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }

            if (db != null) {
                db.endTransaction();
                mDbHelper.close();
            }
        }

        return tokens;
    }

    @Override
    public synchronized void removeToken(final String tokenId) {
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            db.beginTransaction();

            final String selection = COLUMN_TOKENID + " = ?";
            final String[] selectionArgs = { tokenId };

            db.delete(TOKENCACHE_TABLE, selection, selectionArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            UserLog.e(LOG_TAG, "Failed to delete cached token: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.endTransaction();
                mDbHelper.close();
            }
        }
    }

    @Override
    public synchronized void clearCache() {
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            db.beginTransaction();

            db.delete(TOKENCACHE_TABLE, null, new String[0]);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            UserLog.e(LOG_TAG, "Failed to delete all cached token: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.endTransaction();
                mDbHelper.close();
            }
        }
    }

    /**
     * Columns are found by name, so projection order does not matter; a missing column throws
     * IllegalArgumentException, and a NULL tokenId, token or tokenData makes the TokenData
     * constructor throw NullPointerException.
     */
    private TokenData createTokenDataFromRow(Cursor cursor) throws IllegalArgumentException {
        final int columnTokenId = cursor.getColumnIndexOrThrow(COLUMN_TOKENID);
        final int columnToken = cursor.getColumnIndexOrThrow(COLUMN_TOKEN);
        final int columnTokenData = cursor.getColumnIndexOrThrow(COLUMN_TOKENDATA);
        final int columnValidUntil = cursor.getColumnIndexOrThrow(COLUMN_VALIDUNTIL);

        return new TokenData(cursor.getString(columnTokenId), cursor.getString(columnToken),
                cursor.getString(columnTokenData), cursor.getLong(columnValidUntil));
    }

    private ContentValues createContentValuesFromToken(final TokenData from) {
        final ContentValues cv = new ContentValues();

        cv.put(COLUMN_TOKENID, from.getTokenId());
        cv.put(COLUMN_TOKEN, from.getToken());
        cv.put(COLUMN_TOKENDATA, from.getTokenData());
        cv.put(COLUMN_VALIDUNTIL, from.getValidUntil());

        return cv;
    }

    static final class TokenCacheSQLiteOpenHelper extends SQLiteOpenHelper {
        /**
         * Made by the first getInstance call and kept for the process; the context passed by later
         * calls is ignored.
         */
        static TokenCacheSQLiteOpenHelper sInstance;

        public static synchronized TokenCacheSQLiteOpenHelper getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new TokenCacheSQLiteOpenHelper(context);
            }

            return sInstance;
        }

        private TokenCacheSQLiteOpenHelper(Context context) {
            super(context, TOKENCACHE_TABLE, null, TOKENCACHE_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                // _id is a row key that no method reads; lookups and deletes go through tokenId.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TOKENCACHE_TABLE + " (" + COLUMN_ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_TOKENID
                        + " TEXT UNIQUE ON CONFLICT REPLACE, " + COLUMN_TOKEN + " TEXT, "
                        + COLUMN_TOKENDATA + " TEXT, " + COLUMN_VALIDUNTIL + " BIGINT);");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Raising TOKENCACHE_DB_VERSION makes SQLiteOpenHelper call this with the old and new
         * numbers; as written it leaves existing tables as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // no upgrades yet
        }
    }
}

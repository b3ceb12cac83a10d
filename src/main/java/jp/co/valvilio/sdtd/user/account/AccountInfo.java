/*
 * Snapshot of one device account built by AccountService: the account name as the user id, plus a
 * map from each requested field to its value, which may be null. The map is stored as passed.
 */
package jp.co.valvilio.sdtd.user.account;

import java.util.Map;

/**
 * A device account's user id with the fields that were asked for.
 */
public final class AccountInfo {
    private final String mUserId;
    private final Map<String, String> mValues;

    AccountInfo(final String userId, final Map<String, String> values) {
        mUserId = userId;
        mValues = values;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Returns defaultValue when the account has no such field or it was not asked for.
     */
    public String getValue(final String field, final String defaultValue) {
        // A requested field the account lacks maps to null, so it falls through to defaultValue
        // just like a field that was not requested.
        final String value = mValues.get(field);
        return value == null ? defaultValue : value;
    }
}

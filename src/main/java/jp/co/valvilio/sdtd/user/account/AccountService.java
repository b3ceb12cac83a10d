/*
 * Looks up device accounts of the library's type and turns them into AccountInfo values. Every
 * lookup goes through getDeviceAccounts, which maps a SecurityException to
 * AccountForbiddenOperationException. getAccount scans that array for an exact name match. getInfo
 * and getAccounts copy the requested user-data fields out of each account. Only getAccounts checks
 * the GET_ACCOUNTS permission first.
 */
package jp.co.valvilio.sdtd.user.account;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.valvilio.sdtd.user.AuthException;

/**
 * Reads the library's device accounts (type {@link AccountConfig#ACCOUNT_TYPE}); the account name
 * is the user id and the fields are the account's user data.
 */
public class AccountService {
    private final Context mContext;
    private final AccountManager mAccountManager;

    public AccountService(final Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(context);
    }

    /**
     * Lists every device account with the given fields. Needs GET_ACCOUNTS.
     */
    public List<AccountInfo> getAccounts(final Set<String> fields) throws AuthException {
        // Checked up front, so a missing grant surfaces as AccountPermissionMissingException
        // before any account is read.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            throw new AccountPermissionMissingException("GET_ACCOUNTS is not granted");
        }

        final List<AccountInfo> accounts = new ArrayList<>();
        // One AccountInfo per account, in the order AccountManager returns them; with no accounts,
        // the result is an empty list.
        for (Account account : getDeviceAccounts()) {
            accounts.add(toAccountInfo(account, fields));
        }
        return accounts;
    }

    /**
     * Throws AccountNotFoundException when the account is missing. With an empty field set this is
     * purely an existence check, which is how CheckLoginStateIntentService uses it.
     */
    public AccountInfo getInfo(final String userId, final Set<String> fields) throws AuthException {
        return toAccountInfo(getAccount(userId), fields);
    }

    /**
     * Returns the device account of the user.
     *
     * @throws AccountNotFoundException when the user has none
     */
    public Account getAccount(final String userId) throws AuthException {
        for (Account account : getDeviceAccounts()) {
            // Exact, case-sensitive match on the account name. A null userId matches nothing and
            // ends in AccountNotFoundException with the message "No device account for null".
            if (account.name.equals(userId)) {
                return account;
            }
        }
        throw new AccountNotFoundException("No device account for " + userId);
    }

    /**
     * Returns an intent for the system's account settings screen, showing the library's accounts.
     */
    public Intent getAccountManagementIntent(final String userId) {
        // Opens the sync settings screen filtered to the library's account type; userId does not
        // change the intent.
        return new Intent(Settings.ACTION_SYNC_SETTINGS)
                .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { AccountConfig.ACCOUNT_TYPE });
    }

    private Account[] getDeviceAccounts() throws AuthException {
        try {
            return mAccountManager.getAccountsByType(AccountConfig.ACCOUNT_TYPE);
        } catch (SecurityException e) {
            // Turns the runtime SecurityException into a checked library exception that callers
            // must handle.
            throw new AccountForbiddenOperationException(e.getMessage());
        }
    }

    private AccountInfo toAccountInfo(final Account account, final Set<String> fields) {
        // Every requested field gets an entry, holding null when the account has no value;
        // AccountInfo.getValue then returns the default.
        final Map<String, String> values = new HashMap<>();
        for (String field : fields) {
            values.put(field, mAccountManager.getUserData(account, field));
        }
        return new AccountInfo(account.name, values);
    }
}

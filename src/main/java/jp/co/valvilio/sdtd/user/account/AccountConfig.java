/*
 * Constants shared by the code that writes device accounts (LoginService) and the code that reads
 * them (AccountService). Accounts or fields stored under an old value are not found once a value
 * changes.
 */
package jp.co.valvilio.sdtd.user.account;

/**
 * Device account type of the library and the names of the fields kept with each account.
 */
public final class AccountConfig {
    /**
     * Type of the device accounts that the library writes and reads.
     */
    public static final String ACCOUNT_TYPE = "jp.co.valvilio.sdtd.user";

    /**
     * User-data keys under which LoginService stores the user's first and last name.
     */
    public static final String FIELD_FIRSTNAME = "firstName";
    public static final String FIELD_LASTNAME = "lastName";

    private AccountConfig() {
        // no instance
    }
}

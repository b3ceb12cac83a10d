/*
 * Holds the process-wide services as fields of an enum singleton. initialize builds them in
 * dependency order, and every getter returns null until initialize has run. A later initialize
 * replaces all three with new instances.
 */
package jp.co.valvilio.sdtd.user;

import android.content.Context;

import jp.co.valvilio.sdtd.user.account.AccountService;
import jp.co.valvilio.sdtd.user.fingerprint.FingerprintService;

/**
 * Entry point of the library. The host app calls {@link #initialize(Context)} once at start; the
 * screens and helpers then reach the services through {@link #INSTANCE}.
 */
public enum LoginManager {
    INSTANCE;

    private LoginService mLoginService;
    private AccountService mAccountService;
    private FingerprintService mFingerprintService;

    /**
     * Creates the services on the application context.
     */
    public synchronized void initialize(final Context context) {
        // The services keep only the application context, so none of them holds on to the activity
        // or service that called initialize.
        final Context appContext = context.getApplicationContext();
        mAccountService = new AccountService(appContext);
        // Order matters: LoginService takes the account service, and FingerprintService takes the
        // login service.
        mLoginService = new LoginService(appContext, mAccountService);
        mFingerprintService = new FingerprintService(appContext, mLoginService);
    }

    public LoginService getLoginService() {
        return mLoginService;
    }

    public AccountService getAccountService() {
        return mAccountService;
    }

    public FingerprintService getFingerprintService() {
        return mFingerprintService;
    }
}

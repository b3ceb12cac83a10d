package jp.co.valvilio.sdtd.user.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.valvilio.api.rae.engine.EngineException;
import jp.co.valvilio.sdtd.user.AuthException;
import jp.co.valvilio.sdtd.user.AuthIntentException;
import jp.co.valvilio.sdtd.user.LoginManager;
import jp.co.valvilio.sdtd.user.LoginService;
import jp.co.valvilio.sdtd.user.NotLoggedInException;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.account.AccountConfig;
import jp.co.valvilio.sdtd.user.account.AccountForbiddenOperationException;
import jp.co.valvilio.sdtd.user.account.AccountInfo;
import jp.co.valvilio.sdtd.user.account.AccountNotFoundException;
import jp.co.valvilio.sdtd.user.account.AccountService;
import jp.co.valvilio.sdtd.user.account.AccountUnsupportedOperationException;
import jp.co.valvilio.sdtd.user.auth.AuthResponse;
import jp.co.valvilio.sdtd.user.fingerprint.FingerprintException;
import jp.co.valvilio.sdtd.user.ui.MessageDialog;

/**
 * Some utility methods in login related tasks.
 *
 */
public final class LoginHelper {
    /**
     * Static utility class; the private constructor blocks instantiation.
     */
    private LoginHelper() {
        // no instance
    }

    /**
     * Performs an auth request asynchronously.
     *
     * @param authType the auth type
     * @param callback the callback
     *
     * @return the task instance
     */
    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    public static AsyncTask<Void, Void, AuthResponse> authRequest(final String authType,
            final AuthCallback<AuthResponse> callback) {
        // Arguments are checked on the calling thread, so a null fails at once instead of inside
        // the background task.
        if (authType == null || callback == null) {
            throw new NullPointerException();
        }

        final LoginService loginService = LoginManager.INSTANCE.getLoginService();

        // The task is returned already started. If the caller cancels it, onPostExecute does not
        // run and neither callback fires.
        return new AsyncTask<Void, Void, AuthResponse>() {
            // Written in doInBackground and read in onPostExecute. Success is decided by this
            // field alone, so a null result still counts as success.
            Exception mException;

            @Override
            protected AuthResponse doInBackground(Void... objs) {
                try {
                    return loginService.authRequest(authType);
                } catch (Exception ex) {
                    mException = ex;
                }

                // Placeholder result on failure; onPostExecute looks at mException, not at this
                // value.
                return null;
            }

            @Override
            protected void onPostExecute(AuthResponse result) {
                if (mException == null) {
                    callback.onAuthSuccess(result);
                } else {
                    callback.onAuthError(mException);
                }
            }
        }.execute();
    }

    /**
     * Performs the login on RAE.
     *
     * <p>
     * If password is {@code null}, a single sign-on login is performed for
     * the given user id.
     * </p>
     *
     * @param activity   the activity
     * @param userId     the username
     * @param password   the password
     * @param callback   the callback
     *
     * @return the task instance
     */
    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    public static AsyncTask<Void, Void, Void> login(final Activity activity,
            final String userId,
            @Nullable final String password,
            final AuthCallback<Void> callback) {
        if (activity == null || userId == null || callback == null) {
            throw new NullPointerException();
        }

        final LoginService loginService = LoginManager.INSTANCE.getLoginService();

        return new AsyncTask<Void, Void, Void>() {
            Exception mException;

            @Override
            protected Void doInBackground(Void... objs) {
                try {
                    if (password == null) {
                        // No password: single sign-on login
                        loginService.ssoLogin(userId);
                    } else {
                        loginService.login(userId, password);
                    }
                } catch (Exception ex) {
                    mException = ex;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mException == null) {
                    callback.onAuthSuccess(null);
                } else {
                    callback.onAuthError(mException);
                }
            }
        }.execute();
    }

    /**
     * Performs the logout on RAE.
     *
     * @param activity     the activity
     * @param callback     the callback
     *
     * @return the task instance
     */
    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    public static AsyncTask<Void, Void, Void> logout(final Activity activity,
            final AuthCallback<Void> callback) {
        if (activity == null || callback == null) {
            throw new NullPointerException();
        }

        final LoginService loginService = LoginManager.INSTANCE.getLoginService();

        return new AsyncTask<Void, Void, Void>() {
            Exception mException;

            @Override
            protected Void doInBackground(Void... objs) {
                try {
                    loginService.logout();
                } catch (Exception ex) {
                    mException = ex;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mException == null) {
                    callback.onAuthSuccess(null);
                } else {
                    callback.onAuthError(mException);
                }
            }
        }.execute();
    }

    /**
     * Performs async-logout.
     *
     * @param activity      the activity context
     * @param removeAccount whether the account is removed as well
     * @param callback      the callback
     *
     * @return the task instance
     */
    @Deprecated
    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    public static AsyncTask<Void, Void, Void> logout(
            final Activity activity, final boolean removeAccount,
            final AuthCallback<Void> callback) {
        if (activity == null || callback == null) {
            throw new NullPointerException();
        }

        final LoginService loginService = LoginManager.INSTANCE.getLoginService();

        return new AsyncTask<Void, Void, Void>() {
            Exception mException;

            @Override
            protected Void doInBackground(Void... objs) {
                try {
                    // This deprecated overload differs only in passing removeAccount to the
                    // service.
                    loginService.logout(removeAccount);
                } catch (Exception ex) {
                    mException = ex;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mException == null) {
                    callback.onAuthSuccess(null);
                } else {
                    callback.onAuthError(mException);
                }
            }
        }.execute();
    }

    /**
     * Gets the list of available accounts with their first and last names.
     *
     * @param activity the activity
     * @param callback the callback
     *
     * @return the task instance
     *
     * @see AccountService#getAccounts(java.util.Set)
     */
    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    public static AsyncTask<Void, Void, List<AccountInfo>> getAvailableAccounts(
            final Activity activity, final AuthCallback<List<AccountInfo>> callback) {
        if (activity == null || callback == null) {
            throw new NullPointerException();
        }

        final AccountService accountService = LoginManager.INSTANCE.getAccountService();

        return new AsyncTask<Void, Void, List<AccountInfo>>() {
            Exception mException;

            @Override
            protected List<AccountInfo> doInBackground(Void... objs) {
                try {
                    Set<String> fields = new HashSet<>(Arrays.asList(
                            AccountConfig.FIELD_FIRSTNAME,
                            AccountConfig.FIELD_LASTNAME
                    ));

                    // Only first and last name are requested for each account.
                    return accountService.getAccounts(fields);
                } catch (Exception ex) {
                    mException = ex;
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<AccountInfo> result) {
                if (mException == null) {
                    callback.onAuthSuccess(result);
                } else {
                    callback.onAuthError(mException);
                }
            }
        }.execute();
    }

    /**
     * Attempts to resolve the error. Currently resolves {@link AuthIntentException},
     * {@link VolleyError} and our library's {@link AuthException}.
     *
     * @param activity the activity
     * @param error    the error
     *
     * @return true if the error has been fully handled; false otherwise
     */
    public static boolean resolveError(Activity activity, Exception error) {
        // An AuthIntentException is resolved by starting its intent, and no dialog is shown.
        if (error instanceof AuthIntentException) {
            Intent intent = ((AuthIntentException) error).getIntent();
            activity.startActivity(intent);
            return true;
        }

        // VolleyError and AuthException get a dialog with the localized message. Any other type
        // returns false and is left to the caller.
        if ((error instanceof VolleyError)
                || (error instanceof AuthException)) {
            final String title = activity.getString(R.string.user__error_title);
            final String message = toLocalizedMessage(activity, error);

            // AppCompat activities get a MessageDialog through the support fragment manager under
            // tag "login.error". Other activities get an AlertDialog with a single OK button.
            if (activity instanceof AppCompatActivity) {
                MessageDialog dlg = MessageDialog.newInstance(title, message);
                dlg.show(((AppCompatActivity) activity).getSupportFragmentManager(),
                        "login.error");
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            }
            return true;
        }

        return false;
    }

    /**
     * Converts the error into localized message field. Pulls the string
     * resource from our library.
     *
     * @param context the context used for accessing the resource
     * @param error   the error to be converted
     *
     * @return the converted error
     */
    public static String toLocalizedMessage(Context context, Exception error) {
        // General
        if (error instanceof NotLoggedInException) {
            return context.getString(R.string.user__error_not_logged_in);
        }

        // AccountService
        if (error instanceof AccountNotFoundException) {
            return context.getString(R.string.user__error_account_not_found);
        }

        if (error instanceof AccountUnsupportedOperationException) {
            return context.getString(R.string.user__error_unsupported_operation);
        }

        if (error instanceof AccountForbiddenOperationException) {
            return context.getString(R.string.user__error_forbidden);
        }

        // Authentication issue
        if ((error instanceof AuthFailureError)
                && (error.getCause() instanceof EngineException)) {
            EngineException cause = (EngineException) error.getCause();
            // Only the invalid_client code gets its own message. Other engine codes fall through
            // to invalid credentials.
            if (cause.getErrorCode().equals("invalid_client")) {
                return context.getString(R.string.user__error_invalid_client);
            }
        }

        // This generic case must stay below the invalid_client check. If it moved above, every
        // AuthFailureError would read as invalid credentials. The checks run top-down and the
        // first match wins.
        if (error instanceof AuthFailureError) {
            return context.getString(R.string.user__error_invalid_credentials);
        }

        // Network issue
        if (error instanceof NoConnectionError) {
            return context.getString(R.string.user__error_no_connection);
        }

        if (error instanceof TimeoutError) {
            return context.getString(R.string.user__error_timeout);
        }

        if (error instanceof ServerError) {
            return context.getString(R.string.user__error_server_error);
        }

        // Fingerprint errors keep their own message text instead of a string resource.
        if (error instanceof FingerprintException) {
            return error.getMessage();
        }

        // Fallback
        return context.getString(R.string.user__error_other);
    }

    /**
     * Callback for login callbacks.
     *
     * @param <T> the type of the result
     *
     */
    public interface AuthCallback<T> {
        /**
         * Invoked when the task has succeeded.
         *
         * @param response the response
         */
        void onAuthSuccess(T response);

        /**
         * Invoked when error occurs during the task.
         *
         * @param error the error
         */
        void onAuthError(Exception error);
    }
}

/*
 * Thin wrapper over android.util.Log. Its group markers are tracked per thread, so one thread's
 * finish never closes another thread's group.
 */
package jp.co.valvilio.sdtd.user;

import android.util.Log;

/**
 * Logging front over {@link Log} for the library. {@link #start()} and {@link #finish()} bracket a
 * group of lines with a begin and an end line; a finish() without a start() does nothing.
 */
public final class UserLog {
    private static final String LOG_TAG = "UserLog";

    /**
     * Per-thread flag, set by start and cleared by finish. Two starts on one thread log two begin
     * lines but only one end line.
     */
    private static final ThreadLocal<Boolean> sGroupStarted = new ThreadLocal<>();

    private UserLog() {
        // no instance
    }

    public static void start() {
        sGroupStarted.set(Boolean.TRUE);
        Log.d(LOG_TAG, "--- begin ---");
    }

    public static void finish() {
        if (sGroupStarted.get() != null) {
            sGroupStarted.remove();
            Log.d(LOG_TAG, "--- end ---");
        }
    }

    public static void e(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}

/*
 * Lazily builds one shared Volley RequestQueue. It has a disk cache in a "volley" folder under the
 * app's cache directory and an HttpURLConnection-based network stack. Both static fields are
 * guarded by the synchronized getter.
 */
package jp.co.valvilio.sdtd.user.authenticator;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the one Volley request queue of the process.
 */
public final class AuthenticatorUtils {
    private static RequestQueue sQueue;
    private static boolean sStarted;

    private AuthenticatorUtils() {
        // no instance
    }

    /**
     * Returns the queue, made on the application context at the first call.
     *
     * @param start whether to start the queue, if it is not running yet
     */
    public static synchronized RequestQueue getDefaultQueue(final Context context,
            final boolean start) {
        // Only the first call's context is used; later calls get the same queue whatever context
        // they pass.
        if (sQueue == null) {
            final File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
            sQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        }
        // sStarted keeps start from running twice. A call with start false returns the queue as it
        // is, started or not, and never stops it.
        if (start && !sStarted) {
            sQueue.start();
            sStarted = true;
        }
        return sQueue;
    }
}

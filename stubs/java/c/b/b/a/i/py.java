// Stand-in for the ads SDK's internal logger.
package c.b.b.a.i;

import android.util.Log;

public final class py {

    public static void d(String message, Throwable error) {
        Log.w("Ads", message, error);
    }
}

/*
 * Stand-in for the update-check client that Entry calls on each resume of the game activity. No
 * update server exists here, so it only logs that under the tag "AV-RE4" and returns.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("AV-RE4", "No update server here; update check skipped for "
                + activity.getClass().getName());
    }
}

/*
 * An Application subclass that watches activity lifecycles. On each resume of the game activity it
 * calls s.g, logging any RuntimeException, and schedules a one-time toast for when that activity
 * has window focus. current weakly tracks the resumed game activity, and pause, stop or destroy
 * clear it, which abandons pending toast attempts.
 */
package org.lorvolin.re4flat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evrivel.ue4.GameApplication;

import io.avm.r7.s;

import java.lang.ref.WeakReference;

public final class Entry extends GameApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Stops the callbacks from being added twice if install is called again after onCreate.
     */
    private static boolean registered;
    /**
     * Static, so the toast appears at most once per process, even across activity recreation.
     */
    private static boolean shown;
    private static WeakReference<Activity> current = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        install(this);
    }

    public static void install(Application application) {
        if (registered) return;
        application.registerActivityLifecycleCallbacks(new Entry());
        registered = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!activity.getClass().getName().equals("com.evrivel.ue4.GameActivity")) return;
        current = new WeakReference<>(activity);
        try { s.g(activity); } catch (RuntimeException e) { Log.w("AV-RE4", "Update check unavailable", e); }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            int retries;

            @Override
            public void run() {
                // The attempt is abandoned once the toast is shown or the activity is no longer
                // current or is finishing.
                if (shown || current.get() != activity || activity.isFinishing() ||
                        activity.isDestroyed()) return;
                if (!activity.hasWindowFocus()) {
                    // Retries every 250 ms, 20 times, so after the first 700 ms it waits about 5.7
                    // s for focus before giving up.
                    if (retries++ < 20) handler.postDelayed(this, 250L);
                    return;
                }
                Toast.makeText(activity, "MODDER.EXAMPLE", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-RE4", "ready");
            }
        }, 700L);
    }

    private void forget(Activity activity) {
        // Clears only when the given activity is the tracked one, so lifecycle events of other
        // activities leave it intact.
        if (current.get() == activity) current = new WeakReference<>(null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        forget(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        forget(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        forget(activity);
    }

    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}

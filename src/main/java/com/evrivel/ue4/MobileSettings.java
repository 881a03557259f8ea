/*
 * Feeds the game activity's display refresh rate, display density and gyroscope rotation to native
 * code. apply records the game activity in a weak reference, starts gyroWatch, a 100 ms poll on
 * the main-looper handler, registers one display listener that re-applies on changes to the game's
 * display, and pushes rate and density in thousandths. gyroWatch registers or drops gyroListener
 * according to resumed state, window focus and nativeGyroActive. gyroListener turns each sample
 * into roll and yaw angles for the interval, matched to screen rotation. pause stops the poll and
 * the listener and clears the sample baseline.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;

public final class MobileSettings {
    private MobileSettings() {}

    public static void pause(Activity activity) {
        // Pauses of any activity other than the one recorded by apply are ignored, so they leave
        // the game's gyro running.
        if (game.get() != activity) return;
        resumed = false;
        gyroHandler.removeCallbacks(gyroWatch);
        if (gyroListening && sensors != null) sensors.unregisterListener(gyroListener);
        gyroListening = false;
        // With the timestamp cleared, the first sample after re-registration only seeds the
        // interval instead of spanning the pause.
        gyroTimestamp = 0L;
    }

    public static void apply(Activity activity) {
        if (activity == null) return;

        // Only the game activity is tracked and starts the watch; other activities still fall
        // through to push their display values below.
        if (activity.getClass().getName().equals("com.evrivel.ue4.GameActivity")) {
            game = new WeakReference<>(activity);
            sensors = (SensorManager) activity.getApplicationContext()
                    .getSystemService(Context.SENSOR_SERVICE);
            resumed = true;
            // Removing before posting keeps a single gyroWatch chain when apply runs again, for
            // example from the display listener.
            gyroHandler.removeCallbacks(gyroWatch);
            gyroHandler.post(gyroWatch);
            // The flag is set only when a DisplayManager was obtained, so the listener registers
            // once, and a null manager is retried on a later apply.
            if (!displayListener) {
                DisplayManager manager = (DisplayManager) activity.getApplicationContext()
                        .getSystemService(Context.DISPLAY_SERVICE);
                if (manager != null) {
                    manager.registerDisplayListener(new DisplayManager.DisplayListener() {
                        @Override
                        public void onDisplayAdded(int displayId) {}

                        @Override
                        public void onDisplayRemoved(int displayId) {}

                        @Override
                        public void onDisplayChanged(int displayId) {
                            Activity current = game.get();
                            if (resumed && current != null && displayId ==
                                    current.getWindowManager().getDefaultDisplay()
                                            .getDisplayId()) {
                                // Re-apply to push the changed refresh rate and density to native.
                                // While paused the game's next resume applies them, so the watch
                                // stays stopped.
                                apply(current);
                            }
                        }
                    }, new Handler(Looper.getMainLooper()));
                    displayListener = true;
                }
            }
        }

        float rate = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        // A non-finite rate or one outside 24 to 240 Hz skips both native calls, density included.
        if (Float.isNaN(rate) || Float.isInfinite(rate) || rate < 24f || rate > 240f) return;
        try {
            // Values go out in thousandths: 59.94 Hz becomes 59940, and density 2.75 becomes 2750.
            nativeDisplay(Math.round(rate * 1000f));
            nativeDensity(Math.round(activity.getResources().getDisplayMetrics().density * 1000f));
        } catch (UnsatisfiedLinkError missingNative) {
            // Until the native methods are bound, the values are dropped and the warning is logged
            // once per process.
            if (!nativeWarning) {
                nativeWarning = true;
                Log.w("RE4FIX-N", "Mobile settings await native library");
            }
        }
    }

    public static native void nativeDisplay(int millihertz);
    public static native void nativeDensity(int millis);
    public static native void nativeGyro(float roll, float yaw);
    public static native boolean nativeGyroActive();

    private static boolean displayListener;
    private static boolean nativeWarning;
    /**
     * True from apply on the game activity until its pause; both the watch and the sensor callback
     * do nothing while it is false.
     */
    private static boolean resumed;
    private static boolean gyroListening;
    /**
     * Timestamp of the last sample in nanoseconds; 0 means there is no baseline yet.
     */
    private static long gyroTimestamp;
    private static SensorManager sensors;
    private static WeakReference<Activity> game = new WeakReference<>(null);

    private static final Handler gyroHandler = new Handler(Looper.getMainLooper());

    private static final SensorEventListener gyroListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!resumed || !gyroListening) return;
            Activity activity = game.get();
            long previous = gyroTimestamp;
            gyroTimestamp = event.timestamp;
            // The baseline advances before this check, so unfocused samples still move it; only a
            // sample with no previous timestamp is dropped outright.
            if (activity == null || !activity.hasWindowFocus() || previous == 0L) return;
            // Converts nanoseconds to seconds: samples 5,000,000 ns apart give 0.005.
            float delta = (event.timestamp - previous) * 1.0e-9f;
            // Gaps over 0.1 s, such as after losing focus, are dropped rather than integrated into
            // one large jump.
            if (delta <= 0f || delta > 0.1f || event.values.length < 3) return;
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            float x = event.values[0];
            float y = event.values[1];
            // Device axes are mapped to screen axes: with no rotation, roll is y and yaw is x; at
            // 90 they are -x and y; at 180 both are negated; at 270 they are x and -y.
            float roll = rotation == Surface.ROTATION_90 ? -x :
                    rotation == Surface.ROTATION_270 ? x :
                            rotation == Surface.ROTATION_180 ? -y : y;
            float yaw = rotation == Surface.ROTATION_90 ? y :
                    rotation == Surface.ROTATION_270 ? -y :
                            rotation == Surface.ROTATION_180 ? -x : x;
            // Each axis whose rate is below this magnitude is zeroed separately.
            if (Math.abs(roll) < 0.012218f) roll = 0f;
            if (Math.abs(yaw) < 0.012218f) yaw = 0f;
            // Sends the angle turned over the interval: 1.0 rad/s over 0.005 s gives 0.005.
            nativeGyro(roll * delta, yaw * delta);
        }
    };

    private static final Runnable gyroWatch = new Runnable() {
        @Override
        public void run() {
            Activity activity = game.get();
            boolean wanted = false;
            try {
                // wanted stays false when the native query is unbound, so the listener is neither
                // registered nor kept.
                wanted = resumed && activity != null && activity.hasWindowFocus() &&
                        nativeGyroActive();
            } catch (UnsatisfiedLinkError missingNative) {
                // Native library not loaded yet; keep polling.
            }
            if (wanted && !gyroListening && sensors != null) {
                Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                gyroTimestamp = 0L;
                // This records whether registration succeeded; with no gyroscope it stays false,
                // and the watch retries on each tick.
                gyroListening = sensor != null && sensors.registerListener(gyroListener, sensor,
                        SensorManager.SENSOR_DELAY_GAME);
            } else if (!wanted && gyroListening) {
                // sensors is non-null here, because gyroListening only becomes true after
                // registering through it.
                sensors.unregisterListener(gyroListener);
                gyroListening = false;
                gyroTimestamp = 0L;
            }
            // The chain reposts only while resumed; after pause it ends, and apply starts it
            // again.
            if (resumed) gyroHandler.postDelayed(this, 100L);
        }
    };
}

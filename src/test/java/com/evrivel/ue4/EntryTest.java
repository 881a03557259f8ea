package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Entry's toast: only with window focus, and once per process (this class runs in its own JVM). */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    @Test
    public void theToastWaitsForWindowFocusAndShowsOncePerProcess() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(0, ShadowToast.shownToastCount());
        // The wait for focus gave up; focus alone brings no toast until the next resume.
        game.windowFocusChanged(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, ShadowToast.shownToastCount());
        game.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, ShadowToast.shownToastCount());
        game.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}

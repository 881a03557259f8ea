/*
 * Drives the loading overlay under a Traditional Chinese locale. The overlay opens at 0% over
 * GameActivity and rises by a quarter for each simulated second. Once Back closes the activity
 * that owns it, the overlay must have left the window manager's list.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import phone.Phone;

/** Job 15: the loading overlay, in Traditional Chinese (zh-TW), with the engine's shader count. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class MobileLoadingTest {
    @Test
    public void theOverlayShowsShaderProgressAndGoesWhenTheActivityIsDestroyed() throws IOException {
        Phone phone = Fixtures.game();
        assertTrue(phone.screen().startsWith("== overlay over GameActivity ==\nRESIDENT EVIL 4\n正在準備圖形\n0%\n"));
        for (String percent : new String[] { "25%", "50%", "75%", "100%" }) {
            assertTrue(phone.command("wait 1").startsWith("== overlay over GameActivity ==\nRESIDENT EVIL 4\n正在準備圖形\n" + percent + "\n"));
        }
        // The activity's own window was added first, so the second window view is the overlay; its
        // context has to be the game activity for it to go away with that activity.
        View overlay = WindowManagerGlobal.getInstance().getWindowViews().get(1);
        assertEquals(phone.top(), overlay.getContext());
        // Back finishes GameActivity, and the phone destroys it and opens a fresh one, so the
        // check is that the old overlay view left the window list, not that something now covers
        // it.
        phone.command("back");
        assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(overlay));
    }
}

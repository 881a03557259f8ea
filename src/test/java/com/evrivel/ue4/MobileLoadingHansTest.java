/*
 * Starts the game in Simplified Chinese and checks that the loading overlay carries the simplified
 * label over GameActivity, then that after six simulated seconds the overlay is gone and the
 * game's own menu, led by its Saves button, is on top.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import phone.Phone;

/** The loading overlay in Simplified Chinese (zh-Hans), removed at the engine's stage 0. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "b+zh+Hans")
public class MobileLoadingHansTest {
    @Test
    public void simplifiedLabelsThenStageZeroRemovesTheOverlay() throws IOException {
        Phone phone = Fixtures.game();
        assertTrue(phone.screen().startsWith("== overlay over GameActivity ==\nRESIDENT EVIL 4\n正在准备图形\n"));
        assertTrue(phone.command("wait 6").startsWith("== GameActivity ==\n[Saves]"));
    }
}

/*
 * Checks, under Robolectric, that the app starts through its manifest with Entry as the
 * Application and GameActivity on top. Entry's first log line under the AV-RE4 tag must report the
 * skipped update check, and a one-second wait must then bring the toast.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.re4flat.Entry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import phone.Phone;

/** Job 1: the app starts from its manifest, and the game's resume runs Entry's work. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void theGameResumingRunsTheUpdateCheckThenShowsTheToast() {
        Phone.device();
        Phone phone = new Phone();
        assertTrue(RuntimeEnvironment.getApplication() instanceof Entry);
        assertEquals(GameActivity.class, phone.top().getClass());
        assertTrue(ShadowLog.getLogsForTag("AV-RE4").get(0).msg.contains("update check skipped"));
        assertTrue(phone.command("wait 1").contains("Toast: MODDER.EXAMPLE"));
    }
}

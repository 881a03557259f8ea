/*
 * Tests MobileAndroid's platform calls, mostly with the game opened through Fixtures.game and past
 * its six-second loading. Each test reads Phone's rendered screen, the UE4 engine log or
 * Robolectric shadows. They cover per-app locales set through LocaleManager, confirmation answers
 * as nativeConfirm lines, and back handling through the OnBackInvokedDispatcher. They also cover
 * one-shot vibrations, the cached startup locale, and the flags that PendingIntent and receiver
 * registration add.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocaleManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.LocaleList;
import android.os.Vibrator;
import android.window.OnBackInvokedCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication.Wrapper;

import java.io.IOException;
import java.util.Locale;

import phone.Phone;

/** Jobs 9 to 12 and 16: the platform services that the game calls through MobileAndroid. */
@RunWith(RobolectricTestRunner.class)
public class MobileAndroidTest {
    /**
     * The Robolectric application for the current test, passed as the context to the static
     * helpers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The game started, its loading over, its menu on the screen. */
    private static Phone game() throws IOException {
        Phone phone = Fixtures.game();
        // Waiting six seconds ends the loading overlay, so the menu buttons can be pressed.
        assertTrue(phone.command("wait 6").contains("[Confirm]"));
        return phone;
    }

    private LocaleList appLocales() {
        return app.getSystemService(LocaleManager.class).getApplicationLocales();
    }

    @Test
    public void languageSetsThePerAppLocaleForTheNextLaunch() throws IOException {
        Phone phone = game();
        String screen = phone.command("Language");
        // (*) marks the current choice; before any choice, System default is marked.
        assertTrue(screen, screen.contains("Game language · applies next launch\n(*) System default\n( ) Русский\n"));
        phone.command("Русский");
        assertEquals(LocaleList.forLanguageTags("ru"), appLocales());
        // The labels keep the startup locale until the next launch.
        screen = phone.command("Language");
        assertTrue(screen, screen.contains("Game language · applies next launch\n( ) System default\n(*) Русский\n"));
    }

    @Test
    public void theLanguagePickerPreselectsRegionalRussianButNoOtherRegion() throws IOException {
        Phone phone = game();
        // Locales set straight through LocaleManager: ru-RU still marks Russian, while de-AT has
        // no entry and falls back to System default.
        app.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("ru-RU"));
        assertTrue(phone.command("Language").contains("(*) Русский\n"));
        phone.command("Cancel");
        app.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("de-AT"));
        assertTrue(phone.command("Language").contains("(*) System default\n"));
    }

    @Test
    public void aConfirmationReachesTheEngineWithTheAnswer() throws IOException {
        Phone phone = game();
        String screen = phone.command("Confirm");
        assertTrue(screen, screen.contains("Confirmation\nUnlock Mercenaries?\n"));
        assertTrue(screen, screen.contains("[No]\n[Yes]"));
        phone.command("Yes");
        assertTrue(Fixtures.engine().endsWith("nativeConfirm(1, true)\nnativeConfirm(1, false)\n"));
    }

    @Test
    public void invalidRequestsAndDismissalsAreRefused() throws IOException {
        Phone phone = game();
        Activity game = phone.top();
        // Requests 0 and 7 are answered false at once, with no dialog, as the last two engine
        // lines show.
        MobileAndroid.showConfirmation(game, 0, 1, false);
        MobileAndroid.showConfirmation(game, 7, 8, false);
        assertTrue(Fixtures.engine().endsWith("nativeConfirm(0, false)\nnativeConfirm(7, false)\n"));
        // Request 9 does open a dialog, here with Russian labels, and dismissing it with back
        // answers false.
        MobileAndroid.showConfirmation(game, 9, 7, true);
        String screen = phone.command("wait 0");
        assertTrue(screen, screen.contains("Подтверждение\nПродолжить после нажатия Start?\n[Нет]\n[Да]"));
        phone.command("back");
        assertTrue(Fixtures.engine().endsWith("nativeConfirm(7, false)\nnativeConfirm(9, false)\n"));
    }

    @Test
    public void backGoesToTheEngineFirstThenToTheActivity() throws IOException {
        Phone phone = game();
        Activity game = phone.top();
        OnBackInvokedCallback callback = game.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback();
        // The top back callback must belong to MobileAndroid, so back reaches its handler before
        // the activity's own.
        assertTrue(callback.getClass().getName().startsWith(MobileAndroid.class.getName()));
        String screen = phone.command("back");
        // The engine declines back by returning false, so the activity is finished.
        assertTrue(Fixtures.engine().contains("nativeBack() -> false\n"));
        assertTrue(game.isDestroyed());
        assertTrue(screen, screen.contains("The game's activity closed."));
    }

    @Test
    public void vibrateStartsAOneShotVibration() throws IOException {
        assertTrue(game().command("Vibrate").contains("Vibration: 60 ms at amplitude 200"));
    }

    @Test
    public void vibrateClampsTheAmplitudeAndZeroCancels() throws IOException {
        Phone phone = game();
        // The first argument is the amplitude: 300 is clamped to 255, the most a one-shot
        // vibration accepts, and 0 cancels the running vibration.
        MobileAndroid.vibrate(300, 40);
        assertTrue(phone.command("wait 0").contains("Vibration: 40 ms at amplitude 255"));
        MobileAndroid.vibrate(0, 40);
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void theStartupLocaleStaysFixedAtItsFirstCall() {
        Locale first = MobileAndroid.startupLocale(app);
        // Switching qualifiers changes the resources' locale to ru, yet the value cached at the
        // first call comes back.
        RuntimeEnvironment.setQualifiers("ru");
        assertEquals("ru", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(first, MobileAndroid.startupLocale(app));
    }

    @Test
    public void pendingIntentsAreImmutableUnlessTheCallerChose() {
        Intent intent = new Intent(app, GameActivity.class);
        // Flags 0 give an immutable intent, FLAG_UPDATE_CURRENT gains FLAG_IMMUTABLE beside it,
        // and an explicit FLAG_MUTABLE stays mutable.
        assertTrue(shadowOf(MobileAndroid.getActivity(app, 1, intent, 0)).isImmutable());
        PendingIntent updated = MobileAndroid.getBroadcast(app, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        assertEquals(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, shadowOf(updated).getFlags());
        assertFalse(shadowOf(MobileAndroid.getActivity(app, 3, intent, PendingIntent.FLAG_MUTABLE)).isImmutable());
    }

    @Test
    public void receiversAreExportedUnlessTheFilterIsActionRunAlone() {
        // The cases are ACTION_RUN alone, ACTION_RUN with ACTION_VIEW, and ACTION_VIEW alone; only
        // the first is registered not exported.
        String[][] filters = { { Intent.ACTION_RUN }, { Intent.ACTION_RUN, Intent.ACTION_VIEW }, { Intent.ACTION_VIEW } };
        int[] expected = { Context.RECEIVER_NOT_EXPORTED, Context.RECEIVER_EXPORTED, Context.RECEIVER_EXPORTED };
        for (int index = 0; index < filters.length; ++index) {
            IntentFilter filter = new IntentFilter();
            for (String action : filters[index]) filter.addAction(action);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {}
            };
            MobileAndroid.registerReceiver(app, receiver, filter);
            // Registered receivers are read back in registration order, so the index matches the
            // filter; the check only needs the expected flag bit to be set.
            Wrapper registered = shadowOf(app).getRegisteredReceivers().get(index);
            assertEquals(receiver, registered.broadcastReceiver);
            assertNotEquals(0, registered.flags & expected[index]);
        }
    }
}

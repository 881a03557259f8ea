/*
 * Static glue between the Android game activity and native game code. It covers PendingIntent
 * flags, receiver export flags, the startup locale, save recovery, haptics, the language picker,
 * native-requested confirmations and Back handling. State is shared through static fields: the
 * cached startup locale, a lazily found vibrator, the application context stored by recoverSaves,
 * and at most one open confirmation dialog with its token. recoverSaves must succeed before
 * vibrate can do anything, because vibrate returns early while no context is stored. Confirmation
 * results go back to native code through nativeConfirm, and Back presses reach nativeBack through
 * onBackPressed or the Android 13 dispatcher callback.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocaleManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.LocaleList;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.WeakHashMap;

/** Small Android platform services owned by the mobile adaptation layer. */
public final class MobileAndroid {
    /**
     * Attributes shared by every one-shot effect on Android 8+, so the system treats these haptics
     * as game usage.
     */
    private static final AudioAttributes GAME_USAGE =
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build();

    /**
     * Filled by the first startupLocale call and never reset, so later per-app locale changes do
     * not alter it.
     */
    private static Locale processLocale;
    /**
     * Cached only after a device with a vibrator is found; otherwise it stays null and vibrate
     * repeats the lookup on each call.
     */
    private static Vibrator vibrator;
    /**
     * Set by recoverSaves only after the storage steps succeed, so a failed start leaves vibration
     * disabled.
     */
    private static Context appContext;
    /**
     * The single open confirmation. It is set just before show and cleared by its own dismiss
     * listener or by a failed show.
     */
    private static AlertDialog confirmation;
    /**
     * Token of the open confirmation; 0 means none, which is safe because accepted tokens are
     * positive.
     */
    private static int confirmationToken;

    private MobileAndroid() { }

    // Android 12+ requires an explicit mutability flag; immutable is used when none is given.
    private static int pendingFlags(int flags) {
        // Example: FLAG_UPDATE_CURRENT alone carries neither mutability bit, so FLAG_IMMUTABLE is
        // added; flags that already include FLAG_MUTABLE pass through unchanged.
        return (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0
                ? flags | PendingIntent.FLAG_IMMUTABLE
                : flags;
    }

    /**
     * Both factories route through pendingFlags, so callers may pass flags written for releases
     * before Android 12.
     */
    public static PendingIntent getActivity(Context context, int request,
                                            Intent intent, int flags) {
        return PendingIntent.getActivity(context, request, intent, pendingFlags(flags));
    }

    public static PendingIntent getBroadcast(Context context, int request,
                                             Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, request, intent, pendingFlags(flags));
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
                                          IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A filter whose only action is ACTION_RUN is registered as not exported; any other
            // filter is exported. For example, a filter with ACTION_RUN and a second action counts
            // 2 actions and is exported.
            final int exported = filter.countActions() == 1
                    && filter.hasAction(Intent.ACTION_RUN)
                    ? Context.RECEIVER_NOT_EXPORTED : Context.RECEIVER_EXPORTED;
            return context.registerReceiver(receiver, filter, exported);
        }
        // Releases before Android 13 have no export flag, so the two-argument overload is used.
        return context.registerReceiver(receiver, filter);
    }

    /** Captures the locale selected before per-app changes can take effect. */
    public static synchronized Locale startupLocale(Context context) {
        // The method is synchronized, so if two threads race, the first one fixes the value.
        if (processLocale == null) {
            // On Android 7+ the first entry of the locale list is used; older releases expose a
            // single locale field.
            processLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? context.getResources().getConfiguration().getLocales().get(0)
                    : context.getResources().getConfiguration().locale;
        }
        return processLocale;
    }

    /** Recovers pending save imports, binds the external storage root, then the native bridge. */
    public static void recoverSaves(Context context) {
        // The result is null when shared storage is unavailable; startup stops rather than running
        // without a save location.
        final File external = context.getExternalFilesDir(null);
        if (external == null) {
            throw new IllegalStateException("External game storage unavailable");
        }
        try {
            // Pending imports are settled before native code is pointed at the directory.
            MobileSaves.recover(external);
        } catch (IOException error) {
            throw new IllegalStateException("Save import recovery failed", error);
        }
        // Native code returns false when it cannot prepare the root; that is treated as fatal,
        // like the failures above.
        if (!nativeExternalRoot(external.getAbsolutePath())) {
            throw new IllegalStateException("Phone localization could not be prepared in external game storage");
        }
        appContext = context.getApplicationContext();
        try {
            // A missing native implementation raises UnsatisfiedLinkError; only this call
            // tolerates it.
            nativeBind();
        } catch (UnsatisfiedLinkError optionalRuntime) {
            // The native bridge is optional.
        }
    }

    /**
     * A zero or negative amplitude or duration cancels any running vibration instead of starting
     * one.
     */
    public static void vibrate(int amplitude, int durationMs) {
        try {
            Vibrator target = vibrator;
            if (target == null) {
                Context context = appContext;
                if (context == null) {
                    return;
                }
                // Android 12+ uses the VibratorManager default vibrator; earlier releases use the
                // older VIBRATOR_SERVICE.
                target = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? Vibrator31.get(context)
                        : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (target == null || !target.hasVibrator()) {
                    return;
                }
                vibrator = target;
            }
            if (amplitude <= 0 || durationMs <= 0) {
                target.cancel();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Amplitude is clamped to 1..255. For example, 300 becomes 255. Devices without
                // amplitude control get the default amplitude.
                final int effectAmplitude = target.hasAmplitudeControl()
                        ? Math.max(1, Math.min(255, amplitude)) : VibrationEffect.DEFAULT_AMPLITUDE;
                target.vibrate(VibrationEffect.createOneShot(durationMs, effectAmplitude),
                        GAME_USAGE);
            } else {
                // Before Android 8 only the duration is honoured; the amplitude is ignored.
                target.vibrate(durationMs);
            }
        } catch (RuntimeException ignored) {
            // Haptics are optional.
        }
    }

    // UI is only opened while the activity is interactive.
    public static void showFiles(final Activity activity) {
        // The state checks run inside the posted runnable, because the activity may finish or lose
        // focus between posting and running.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || activity.isDestroyed()
                        || !activity.hasWindowFocus()) {
                    return;
                }
                activity.startActivity(new Intent(activity, MobileFilesActivity.class));
            }
        });
    }

    /**
     * Only the activity whose class name matches GameActivity gets the picker; other callers are
     * ignored.
     */
    public static void showLanguage(Activity activity) {
        if (!gameActivity(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || activity.isDestroyed()
                        || !activity.hasWindowFocus()) {
                    return;
                }
                showLanguagePicker(activity);
            }
        });
    }

    public static void showLanguagePicker(final Activity activity) {
        // The startup locale, not the current per-app locale, picks the dialog's text language, so
        // the text matches the language the game launched in.
        final boolean russian = startupLocale(activity).getLanguage().equals("ru");
        // Per-app locales need LocaleManager from Android 13, so earlier releases get a notice and
        // nothing is changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            new AlertDialog.Builder(activity)
                    .setMessage(russian
                            ? "На этой версии Android используется язык системы. Изменение применяется при следующем запуске игры."
                            : "This Android version uses the system language. Changes apply at the next game launch.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // Index-aligned with labels; index 0 pairs with the system-default label.
        final String[] tags = { "", "ru", "en", "de-DE", "es-419", "fr-FR", "ja-JP" };
        final String[] labels = russian
                ? new String[]{
                        "Язык системы", "Русский", "English", "Deutsch",
                        "Español (Latinoamérica)", "Français", "日本語"
                }
                : new String[]{
                        "System default", "Русский", "English", "Deutsch",
                        "Español (Latinoamérica)", "Français", "日本語"
                };
        final LocaleManager manager = activity.getSystemService(LocaleManager.class);
        if (manager == null) {
            return;
        }
        LocaleList current = manager.getApplicationLocales();
        String currentTag = current.isEmpty() ? "" : current.get(0).toLanguageTag();
        int selected = 0;
        // The search starts at 1, so with no match the selection stays 0. Example: "ru-RU" matches
        // "ru" by prefix and selects 1; "de-de" matches "de-DE" ignoring case and selects 3;
        // "de-AT" matches nothing and selects 0.
        for (int possible = 1; possible < tags.length; ++possible) {
            if (currentTag.equalsIgnoreCase(tags[possible])
                    || tags[possible].equals("ru") && currentTag.startsWith("ru-")) {
                selected = possible;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(russian
                        ? "Язык игры · со следующего запуска"
                        : "Game language · applies next launch")
                .setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int choice) {
                        // A choice outside the tag range changes nothing; the dialog is dismissed
                        // either way.
                        if (choice >= 0 && choice < tags.length) {
                            manager.setApplicationLocales(
                                    LocaleList.forLanguageTags(tags[choice]));
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(russian ? "Отмена" : "Cancel", null)
                .show();
    }

    /** Asks the user to confirm a native request; refusal is reported whenever it cannot be shown. */
    public static void showConfirmation(final Activity activity, final int token,
                                        final int kind, final boolean russian) {
        // Invalid requests are refused at once on the calling thread: the token must be positive,
        // kind must be 1..7, and the caller must be the game activity.
        if (token <= 0 || kind < 1 || kind > 7 || !gameActivity(activity)) {
            nativeConfirm(token, false);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // When an earlier confirmation holds focus, the activity window does not. Checking
                // the dialog's own window lets a new request replace it instead of being refused.
                final boolean dialogHasFocus = confirmation != null
                        && confirmation.getOwnerActivity() == activity
                        && confirmation.getWindow() != null
                        && confirmation.getWindow().getDecorView().hasWindowFocus();
                if (activity.isFinishing() || activity.isDestroyed()
                        || (!activity.hasWindowFocus() && !dialogHasFocus)) {
                    nativeConfirm(token, false);
                    return;
                }
                // A repeated request for the token already on screen is ignored, so it produces no
                // second answer.
                if (confirmation != null && confirmationToken == token) {
                    return;
                }
                // Replacing a dialog fires its dismiss listener, which reports refusal for the old
                // token.
                if (confirmation != null) {
                    confirmation.dismiss();
                }
                final String message;
                if (russian) {
                    final String[] prompts = new String[] {
                            "Открыть режим «Наёмники»?\n\nПри первом открытии игра сбрасывает "
                                    + "отдельный прогресс этого режима. Прогресс основной "
                                    + "кампании не меняется.",
                            "Открыть профессиональную сложность для новой игры?",
                            "Открыть набор костюмов Mafia для новой игры?",
                            "Открыть Chicago Typewriter и Hand Cannon через штатную "
                                    + "систему бонусного оружия?",
                            "Открыть Horror, Big Head, High Speed и Golden Guns? "
                                    + "Эти режимы могут менять сложность и баланс.",
                            "Продолжить после нажатия Start?"
                    };
                    // There are 6 prompts, and Math.min clamps kind, so kinds 6 and 7 both show
                    // the last prompt. For example, kind 7 gives index 5.
                    message = prompts[Math.min(kind, prompts.length) - 1];
                } else {
                    final String[] prompts = new String[]{
                            "Unlock Mercenaries?\n\n"
                                    + "The first unlock resets that mode's separate progress. "
                                    + "Main campaign progress is unchanged.",
                            "Unlock Professional difficulty for a new game?",
                            "Unlock the Mafia costume set for a new game?",
                            "Unlock Chicago Typewriter and Hand Cannon through the game's "
                                    + "original bonus weapon system?",
                            "Unlock Horror, Big Head, High Speed and Golden Guns? These modes "
                                    + "can change difficulty and balance.",
                            "Continue after pressing Start?"
                    };
                    message = prompts[Math.min(kind, prompts.length) - 1];
                }
                try {
                    final View decor = activity.getWindow().getDecorView();
                    // System UI flags are captured before the dialog opens, so they can be
                    // restored and focus returned after it closes.
                    final int immersive = decor.getSystemUiVisibility();
                    final DialogInterface.OnClickListener choice =
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    // Clicks from a dialog that has since been replaced, or whose
                                    // token changed, are ignored.
                                    if (confirmation != dialog || confirmationToken != token) {
                                        return;
                                    }
                                    // Yes counts only while the activity is still alive; No and
                                    // any other button report false.
                                    final boolean accepted = which == DialogInterface.BUTTON_POSITIVE
                                            && !activity.isFinishing() && !activity.isDestroyed();
                                    nativeConfirm(token, accepted);
                                }
                            };
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(russian ? "Подтверждение" : "Confirmation")
                            .setMessage(message)
                            .setPositiveButton(russian ? "Да" : "Yes", choice)
                            .setNegativeButton(russian ? "Нет" : "No", choice)
                            .create();
                    // The owner link lets the focus check above and detachBack match this dialog
                    // to its activity.
                    dialog.setOwnerActivity(activity);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dismissed) {
                            // Refusal for this token is reported on every dismissal, including one
                            // that follows a click.
                            nativeConfirm(token, false);
                            // If another dialog has replaced this one, the shared state belongs to
                            // it and is left alone.
                            if (confirmation != dialog) {
                                return;
                            }
                            confirmation = null;
                            confirmationToken = 0;
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                decor.setSystemUiVisibility(immersive);
                                decor.requestFocus();
                            }
                        }
                    });
                    // State is set before show, so a click or dismissal during show already sees
                    // the matching token.
                    confirmation = dialog;
                    confirmationToken = token;
                    dialog.show();
                } catch (RuntimeException error) {
                    // Shared state is cleared only if it still belongs to this token; refusal is
                    // reported in every failure case.
                    if (confirmationToken == token) {
                        if (confirmation != null) {
                            confirmation.dismiss();
                        }
                        confirmation = null;
                        confirmationToken = 0;
                    }
                    nativeConfirm(token, false);
                }
            }
        });
    }

    /**
     * The class name is compared as a string, so subclasses and other activities do not match.
     */
    private static boolean gameActivity(Activity activity) {
        return activity != null && activity.getClass().getName()
                .equals("com.evrivel.ue4.GameActivity");
    }

    /** Lets native code handle Back while the game activity is interactive. */
    public static boolean onBackPressed(Activity activity) {
        // Evaluation short-circuits, so nativeBack runs only for a live, focused game activity. It
        // returns true when native code consumed Back.
        return gameActivity(activity) && !activity.isFinishing() && !activity.isDestroyed()
                && activity.hasWindowFocus() && nativeBack();
    }

    // Android 13+ routes Back through the OnBackInvokedDispatcher.
    public static void attachBack(Activity activity) {
        // Back33 uses Android 13 classes, so it is reached only behind this version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && gameActivity(activity)
                && !activity.isFinishing() && !activity.isDestroyed()) {
            Back33.attach(activity);
        }
    }

    public static void detachBack(Activity activity) {
        // Settings pause and dismissal of this activity's confirmation happen on every release;
        // the dismissal also reports refusal through the listener.
        MobileSettings.pause(activity);
        if (confirmation != null && confirmation.getOwnerActivity() == activity) {
            confirmation.dismiss();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && gameActivity(activity)) {
            Back33.detach(activity);
        }
    }

    /**
     * Native entry points; only nativeBind's link failure is caught.
     */
    private static native void nativeBind();
    private static native boolean nativeExternalRoot(String root);
    private static native boolean nativeBack();
    private static native void nativeConfirm(int token, boolean accepted);

    /** VibratorManager is absent before Android 12, so this class is loaded only by API 31+. */
    private static final class Vibrator31 {
        static Vibrator get(Context context) {
            VibratorManager manager = (VibratorManager) context.getSystemService(
                    Context.VIBRATOR_MANAGER_SERVICE);
            return manager == null ? null : manager.getDefaultVibrator();
        }
    }

    /** Weak-keyed guard; callbacks are unregistered on detach and cannot target an older Activity. */
    private static final class Back33 {
        /**
         * Weak keys let a destroyed activity be collected even if detach never ran.
         */
        private static final WeakHashMap<Activity, OnBackInvokedCallback> callbacks =
                new WeakHashMap<Activity, OnBackInvokedCallback>();

        static void attach(final Activity activity) {
            // A repeated attach for the same activity does nothing, so no duplicate callback is
            // registered.
            if (callbacks.containsKey(activity)) {
                return;
            }
            // The callback holds its activity weakly, because a strongly held map value that
            // referenced its key would keep the key alive.
            final WeakReference<Activity> reference = new WeakReference<Activity>(activity);
            OnBackInvokedCallback callback = new OnBackInvokedCallback() {
                @Override public void onBackInvoked() {
                    Activity current = reference.get();
                    // A callback whose map entry was removed or replaced ignores late invocations.
                    if (current == null || callbacks.get(current) != this
                            || current.isFinishing() || current.isDestroyed()
                            || !current.hasWindowFocus()) {
                        return;
                    }
                    // If native code does not consume Back, the activity's default Back handling
                    // runs.
                    if (!onBackPressed(current)) {
                        current.onBackPressed();
                    }
                }
            };
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            callbacks.put(activity, callback);
        }

        static void detach(Activity activity) {
            // Activities that were never attached return null and are skipped.
            OnBackInvokedCallback callback = callbacks.remove(activity);
            if (callback != null) {
                activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(callback);
            }
        }
    }
}

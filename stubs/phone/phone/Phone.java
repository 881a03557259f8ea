/*
 * Stand-in for the phone: a console launcher that runs the app under Robolectric. It boots the app
 * from its manifest, starts the launcher activity with window focus, gives the device storage with
 * an OBB folder, a gyroscope, a vibrator and a document picker, then reads one command a line and
 * prints what the screen shows. The app's own process end (Process.killProcess) ends this JVM with
 * exit code 3, after the app's files, grants and language are kept in the phone's home folder for
 * the next JVM, which stubs/phone/run starts as the user opening the game again.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.LocaleList;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public final class Phone {
    /** The exit code that tells stubs/phone/run to open the game again. */
    static final int REOPEN = 3;
    /** Framework tags whose lines tell nothing about the app. */
    private static final Set<String> NOISE =
            Set.of("LifecycleMonitor", "OverlayConfig", "WindowOnBackDispatcher");

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? Integer.getInteger("phone.exit", 0) : 1);
    }

    /** One app process: boots the phone, then runs the console until quit or the process ends. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void run() throws IOException {
            File home = new File(System.getProperty("phone.home", "target/phone"));
            Application app = device();
            restore(app, new File(home, "state"));
            Phone phone = new Phone();
            System.out.println(phone.screen());
            InputStream input = new FileInputStream(FileDescriptor.in);
            for (String line; (line = readLine(input)) != null && !line.trim().equals("quit");) {
                System.out.println("> " + line.trim());
                String screen = phone.command(line);
                if (phone.ended()) {
                    keep(app, new File(home, "state"));
                    System.out.println("The game ended its process. The phone opens it again.");
                    System.setProperty("phone.exit", Integer.toString(REOPEN));
                    return;
                }
                System.out.println(screen);
            }
        }

        /** Reads byte by byte, so the next process gets the rest of a piped session. */
        private static String readLine(InputStream input) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int value; (value = input.read()) != '\n';) {
                if (value == -1) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
                line.write(value);
            }
            return line.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * The device the app runs on: shared storage with an OBB folder, a gyroscope, a vibrator with
     * amplitude control, a document picker for ACTION_OPEN_DOCUMENT and ACTION_CREATE_DOCUMENT,
     * and the documents provider behind it.
     */
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("primary");
        shadowOf(app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(app.getSystemService(Vibrator.class)).setHasAmplitudeControl(true);
        // No picker screen ever runs: the console's pick and back commands answer the request,
        // where a phone would show the system picker.
        ComponentName picker = new ComponentName("com.android.documentsui",
                "com.android.documentsui.picker.PickActivity");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_OPEN_DOCUMENT);
        filter.addAction(Intent.ACTION_CREATE_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException impossible) {
            throw new AssertionError(impossible);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        // The game opts in to OnBackInvokedCallback (android:enableOnBackInvokedCallback), an
        // attribute newer than Debian's aapt can link into the manifest.
        app.getApplicationInfo().setEnableOnBackInvokedCallback(true);
        return app;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Thread> baseline = new HashSet<>(Thread.getAllStackTraces().keySet());
    private ShadowActivity.IntentForResult picking;
    private Activity pickingFor;
    private int toasts;
    private int logs;
    private String vibration = "";
    private String notice = "";

    /** Opens the game as its user does, from the launcher, and waits until it is idle. */
    public Phone() {
        open(launcher());
        settle();
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public boolean ended() {
        return ShadowProcess.wasKilled(Process.myPid());
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs one console command and answers with the screen, or with one line. */
    public String command(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        try {
            String answer;
            switch (words[0]) {
                case "": answer = "Type a button's label, back, pick PATH, tilt X Y Z, wait S or quit."; break;
                case "back": answer = back(); break;
                case "pick": answer = pick(argument); break;
                case "tilt": answer = tilt(argument.split("\\s+")); break;
                case "wait": answer = waitFor(argument); break;
                default: answer = tap(line.trim()); break;
            }
            if (answer != null) return answer;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException badNumbers) {
            return "Give numbers: tilt X Y Z in rad/s, wait S in seconds.";
        } catch (IOException error) {
            return "The picker could not create the file: " + error.getMessage();
        }
        settle();
        return screen();
    }

    private String tap(String label) {
        View window = window();
        for (View view : views(window)) {
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                if (!view.isEnabled()) return "\"" + label + "\" is disabled.";
                view.performClick();
                return null;
            }
            if (view instanceof AbsListView) {
                AbsListView list = (AbsListView) view;
                Adapter items = list.getAdapter();
                for (int index = 0; items != null && index < items.getCount(); ++index) {
                    if (label.equals(String.valueOf(items.getItem(index)))) {
                        list.performItemClick(null, index, items.getItemId(index));
                        return null;
                    }
                }
            }
        }
        return "No button or item labelled \"" + label + "\" on the screen.";
    }

    private String back() {
        if (picking != null) return answerPicker(Activity.RESULT_CANCELED, null);
        View window = window();
        OnBackInvokedCallback callback = window.getViewRootImpl() == null ? null
                : window.getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        Dialog dialog = dialog(window);
        // An activity's own default callback asks the system, which finishes the activity; here
        // Robolectric's onBackPressed does that. Any other callback takes Back itself.
        if (callback != null && !callback.getClass().getName().startsWith(Activity.class.getName())) {
            callback.onBackInvoked();
        } else if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        return null;
    }

    private String pick(String path) throws IOException {
        if (picking == null) return "No document picker is waiting.";
        File file = new File(path).getAbsoluteFile();
        boolean create = Intent.ACTION_CREATE_DOCUMENT.equals(picking.intent.getAction());
        if (!create && !file.isFile()) return "No such file: " + file;
        // A created document takes the typed path as its name and folder; a suggested title in the
        // request, which a phone's picker would offer, is not read.
        if (create && !file.exists() && !file.createNewFile()) return "Cannot create " + file;
        // Read, write and persistable access are granted for any typed path at once, with no
        // browsing or choosing inside the picker as on a phone.
        Intent result = new Intent().setData(Documents.uri(file)).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return answerPicker(Activity.RESULT_OK, result);
    }

    /** Closes the waiting picker with its result for the screen that asked. */
    private String answerPicker(int code, Intent result) {
        ShadowActivity.IntentForResult request = picking;
        picking = null;
        shadowOf(pickingFor).receiveResult(request.intent, code, result);
        return null;
    }

    private String tilt(String[] rates) {
        float[] values = { Float.parseFloat(rates[0]), Float.parseFloat(rates[1]), Float.parseFloat(rates[2]) };
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // A phone's gyroscope streams events for as long as a listener is registered; here events
        // come only from this command, ten identical readings 10 ms of looper time apart, about
        // 100 ms of motion in all.
        for (int reading = 0; reading < 10; ++reading) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setValues(values.clone())
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        return null;
    }

    private String waitFor(String seconds) {
        ShadowLooper.idleMainLooper(Math.round(Double.parseDouble(seconds) * 1000),
                TimeUnit.MILLISECONDS);
        return null;
    }

    private void open(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).windowFocusChanged(false).pause();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        if (!stack.isEmpty()) stack.get(stack.size() - 1).stop();
        stack.add(controller);
    }

    /**
     * Runs the main looper and waits for the app's own threads until nothing is left to do now,
     * starting the activities that the app asked for and closing those that finished.
     */
    private void settle() {
        for (boolean changed = true; changed && !ended();) {
            do {
                ShadowLooper.idleMainLooper();
            } while (working() || !ShadowLooper.shadowMainLooper().isIdle());
            changed = false;
            for (ShadowActivity.IntentForResult started;
                    (started = shadowOf(top()).getNextStartedActivityForResult()) != null;) {
                changed = true;
                ComponentName component = started.intent.getComponent();
                // A start aimed at another package is dropped unless it asks for a document to
                // open or create; nothing opens for it, where a phone would start the matching
                // app.
                if (component != null && component.getPackageName().equals(app.getPackageName())) {
                    open(started.intent);
                } else if (Intent.ACTION_OPEN_DOCUMENT.equals(started.intent.getAction())
                        || Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction())) {
                    picking = started;
                    pickingFor = top();
                }
            }
            if (top().isFinishing() && !ended()) {
                changed = true;
                ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
                finished.windowFocusChanged(false).pause();
                // When the last activity finishes, the launcher activity opens again at once,
                // unlike a phone, which returns to its home screen and leaves the game closed.
                if (stack.isEmpty()) {
                    finished.stop().destroy();
                    notice = "The game's activity closed. The phone opens it again.\n";
                    open(launcher());
                } else {
                    stack.get(stack.size() - 1).restart().resume().windowFocusChanged(true);
                    finished.stop().destroy();
                }
            }
        }
    }

    /** True while a thread that the app started since boot still runs or waits for a lock. */
    private boolean working() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            if (!baseline.contains(thread) && !thread.isDaemon()
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The top window: windows stack by their activity's place, then by window type (activity,
     * dialog, panel), then by the order in which they were added.
     */
    private View window() {
        View top = null;
        int[] highest = { -1, -1 };
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            int place = stack.size() - 1;
            while (place >= 0 && stack.get(place).get() != activity(view.getContext())
                    && stack.get(place).get().getWindow().getDecorView() != view) --place;
            int type = ((WindowManager.LayoutParams) view.getLayoutParams()).type;
            if (view.getVisibility() == View.VISIBLE && place >= 0 && (place > highest[0]
                    || place == highest[0] && type >= highest[1])) {
                top = view;
                highest = new int[] { place, type };
            }
        }
        return top;
    }

    private static Activity activity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static Dialog dialog(View window) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow().getDecorView() == window) return dialog;
        }
        return null;
    }

    private static List<View> views(View view) {
        List<View> result = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return result;
        result.add(view);
        if (view instanceof ViewGroup && !(view instanceof AbsListView)) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); ++index) {
                result.addAll(views(((ViewGroup) view).getChildAt(index)));
            }
        }
        return result;
    }

    /** What the screen shows now, then what is new since the last look. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        View window = window();
        Dialog dialog = dialog(window);
        out.append("== ").append(dialog != null ? "dialog over " : window == top().getWindow().getDecorView() ? "" : "overlay over ")
                .append(top().getClass().getSimpleName()).append(" ==\n");
        for (View view : views(window)) {
            if (view instanceof Button) {
                out.append("[").append(((Button) view).getText()).append("]")
                        .append(view.isEnabled() ? "" : " (disabled)").append('\n');
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            } else if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
                AbsListView list = (AbsListView) view;
                for (int index = 0; index < list.getAdapter().getCount(); ++index) {
                    out.append(list.getCheckedItemPosition() == index ? "(*) " : "( ) ")
                            .append(list.getAdapter().getItem(index)).append('\n');
                }
            }
        }
        out.append(notice);
        notice = "";
        if (picking != null) out.append("The document picker is open: pick PATH chooses a file.\n");
        // Only the latest toast's text is printed, even when several were shown since the last
        // look; a phone shows each one in turn.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); ++logs) {
            ShadowLog.LogItem item = items.get(logs);
            if (item.type < Log.INFO || NOISE.contains(item.tag)) continue;
            out.append("Log ").append(item.tag).append(": ").append(item.msg)
                    .append(item.throwable == null ? "" : " (" + item.throwable + ")").append('\n');
        }
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        String now = vibrator.isVibrating() ? vibration(vibrator) : "";
        if (!now.isEmpty() && !now.equals(vibration)) out.append(now).append('\n');
        vibration = now;
        return out.toString().trim();
    }

    private static String vibration(ShadowVibrator vibrator) {
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        StringBuilder text = new StringBuilder("Vibration: " + vibrator.getMilliseconds() + " ms");
        for (Object segment : segments) {
            if (segment instanceof StepSegment) {
                text.append(" at amplitude ").append(Math.round(
                        ((StepSegment) segment).getAmplitude() * 255));
            }
        }
        return text.toString();
    }

    /** Keeps the app's files, its persisted URI grants and its per-app language for the next process. */
    static void keep(Application app, File state) throws IOException {
        delete(state.toPath());
        File[] folders = folders(app);
        for (int index = 0; index < folders.length; ++index) {
            link(folders[index].toPath(), new File(state, Integer.toString(index)).toPath());
        }
        StringBuilder grants = new StringBuilder();
        for (UriPermission grant : app.getContentResolver().getPersistedUriPermissions()) {
            grants.append(grant.getUri()).append('\n');
        }
        Files.writeString(new File(state, "grants").toPath(), grants);
        Files.writeString(new File(state, "locales").toPath(),
                app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
    }

    static void restore(Application app, File state) throws IOException {
        if (!state.isDirectory()) return;
        File[] folders = folders(app);
        for (int index = 0; index < folders.length; ++index) {
            link(new File(state, Integer.toString(index)).toPath(), folders[index].toPath());
        }
        for (String grant : Files.readAllLines(new File(state, "grants").toPath())) {
            app.getContentResolver().takePersistableUriPermission(Uri.parse(grant),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // As on a phone, the app's next process starts in its per-app language, when it has one.
        LocaleList locales = LocaleList.forLanguageTags(
                Files.readString(new File(state, "locales").toPath()));
        app.getSystemService(LocaleManager.class).setApplicationLocales(locales);
        if (!locales.isEmpty()) {
            // Only the first language becomes the resource qualifier, zh-Hans giving +b+zh+Hans,
            // whereas a phone falls back through the whole list.
            RuntimeEnvironment.setQualifiers("+b+" + locales.get(0).toLanguageTag().replace('-', '+'));
        }
    }

    /** The app's own folders: its data, its external files and its OBB folder. */
    private static File[] folders(Application app) {
        return new File[] { app.getDataDir(), app.getExternalFilesDir(null), app.getObbDir() };
    }

    /** Mirrors a folder by hard links, so large game data is kept without copying. */
    private static void link(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.deleteIfExists(target);
                    Files.createLink(target, path);
                }
            }
        }
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path each : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(each);
            }
        }
    }
}

/*
 * Shows an opaque full-screen panel window over an activity while loading runs, with a localized
 * stage message and a progress bar. update() switches to the UI thread, then creates or reuses a
 * single Panel that is tracked through a weak static reference, and sets its stage. From then on
 * the Panel drives itself: as its own Runnable it polls native state, renders, and reposts itself
 * every second. The loop ends when stage 0 is requested, when the native side reports stage 0, or
 * when the activity finishes, and each of these removes the window. Stage 1 comes only from
 * callers, while stages 2 to 4 can be replaced by native state, and stage 4 with a shader count
 * turns the bar into determinate progress.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class MobileLoading {
    /**
     * The static field holds the panel only weakly. Because a Panel is built with its Activity as
     * context, a strong reference here would keep that activity reachable.
     */
    private static WeakReference<Panel> current = new WeakReference<>(null);
    /**
     * Turned off by the first UnsatisfiedLinkError from nativeState, after which no panel calls
     * native code again while this class stays loaded.
     */
    private static boolean nativeAvailable = true;

    private MobileLoading() {
    }

    /**
     * Only stages 0 to 3 are accepted, and any other value or a null activity is ignored. Stage 0
     * means remove the panel. All of the work is posted to the UI thread because the panel's views
     * and its window may only be touched there.
     */
    public static void update(Activity activity, int stage) {
        if (activity == null || stage < 0 || stage > 3) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Panel panel = current.get();
                // The activity is checked again inside the posted task because it may have started
                // finishing between the post and the run.
                if (stage == 0 || activity.isFinishing() || activity.isDestroyed()) {
                    detach(activity);
                    return;
                }
                // A new panel is built when there is none, when it belongs to a different
                // activity, or when it has no parent (it was never added or has already been
                // removed). Any stale panel is removed first so that at most one window is
                // tracked.
                if (panel == null || panel.getContext() != activity || panel.getParent() == null) {
                    if (panel != null) {
                        panel.remove();
                    }
                    panel = new Panel(activity);
                    // If show fails, for example because the decor view has no window token yet,
                    // current is left unchanged and nothing is shown. The next update call tries
                    // again.
                    if (!panel.show(activity)) {
                        return;
                    }
                    current = new WeakReference<>(panel);
                }
                // refresh cancels the pending tick and renders at once, so a caller's stage shows
                // without waiting up to a second. Unless the stage is 1, native state may replace
                // it with 2 to 4 during that same run.
                panel.stage = stage;
                panel.refresh();
            }
        });
    }

    public static void detach(Activity activity) {
        Panel panel = current.get();
        // Only a panel owned by this activity is removed. A late call from an older activity
        // therefore leaves a newer activity's panel in place.
        if (panel != null && panel.getContext() == activity) {
            panel.remove();
            current.clear();
        }
    }

    /**
     * When the native library is not loaded, this call throws UnsatisfiedLinkError, which run
     * catches.
     */
    private static native long nativeState();

    private static final class Panel extends FrameLayout implements Runnable {
        /**
         * Rows follow the index order returned by language(), with row 8 for Simplified Chinese
         * and row 9 for Traditional Chinese. Columns hold the messages for stages 1 to 4, and
         * render picks a column with stage - 1 clamped to 0..3.
         */
        private static final String[][] TEXT = {
            {
                "Checking game cache",
                "Starting game",
                "Loading level",
                "Preparing graphics",
            },
            {
                "Vérification du cache",
                "Démarrage du jeu",
                "Chargement du niveau",
                "Préparation des graphismes",
            },
            {
                "Spieldaten werden geprüft",
                "Spiel wird gestartet",
                "Level wird geladen",
                "Grafik wird vorbereitet",
            },
            {
                "Comprobando los datos",
                "Iniciando el juego",
                "Cargando el nivel",
                "Preparando los gráficos",
            },
            {
                "Verifica dei dati",
                "Avvio del gioco",
                "Caricamento del livello",
                "Preparazione della grafica",
            },
            {
                "Проверка кеша",
                "Запуск игры",
                "Загрузка уровня",
                "Подготовка графики",
            },
            {
                "ゲームデータを確認中",
                "ゲームを起動中",
                "レベルを読み込み中",
                "グラフィックを準備中",
            },
            {
                "게임 데이터 확인 중",
                "게임 시작 중",
                "레벨 로딩 중",
                "그래픽 준비 중",
            },
            {
                "正在检查游戏数据",
                "正在启动游戏",
                "正在加载关卡",
                "正在准备图形",
            },
            {
                "正在檢查遊戲資料",
                "正在啟動遊戲",
                "正在載入關卡",
                "正在準備圖形",
            },
        };
        /**
         * Row index into TEXT, fixed at construction from the startup locale.
         */
        final int language;
        final WindowManager windows;
        final TextView label;
        final ProgressBar progress;
        final TextView percent;
        /**
         * Set by update and can be overwritten by native state in run. Its range is 0 to 4,
         * although only 1 to 4 are displayed.
         */
        int stage;
        /**
         * Largest shader-remaining count seen so far. Native code reports only what remains, so
         * this maximum stands in as the total for the bar.
         */
        int shaderTotal;
        /**
         * True from a successful addView until remove.
         */
        boolean added;

        /**
         * Builds a centered vertical column of title, stage label, a 6dp progress bar and percent
         * text. The panel starts with an indeterminate bar and an empty label until the first
         * render.
         */
        Panel(Activity activity) {
            super(activity);
            language = language(MobileAndroid.startupLocale(activity));
            windows = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
            setBackgroundColor(0xff100f0e);
            setClickable(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            // Padding and margins are in dp and scaled by density. For example, at density 2.0 the
            // 48dp side padding becomes 96 px.
            float density = getResources().getDisplayMetrics().density;
            layout.setPadding((int)(48 * density), (int)(24 * density), (int)(48 * density), (int)(24 * density));
            TextView title = text(activity, 30, 0xfff0e9db);
            title.setText("RESIDENT EVIL 4");
            title.setTypeface(Typeface.SERIF);
            layout.addView(title);
            label = text(activity, 16, 0xffddd2bf);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = (int)(24 * density);
            layout.addView(label, labelParams);
            progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            ColorStateList accent = ColorStateList.valueOf(0xffdac29a);
            progress.setProgressTintList(accent);
            progress.setIndeterminateTintList(accent);
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xff3b342a));
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int)(6 * density));
            progressParams.topMargin = (int)(20 * density);
            layout.addView(progress, progressParams);
            percent = text(activity, 14, 0xffddd2bf);
            LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            percentParams.topMargin = (int)(12 * density);
            layout.addView(percent, percentParams);
            addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        }

        /**
         * Adds the panel as an opaque, full-screen application panel window attached to the
         * activity's decor window token. FLAG_NOT_FOCUSABLE keeps key focus with the activity's
         * own window. Returns false, without adding anything, when WindowManager is missing or the
         * decor view has no token yet.
         */
        boolean show(Activity activity) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.OPAQUE);
            params.token = activity.getWindow().getDecorView().getWindowToken();
            if (windows == null || params.token == null) {
                return false;
            }
            // Copies the activity decor view's system UI visibility flags, so the panel asks for
            // the same system bar state as the window beneath it.
            setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            // From API 28 onward, lets the panel draw into display cutout areas on the short
            // edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            // addView can throw a runtime exception such as BadTokenException when the token is no
            // longer valid. remove clears any partial state and show reports failure.
            try {
                windows.addView(this, params);
            } catch (RuntimeException ignored) {
                remove();
                return false;
            }
            added = true;
            return true;
        }

        static TextView text(Context context, int size, int color) {
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(size);
            view.setTextColor(color);
            return view;
        }

        /**
         * Maps a locale to a TEXT row. Eight language codes match exactly, Chinese is split by
         * script or region, and everything else falls back to row 0. For example, zh-Hant gives 9,
         * zh_TW gives 9, zh_CN gives 8 and pt gives 0.
         */
        static int language(Locale locale) {
            String value = locale.getLanguage();
            String[] languages = {"en", "fr", "de", "es", "it", "ru", "ja", "ko"};
            for (int i = 0; i < languages.length; ++i) {
                if (value.equals(languages[i])) {
                    return i;
                }
            }
            if (value.equals("zh")) {
                String region = locale.getCountry();
                return locale.getScript().equals("Hant") ||
                    region.equals("TW") ||
                    region.equals("HK") ||
                    region.equals("MO") ? 9 : 8;
            }
            return 0;
        }

        /**
         * Cancels the queued tick before running, so repeated refreshes never stack into parallel
         * one-second loops.
         */
        void refresh() {
            removeCallbacks(this);
            run();
        }

        @Override
        public void run() {
            // Panels are only ever constructed with an Activity, so this cast holds.
            Activity activity = (Activity)getContext();
            if (activity.isFinishing() || activity.isDestroyed()) {
                detach(activity);
                return;
            }
            // A value of -1 means no shader count is known, and render then keeps the bar
            // indeterminate.
            int remaining = -1;
            if (stage != 1 && nativeAvailable) {
                try {
                    // High 32 bits: loading stage; low 32 bits: shaders remaining.
                    long state = nativeState();
                    // For example, a state of (4L << 32) | 300 gives nativeStage 4 and remaining
                    // 300.
                    int nativeStage = (int)(state >>> 32);
                    // Native stage 0 is treated as loading finished: the panel removes its window
                    // and returns before reposting, which ends the loop.
                    if (nativeStage == 0) {
                        detach(activity);
                        return;
                    }
                    // Native values of 1 or above 4 leave the caller's stage in place and provide
                    // no count.
                    if (nativeStage >= 2 && nativeStage <= 4) {
                        stage = nativeStage;
                        // The cast keeps the low 32 bits as a signed int. A negative result is
                        // treated by render as no count.
                        remaining = (int)state;
                    }
                } catch (UnsatisfiedLinkError ignored) {
                    // After this, every panel relies only on the caller's stage, and remaining
                    // stays -1.
                    nativeAvailable = false;
                }
            }
            render(remaining);
            // Reposts itself each second. The removeCallbacks calls in refresh, remove and
            // onDetachedFromWindow are what stop the loop.
            postDelayed(this, 1000);
        }

        /**
         * Worked example: a first count of 300 sets shaderTotal to 300, and the bar reads 0 of
         * 300, or 0%. A later count of 120 gives progress 180 and 60%. A count of 0 fills the bar
         * and shows 100%. Math.max(1, …) keeps the max above zero and prevents division by zero
         * when the first count seen is already 0.
         */
        void render(int remaining) {
            boolean shaders = stage == 4 && remaining >= 0;
            if (shaders) {
                // If the count grows after loading begins, the total grows with it, so the
                // percentage can step back.
                shaderTotal = Math.max(shaderTotal, remaining);
                progress.setIndeterminate(false);
                progress.setMax(Math.max(1, shaderTotal));
                progress.setProgress(remaining == 0 ? Math.max(1, shaderTotal) : shaderTotal - remaining);
            } else {
                progress.setIndeterminate(true);
            }
            // Stages 1 to 4 select columns 0 to 3. Stage 0 clamps to the first message.
            label.setText(TEXT[language][Math.max(0, Math.min(3, stage - 1))]);
            percent.setText(shaders ?
                Long.toString(remaining == 0 ?
                    100L :
                    100L * (shaderTotal - remaining) / Math.max(1, shaderTotal)) + "%" :
                "");
            // INVISIBLE rather than GONE keeps the percent line's height reserved, so the column
            // does not shift when the percentage appears.
            percent.setVisibility(shaders ? VISIBLE : INVISIBLE);
        }

        /**
         * May be called more than once. An IllegalArgumentException from removeViewImmediate for a
         * view the window manager does not hold is swallowed, and added is reset either way.
         */
        void remove() {
            removeCallbacks(this);
            if (added || getParent() != null) {
                try {
                    windows.removeViewImmediate(this);
                } catch (IllegalArgumentException ignored) {
                }
                added = false;
            }
        }

        /**
         * Stops polling whenever the window goes away by any route, not only through remove.
         */
        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(this);
            super.onDetachedFromWindow();
        }
    }
}

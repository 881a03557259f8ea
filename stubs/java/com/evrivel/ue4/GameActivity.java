/*
 * Stand-in for the game host's activity, the manifest's launcher. It loads the engine's library
 * and calls the layer where the game does; its menu stands in for the game's own menu, with one
 * button for each call that the engine makes into the layer.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class GameActivity extends Activity {
    static {
        System.loadLibrary("UE4");
    }

    private boolean started;
    private int token;

    /** The engine's start once the game data is there. */
    private final Runnable start = new Runnable() {
        @Override
        public void run() {
            if (started) return;
            started = true;
            MobileAndroid.recoverSaves(GameActivity.this);
            showMenu();
            // The engine loads its first level once the window is up, and reports that stage to
            // the loading overlay.
            getWindow().getDecorView().post(new Runnable() {
                @Override public void run() { MobileLoading.update(GameActivity.this, 3); }
            });
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MobileCache.resumeMainInit(this, start);
        MobileSettings.apply(this);
        MobileAndroid.attachBack(this);
    }

    @Override
    protected void onPause() {
        MobileAndroid.detachBack(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        MobileCache.detach(this, true);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!MobileAndroid.onBackPressed(this)) super.onBackPressed();
    }

    private void showMenu() {
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        addButton(menu, "Saves", new Runnable() {
            @Override public void run() { MobileAndroid.showFiles(GameActivity.this); }
        });
        addButton(menu, "Language", new Runnable() {
            @Override public void run() { MobileAndroid.showLanguage(GameActivity.this); }
        });
        addButton(menu, "Confirm", new Runnable() {
            @Override public void run() {
                ++token;
                MobileAndroid.showConfirmation(GameActivity.this, token, (token - 1) % 7 + 1,
                        MobileAndroid.startupLocale(GameActivity.this).getLanguage().equals("ru"));
            }
        });
        addButton(menu, "Vibrate", new Runnable() {
            @Override public void run() { MobileAndroid.vibrate(200, 60); }
        });
        setContentView(menu);
    }

    private void addButton(LinearLayout menu, String label, final Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { action.run(); }
        });
        menu.addView(button);
    }
}

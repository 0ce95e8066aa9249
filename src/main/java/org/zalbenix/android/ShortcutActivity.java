/*
 * Handles a home-screen shortcut for one game. If the game process is running and a task rooted at
 * MainActivity exists, that task comes to the front. Otherwise, when the extra names a known game,
 * MainActivity starts with that game's id to launch. The activity finishes in every case.
 */
package org.zalbenix.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public final class ShortcutActivity extends Activity {
    static final String GAME = "org.zalbenix.android.GAME";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        Game game = Game.fromId(getIntent().getStringExtra(GAME));
        // A running game takes priority over the request, so the named game is not launched while
        // any game task can be resumed.
        if (!returnToRunningGame() && game != null) {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra(MainActivity.LAUNCH, game.id)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finish();
    }

    private boolean returnToRunningGame() {
        ActivityManager manager = getSystemService(ActivityManager.class);
        // The game runs in its own process with the :game suffix, and an existing task is reused
        // only while that process is alive.
        String game = getPackageName() + ":game";
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        boolean running = processes != null && processes.stream()
                .anyMatch(process -> game.equals(process.processName));
        if (!running) return false;
        return manager.getAppTasks().stream()
                .anyMatch(task -> {
                    ComponentName base = task.getTaskInfo().baseActivity;
                    // The first task whose base activity is MainActivity is moved to the front,
                    // which ends the search.
                    if (base == null || !base.getClassName().equals(MainActivity.class.getName())) return false;
                    task.moveToFront();
                    return true;
                });
    }
}

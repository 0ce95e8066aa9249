package org.zalbenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared test data and steps: game folders, storage access, waits, settings rows, the game's runs. */
final class Fixtures {
    private Fixtures() {
    }

    /** A game folder that validates for the game: archive header, POPData.bf, sound files. */
    static File gameFolder(File folder, Game game) throws IOException {
        Files.createDirectories(new File(folder, "Sound").toPath());
        Files.write(new File(folder, game.archiveName).toPath(),
                new byte[] {'B', 'I', 'G', 0, (byte) game.archiveVersion, 0, 0, 0});
        Files.write(new File(folder, "POPData.bf").toPath(), new byte[] {1});
        for (String name : GameData.SOUND_FILES)
            Files.write(new File(folder, name).toPath(), new byte[] {1});
        return folder;
    }

    /** Writes the text to the path under the root, making the folders on the way. */
    static void write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), text);
    }

    static String read(File root, String path) throws IOException {
        return Files.readString(new File(root, path).toPath());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moved on by that many milliseconds. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; workers and the engine are real threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // About ten seconds; System.nanoTime is the sandbox's clock, which stands still here.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out");
    }

    /** The launcher's settings, which the game's process also writes. */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SettingsProvider.PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Saves the game's folder as the launcher does once the folder validates. */
    static void saveFolder(Game game, File folder) {
        preferences().edit().putString(MainActivity.scoped("folder", game), folder.getPath()).commit();
    }

    /** Mounts the external storage (Robolectric has none) and sets the all-files access. */
    static File storage(Context context, boolean filesAccess) {
        File storage = ShadowEnvironment.addExternalDir("storage");
        access(context, filesAccess);
        return storage;
    }

    /** Grants or denies the all-files access. */
    static void access(Context context, boolean filesAccess) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), filesAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Registers another app that handles the intent. */
    static void handle(Context context, Intent intent) {
        var info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** An exit of the game's process, as ActivityManager reports it; the trace a tombstone or null. */
    static void exit(Context context, int reason, String description, byte[] trace) {
        var exit = ApplicationExitInfoBuilder.newBuilder().setProcessName(context.getPackageName() + ":game")
                .setReason(reason).setDescription(description).setTimestamp(System.currentTimeMillis());
        if (trace != null)
            exit.setTraceInputStream(new ByteArrayInputStream(trace));
        shadowOf(context.getSystemService(ActivityManager.class)).addApplicationExitInfo(exit.build());
    }

    /**
     * Protobuf bytes, as in a tombstone: field numbers each followed by a value, a Number as a
     * varint, a String or byte[] (a nested message) length-delimited.
     */
    static byte[] proto(Object... fields) {
        var out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1];
            byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
                    : value instanceof byte[] ? (byte[]) value : null;
            long[] varints = bytes == null ? new long[] {(Integer) fields[i] << 3, ((Number) value).longValue()}
                    : new long[] {(Integer) fields[i] << 3 | 2, bytes.length};
            for (long v : varints) {
                for (; (v & ~0x7fL) != 0; v >>>= 7)
                    out.write((int) (v & 0x7f) | 0x80);
                out.write((int) v);
            }
            if (bytes != null)
                out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    /** The app's string. */
    static String text(int id, Object... arguments) {
        return RuntimeEnvironment.getApplication().getString(id, arguments);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's title, or null when there is no dialog. */
    static String title(AlertDialog dialog) {
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The latest dialog's message. */
    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Waits until the progress dialog now showing closes. */
    static void awaitProgress() throws InterruptedException {
        var progress = dialog();
        await(() -> !progress.isShowing());
    }

    /** The game's tile on the launcher's home. */
    static View tile(Activity launcher, Game game) {
        return launcher.getWindow().getDecorView().findViewWithTag(game.id);
    }

    /** Waits for the next activity that this one starts, which must be the target. */
    static IntentForResult started(Activity activity, Class<?> target) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(target.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Runs a shortcut's forwarder, which must start the launcher for the game; returns that intent. */
    static Intent forward(Intent shortcut, String game) {
        var forwarder = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
        Intent main = shadowOf(forwarder).getNextStartedActivityForResult().intent;
        assertTrue(forwarder.isFinishing());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(game, main.getStringExtra(MainActivity.LAUNCH));
        return main;
    }

    /** Asserts an intent's extras: names each followed by the value expected. */
    static void assertExtras(Intent intent, Object... extras) {
        for (int i = 0; i < extras.length; i += 2)
            assertEquals((String) extras[i], extras[i + 1], intent.getExtras().get((String) extras[i]));
    }

    /** Taps the game's tile and returns the intent that starts the game. */
    static Intent launch(Activity launcher, Game game) throws InterruptedException {
        tile(launcher, game).performClick();
        return started(launcher, GameActivity.class).intent;
    }

    /** Starts the game and waits until its own engine run has begun (an earlier test's run may linger). */
    static ActivityController<GameActivity> startGame(Intent intent) throws InterruptedException {
        var before = ShadowSDLActivity.arguments;
        var controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        // The engine resets its state for a run while holding this lock.
        await(() -> {
            synchronized (ShadowSDLActivity.class) {
                return ShadowSDLActivity.arguments != before;
            }
        });
        return controller;
    }

    /** Clicks the one view of the activity that shows this text or content description. */
    static void press(Activity activity, String text) {
        var found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
        idle();
    }

    /** Clicks the settings button of the launcher or the game and returns the settings screen. */
    static Dialog openSettings(Activity activity) {
        press(activity, text(R.string.settings));
        return screen();
    }

    /** The settings screen just opened. */
    static Dialog screen() {
        var screen = ShadowDialog.getLatestDialog();
        assertTrue(screen.isShowing());
        return screen;
    }

    /** The row of a settings screen with this title (its tag), or null. */
    static View row(Dialog screen, String title) {
        return screen.getWindow().getDecorView().findViewWithTag(title);
    }

    /** The value a settings row shows under its title, or null. */
    static String shown(Dialog screen, String title) {
        var row = (ViewGroup) row(screen, title);
        assertNotNull(title, row);
        return row.getChildCount() < 2 ? null : ((TextView) row.getChildAt(1)).getText().toString();
    }

    static void click(Dialog screen, String title) {
        View row = row(screen, title);
        assertNotNull(title, row);
        row.performClick();
        idle();
    }

    /** Clicks the row, then the item of the list it opens; returns the value the row then shows. */
    static String choose(Dialog screen, String title, int item) {
        click(screen, title);
        shadowOf(dialog()).clickOnItem(item);
        idle();
        return shown(screen, title);
    }
}

/*
 * Drives MainActivity under Robolectric as a user would. The tests cover the home tiles and their
 * status lines, the all-files-access prompt, the folder picker, what a launch installs and passes
 * to GameActivity, and the dialogs built from the game's result or the last recorded process exit.
 * They also cover shortcut intents. setUp registers a mounted primary volume at the fixture
 * storage root, so the picker lists folders made there. Each test then calls start(), and tap,
 * pick, game and state act on the activity that start() built.
 */
package org.zalbenix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalbenix.android.Fixtures.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

/** The launcher's jobs, driven as a user would: tiles, dialogs, the picker, the game's result, shortcuts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class LauncherTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private File storage;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        storage = storage(app, true);
        // Registers the storage root as a mounted primary volume so that StorageManager reports it
        // to the activity.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", storage, "Storage", UserHandle.getUserHandleForUid(Process.myUid()), Environment.MEDIA_MOUNTED).build());
    }

    @Test
    public void homeShowsEachTileStateAndRefreshesOnResume() throws Exception {
        // Three tile states come from three setups. The Two Thrones folder lacks Sound.FAT, the
        // Warrior Within path was never created, and Sands of Time has no saved folder.
        File t2t = folder("t2t", Game.THE_TWO_THRONES);
        Files.delete(new File(t2t, "Sound/Sound.FAT").toPath());
        saveFolder(Game.WARRIOR_WITHIN, new File(storage, "gone"));
        saveFolder(Game.THE_TWO_THRONES, t2t);
        start(new Intent());
        assertEquals(text(R.string.tile_setup), state(Game.SANDS_OF_TIME));
        assertEquals(text(R.string.tile_folder_missing), state(Game.WARRIOR_WITHIN));
        assertEquals(text(R.string.tile_missing, "Sound/Sound.FAT"), state(Game.THE_TWO_THRONES));

        // Removing three files makes the tile name the first one and count the rest, as in "and 2
        // more files".
        File sot = folder("sot", Game.SANDS_OF_TIME);
        for (String name : new String[] {"Sound/Sound.FAT", "Sound/Sound.BIG", "Sound/SoundLocal.FAT"})
            Files.delete(new File(sot, name).toPath());
        saveFolder(Game.SANDS_OF_TIME, sot);
        saveFolder(Game.WARRIOR_WITHIN, folder("ww", Game.WARRIOR_WITHIN));
        gameFolder(t2t, Game.THE_TWO_THRONES);
        // mkdir returns true, so the fixture had no Video folder. With one added, The Two Thrones
        // shows its plain description, while the Warrior Within folder still gets tile_no_video.
        assertTrue(new File(t2t, "Video").mkdir());
        // Pausing and resuming, without recreating the activity, is enough to refresh every tile.
        controller.pause().resume();
        assertEquals("Missing Sound/Sound.FAT and 2 more files", state(Game.SANDS_OF_TIME));
        assertEquals(text(R.string.tile_no_video), state(Game.WARRIOR_WITHIN));
        assertEquals(text(R.string.tile_description), state(Game.THE_TWO_THRONES));

        openSettings(activity);
    }

    @Test
    public void gameFolderAsksAccessThenPicksAndValidates() throws Exception {
        File bad = folder("bad", Game.SANDS_OF_TIME);
        // A prince.bf starting with BIX makes validation report an invalid archive.
        Files.write(new File(bad, "prince.bf").toPath(), new byte[] {'B', 'I', 'X', 0, 37, 0, 0, 0});
        access(app, false);
        start(new Intent());
        // Both rounds return RESULT_CANCELED from settings, yet only the denied round shows a
        // toast. The outcome follows the access actually granted, not the result code.
        for (boolean granted : new boolean[] {false, true}) {
            tap(Game.SANDS_OF_TIME);
            assertEquals(text(R.string.files_access_title), title(dialog()));
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
            assertEquals("package:org.zalbenix.android", settings.getDataString());
            access(app, granted);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
            idle();
            if (!granted)
                assertEquals(text(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        }
        pick("bad");
        // Validation finishes later, so the test waits for the error dialog's title.
        await(() -> text(R.string.folder_error_title).equals(title(dialog())));
        assertEquals(text(R.string.invalid_archive), message());
        // A folder that fails validation is not saved.
        assertNull(preferences().getString(MainActivity.scoped("folder", Game.SANDS_OF_TIME), null));

        File good = folder("good", Game.SANDS_OF_TIME);
        tap(Game.SANDS_OF_TIME);
        // A valid folder is saved as its canonical path and the game starts straight away.
        pick("good");
        assertNotNull(game());
        assertEquals(text(R.string.folder_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(good.getCanonicalPath(), preferences().getString(MainActivity.scoped("folder", Game.SANDS_OF_TIME), null));
    }

    @Test
    public void launchInstallsBundledFilesAppliesPresetAndPassesExtras() throws Exception {
        // The global render height is 720, but the per-game render-height.sot of 540 is what
        // reaches the game (see RENDER_HEIGHT below).
        preferences().edit().putString("graphics-preset", "low").putBoolean("touch-controls", false)
                .putBoolean("touch-controls-always", true).putInt("touch-controls-size", 130)
                .putInt("touch-controls-opacity", 40).putString("touch-controls-layout", "{}")
                .putBoolean("touch-controls-haptics", false).putBoolean("touch-controls-static-stick", true)
                .putBoolean("touch-controls-swipe-camera", true).putBoolean("show-fps", true)
                .putInt("render-height", 720).putInt("render-height.sot", 540).putInt("fps-limit", 30).commit();
        // Canonical, because DATA_DIRECTORY and the applied-preset record both use the canonical
        // path.
        File folder = folder("sot", Game.SANDS_OF_TIME).getCanonicalFile();
        start(new Intent());
        tap(Game.SANDS_OF_TIME);
        // With no folder saved and access already available, tapping the tile goes straight to the
        // picker.
        assertEquals(text(R.string.choose_folder), title(dialog()));
        pick("sot");
        Intent game = game();

        // Each pair gives a target folder in the game directory and an asset path. substring keeps
        // the leading slash, so "languages/english.ini" lands at "Languages/english.ini" and must
        // match the source asset byte for byte.
        for (String[] file : new String[][] {{"Languages", "languages/english.ini"},
                {"Fonts", "fonts/DejaVuSansMono-Oblique.ttf"}, {"layouts", "layouts/touch.json"}}) {
            String name = file[1].substring(file[1].indexOf('/'));
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets", file[1]).toPath()),
                    Files.readAllBytes(new File(folder, file[0] + name).toPath()));
        }
        String ini = read(folder, "settings.ini");
        // The global "low" preset was written into settings.ini before the launch.
        assertTrue(ini, GraphicsPreset.LOW.matches(ini, Game.SANDS_OF_TIME));
        assertEquals("low:" + folder, preferences().getString("graphics-preset-applied.sot", null));

        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertExtras(game, GameActivity.GAME, "sot", GameActivity.DATA_DIRECTORY, folder.getPath(),
                GameActivity.TOUCH_CONTROLS, false, GameActivity.TOUCH_CONTROLS_ALWAYS, true,
                GameActivity.TOUCH_CONTROLS_SIZE, 130, GameActivity.TOUCH_CONTROLS_OPACITY, 40,
                GameActivity.TOUCH_CONTROLS_LAYOUT, "{}", GameActivity.TOUCH_CONTROLS_HAPTICS, false,
                GameActivity.TOUCH_CONTROLS_STATIC_STICK, true, GameActivity.TOUCH_CONTROLS_SWIPE_CAMERA, true,
                GameActivity.SHOW_FPS, true, GameActivity.RENDER_HEIGHT, 540, GameActivity.FPS_LIMIT, 30);
        assertFalse(game.hasExtra(GameActivity.GPU_DRIVER));
    }

    @Test
    public void gameResultAndDeadProcessShowDialogs() throws Exception {
        saveFolder(Game.WARRIOR_WITHIN, folder("ww", Game.WARRIOR_WITHIN));
        start(new Intent());
        // The returned intent is the key used to feed the game's results back to the activity.
        Intent game = launch(activity, Game.WARRIOR_WITHIN);
        // An OK result with an exit code and a failure text gives the "stopped" dialog. Its
        // message joins the two strings with a blank line.
        shadowOf(activity).receiveResult(game, Activity.RESULT_OK, new Intent()
                .putExtra(GameActivity.EXIT_CODE, 1).putExtra(GameActivity.FAILURE, "Engine initialization failed"));
        assertEquals(text(R.string.game_stopped_title), title(dialog()));
        assertEquals(text(R.string.game_stopped, 1) + "\n\n" + text(R.string.failure_reason, "Engine initialization failed"),
                message());

        // With a cancelled result and no extras, the dialog comes from the recorded process exit
        // instead; a low-memory exit gives exit_low_memory.
        exit(app, ApplicationExitInfo.REASON_LOW_MEMORY, null, null);
        shadowOf(activity).receiveResult(game, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.game_closed_title), title(dialog()));
        assertEquals(text(R.string.exit_low_memory), message());

        // proto builds nested messages from field-number and value pairs. The expected text below
        // uses the signal, its code, the library's file name without its path, and the function
        // with offset 16.
        byte[] frame = proto(4, "main", 5, 16, 6, "/data/app/lib/arm64/libzalbenix.so");
        byte[] thread = proto(1, 7, 2, "SDLThread", 4, frame);
        exit(app, ApplicationExitInfo.REASON_CRASH_NATIVE, null,
                proto(10, proto(1, 11, 2, "SIGSEGV", 4, "SEGV_MAPERR"), 16, proto(1, 7, 2, thread)));
        shadowOf(activity).receiveResult(game, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.game_closed_title), title(dialog()));
        assertEquals(text(R.string.exit_crashed, "SIGSEGV (SEGV_MAPERR) in libzalbenix.so (main+16)"),
                message());
    }

    @Test
    public void shortcutLaunchesItsGame() throws Exception {
        // The same wrapped intent a pinned shortcut would deliver, for a game whose folder is
        // saved, so it launches directly.
        Intent forward = forward(new Intent().putExtra(ShortcutActivity.GAME, "ww"), "ww");

        saveFolder(Game.WARRIOR_WITHIN, folder("ww", Game.WARRIOR_WITHIN));
        start(forward);
        assertEquals("ww", game().getStringExtra(GameActivity.GAME));
        AlertDialog before = dialog();
        // An unknown LAUNCH value leaves the current dialog in place and opens nothing new.
        controller.newIntent(new Intent().putExtra(MainActivity.LAUNCH, "nope"));
        idle();
        assertEquals(before, dialog());
        // LAUNCH for a game with no saved folder opens the picker, and no activity is started.
        controller.newIntent(new Intent().putExtra(MainActivity.LAUNCH, "sot"));
        AlertDialog picker = dialog();
        assertEquals(text(R.string.choose_folder), title(picker));
        await(() -> picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private void start(Intent intent) {
        // setClass points the test's intent at MainActivity, and setup() resumes the activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        activity = controller.get();
    }

    private File folder(String name, Game game) throws Exception {
        // Made under the registered storage root so the picker can list the folder by name.
        return gameFolder(new File(storage, name), game);
    }

    private void tap(Game game) {
        tile(activity, game).performClick();
        idle();
    }

    private String state(Game game) {
        // The status line is the tile's third child; this depends on the tile's view order.
        return ((TextView) ((ViewGroup) tile(activity, game)).getChildAt(2)).getText().toString();
    }

    private Intent game() throws InterruptedException {
        return started(activity, GameActivity.class).intent;
    }

    /** In the open folder picker: the named folder of the storage root, then "Use this folder". */
    private void pick(String name) throws InterruptedException {
        AlertDialog picker = dialog();
        assertEquals(text(R.string.choose_folder), title(picker));
        View use = picker.getButton(DialogInterface.BUTTON_POSITIVE);
        // Waits for the first listing to load before searching it.
        await(use::isEnabled);
        ListView list = find(picker.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItemAtPosition(i)))
                list.performItemClick(null, i, i);
        await(use::isEnabled);
        use.performClick();
    }

    /**
     * Depth-first search that returns the first ListView found, or null if the tree has none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView list)
            return list;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView list = find(group.getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }
}

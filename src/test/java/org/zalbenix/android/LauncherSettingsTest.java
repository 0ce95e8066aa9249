/*
 * Drives MainActivity's settings dialogs through the Fixtures helpers. The settings for all games
 * open from openSettings, and the settings for one game open with a long click on its tile. The
 * choices are then checked in the launch Intent extras, in SharedPreferences and in the game
 * folder's settings.ini. setUp gives each test a saved Sands of Time folder and a resumed
 * activity. The screen field holds whichever dialog open() showed last, and choose, click and
 * shown act on it, so each test calls open first.
 */
package org.zalbenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalbenix.android.Fixtures.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.Display;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;

/** The launcher's settings rows, driven as a user would, and what the next launch receives. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class LauncherSettingsTest {
    private static final Game SOT = Game.SANDS_OF_TIME;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File folder;
    /**
     * Set only by open(); null until a test opens a settings screen.
     */
    private Dialog screen;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The temporary name keeps each run's folder distinct under the app storage. The folder is
        // saved before the activity is built, so the activity starts with the game already set up.
        folder = gameFolder(Files.createTempDirectory(storage(app, true).toPath(), "sot").toFile(), SOT);
        saveFolder(SOT, folder);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Robolectric's display lists no modes, unlike a device's.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, activity.getDisplay().getMode());
    }

    @Test
    public void allGamesValues() throws Exception {
        open(null);
        // Row indices count from the top of each option list. In the per-game rows, index 0 is
        // "Same as all games", which shifts the values, so index 2 there is 900p.
        assertEquals("720p (1280 × 720)", choose(screen, "Resolution", 2));
        assertEquals("30 fps", choose(screen, "Frame-rate limit", 1));
        click(screen, "Frame counter");
        assertEquals("On", shown(screen, "Frame counter"));
        assertEquals("Low", choose(screen, "Graphics preset", 4));
        assertExtras(launch(), GameActivity.RENDER_HEIGHT, 720, GameActivity.FPS_LIMIT, 30, GameActivity.SHOW_FPS, true);
        // The applied preset is recorded under a per-game key as the preset name, a colon, then
        // the folder path.
        assertEquals("low:" + folder, preferences().getString("graphics-preset-applied.sot", null));
    }

    @Test
    public void perGameValues() throws Exception {
        open(null);
        choose(screen, "Resolution", 2);
        choose(screen, "Frame-rate limit", 1);
        // Dismissed so that the per-game screen opened next becomes the only screen being driven.
        screen.dismiss();
        open(SOT);
        assertEquals("900p (1600 × 900)", choose(screen, "Resolution (this game)", 2));
        assertEquals("45 fps", choose(screen, "Frame-rate limit (this game)", 4));
        assertEquals("Medium", choose(screen, "Graphics preset (this game)", 3));
        // Choosing a preset updates the Shadows row later, so the test waits for Medium before
        // overriding it.
        await(() -> shown(screen, "Shadows").equals("Medium"));
        assertEquals("High", choose(screen, "Shadows", 2));
        // The per-game values, 900 and 45, win over the global 720 and 30 chosen earlier.
        assertExtras(launch(), GameActivity.RENDER_HEIGHT, 900, GameActivity.FPS_LIMIT, 45);
        // The Shadows choice is written to settings.ini as "high", while the applied-preset record
        // still says medium.
        assertEquals("high", new IniFile(read(folder, "settings.ini")).get("video", "shadow_quality"));
        assertEquals("medium:" + folder, preferences().getString("graphics-preset-applied.sot", null));
        // Choosing "Same as all games" removes the scoped preference rather than storing a value.
        // The next launch therefore falls back to the global 720 and 30.
        for (String row : new String[] {"Resolution", "Frame-rate limit", "Graphics preset"})
            assertEquals("Same as all games", choose(screen, row + " (this game)", 0));
        for (String key : new String[] {"render-height", "fps-limit", "graphics-preset"})
            assertFalse(key, preferences().contains(MainActivity.scoped(key, SOT)));
        assertExtras(launch(), GameActivity.RENDER_HEIGHT, 720, GameActivity.FPS_LIMIT, 30);
    }

    @Test
    public void gameOptionsInSettingsIni() throws Exception {
        open(SOT);
        // The Fog row's text carries more after On or Off, so only its start is compared.
        assertTrue(shown(screen, "Fog").startsWith("On"));
        click(screen, "Fog");
        assertTrue(shown(screen, "Fog").startsWith("Off"));
        assertEquals("Off", choose(screen, "Shadows", 0));
        var ini = new IniFile(read(folder, "settings.ini"));
        // Fog and Shadows are stored in the video section as "false" and "none".
        assertEquals("false", ini.get("video", "fog_enabled"));
        assertEquals("none", ini.get("video", "shadow_quality"));
    }

    @Test
    public void touchControlsAndEditor() throws Exception {
        open(null);
        assertEquals("Always", choose(screen, "Show touch controls", 1));
        // Size option 0 ("Small") arrives at the game as 85, and opacity 50% arrives as 50.
        assertEquals("Small", choose(screen, "Size", 0));
        assertEquals("50%", choose(screen, "Opacity", 0));
        // Each toggle is flipped once from its default: Vibration ends Off, while the fixed stick
        // and swipe camera end On.
        for (String toggle : new String[] {"Vibration", "Fixed movement stick", "Swipe to move the camera"})
            click(screen, toggle);
        assertEquals("Off", shown(screen, "Vibration"));
        assertEquals("On", shown(screen, "Swipe to move the camera"));
        // No layout extra is sent while the default layout is in use.
        assertExtras(launch(), GameActivity.TOUCH_CONTROLS, true, GameActivity.TOUCH_CONTROLS_ALWAYS, true,
                GameActivity.TOUCH_CONTROLS_SIZE, 85, GameActivity.TOUCH_CONTROLS_OPACITY, 50,
                GameActivity.TOUCH_CONTROLS_HAPTICS, false, GameActivity.TOUCH_CONTROLS_STATIC_STICK, true,
                GameActivity.TOUCH_CONTROLS_SWIPE_CAMERA, true, GameActivity.TOUCH_CONTROLS_LAYOUT, null);

        assertEquals("Default", shown(screen, "Edit layout"));
        IntentForResult edit = edit();
        // The editor receives the current size, opacity and haptics so that it can draw controls
        // as the game will.
        assertExtras(edit.intent, TouchLayoutEditor.SIZE, 85, TouchLayoutEditor.OPACITY, 50, TouchLayoutEditor.HAPTICS, false);
        // A custom layout that moves one control. Its JSON is returned as the editor's result.
        String layout = new TouchLayout.Custom().with(TouchLayout.Control.START,
                new TouchLayout.Placement(0.1f, 0.1f, 1.2f)).toJson();
        // Feeds back an OK result, as if the editor had saved.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra(TouchLayoutEditor.LAYOUT, layout));
        idle();
        assertEquals("Custom", shown(screen, "Edit layout"));
        // The layout JSON is stored verbatim and passed unchanged to the next launch.
        assertEquals(layout, preferences().getString("touch-controls-layout", null));
        assertEquals(layout, launch().getStringExtra(GameActivity.TOUCH_CONTROLS_LAYOUT));

        edit = edit();
        assertEquals(layout, edit.intent.getStringExtra(TouchLayoutEditor.LAYOUT));
        // Runs the real editor with the launcher's intent. Reset all followed by Save finishes it,
        // and its actual result is forwarded to the launcher.
        var editor = Robolectric.buildActivity(TouchLayoutEditor.class, edit.intent).setup().get();
        press(editor, "Reset all");
        press(editor, "Save");
        assertTrue(editor.isFinishing());
        shadowOf(activity).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        assertEquals("Default", shown(screen, "Edit layout"));
        // Saving a reset layout removes the preference rather than storing default JSON, so the
        // launch has no layout extra again.
        assertFalse(preferences().contains("touch-controls-layout"));
        assertNull(launch().getStringExtra(GameActivity.TOUCH_CONTROLS_LAYOUT));
    }

    @Test
    public void shortcut() throws Exception {
        var shortcuts = activity.getSystemService(ShortcutManager.class);
        // Pinning is enabled on the shadow so that the row's pin request goes through.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        open(SOT);
        click(screen, "Add to home screen");
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        var pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("Sands of Time", pinned.getShortLabel().toString());
        // The pinned intent goes through forward and newIntent, which reach the running activity
        // the way a home-screen tap would.
        controller.newIntent(forward(pinned.getIntent(), "sot"));
        assertEquals("sot", started(activity, GameActivity.class).intent.getStringExtra(GameActivity.GAME));
    }

    @Test
    public void updateCheck() throws Exception {
        open(null);
        click(screen, "Check for updates now");
        assertTrue(dialog().isShowing());
        assertEquals("No update is available.", message());
    }

    /**
     * With null, this opens the screen for all games. With a game, it long-clicks that game's
     * tile, and idle lets the dialog show before screen() picks it up.
     */
    private void open(Game game) {
        if (game == null) {
            screen = openSettings(activity);
            return;
        }
        tile(activity, game).performLongClick();
        idle();
        screen = screen();
    }

    /**
     * Clicks Edit layout, then returns the editor start so that tests can feed a result back. It
     * also checks that the start used REQUEST_LAYOUT.
     */
    private IntentForResult edit() throws InterruptedException {
        click(screen, "Edit layout");
        IntentForResult edit = started(activity, TouchLayoutEditor.class);
        assertEquals(MainActivity.REQUEST_LAYOUT, edit.requestCode);
        return edit;
    }

    private Intent launch() throws InterruptedException {
        return Fixtures.launch(activity, SOT);
    }
}

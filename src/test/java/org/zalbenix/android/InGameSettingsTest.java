/*
 * Robolectric tests of the settings dialog opened from inside a running game: each row must change
 * the engine at once and save its value in the launcher's preferences. open() writes a
 * settings.ini with fog enabled, starts the game through GameActivityTest.play, opens the dialog
 * and waits until the fog row exists. Engine calls are checked through the log lines tagged
 * "Engine", and saved values by polling preferences until they match; the layout test also runs
 * TouchLayoutEditor and feeds its result back to the game.
 */
package org.zalbenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalbenix.android.Fixtures.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The in-game settings: each row changes the running game and is saved into launcher-settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class InGameSettingsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private File folder;
    private Dialog screen;

    @Before
    public void open() throws Exception {
        folder = gameFolder(temp.newFolder("game"), Game.SANDS_OF_TIME);
        // Fog starts enabled, so the single click on the fog row later must turn it off.
        write(folder, "settings.ini", "[video]\nfog_enabled = true\n");
        controller = GameActivityTest.play(folder);
        game = controller.get();
        // Lets the looper settle after the first frame before the settings button is used.
        idle(300);
        screen = openSettings(game);
        await(() -> row(screen, text(R.string.option_fog)) != null);
    }

    @After
    public void quit() {
        controller.destroy();
    }

    private void saved(String key, Object value) throws InterruptedException {
        // Polls because saving happens after the click; equals() is type-sensitive, so 720 must be
        // stored as an Integer and "low" as a String.
        await(() -> value.equals(preferences().getAll().get(key)));
    }

    private static boolean reached(String call) {
        // Matches on the prefix, so the logged arguments after it may hold more.
        return ShadowLog.getLogsForTag("Engine").stream().anyMatch(log -> log.msg.startsWith(call));
    }

    @Test
    public void rowsChangeTheRunningGameAndAreSaved() throws Exception {
        // Option 2 reads 720 of 1280×720; when the surface then reports 1280×720, the engine is
        // told the new size and the display is applied again.
        assertEquals(text(R.string.resolution_scaled, 720, 1280, 720), choose(screen, text(R.string.resolution), 2));
        var surface = (RenderSurface) GameActivityTest.layout(game).getChildAt(0);
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(1, 1280, 720);
        assertTrue(reached("nativeSetSurfaceSize[1280, 720]"));
        assertTrue(reached("nativeApplyDisplay"));
        // Per-game keys end in the game's suffix, here ".sot".
        saved("render-height.sot", 720);

        choose(screen, text(R.string.fps_limit), 0);
        assertTrue(reached("nativeSetFrameRateLimit[0]"));
        saved("fps-limit.sot", 0);

        assertEquals(text(R.string.graphics_low), choose(screen, text(R.string.graphics_title), 2));
        assertTrue(reached("nativeSetVideo[[shadow_quality, special_effects_quality"));
        saved("graphics-preset.sot", "low");
        // The applied preset is saved together with the game folder's path, as "low:" followed by
        // the folder.
        saved("graphics-preset-applied.sot", "low:" + folder);

        click(screen, text(R.string.option_fog));
        assertTrue(reached("nativeSetVideo[[fog_enabled], [false]]"));

        click(screen, text(R.string.fps_counter_title));
        // With the counter shown, the layout has four children (surface, controls, counter,
        // settings button); turning it off leaves three.
        assertEquals(3, GameActivityTest.layout(game).getChildCount());
        saved("show-fps", false);

        choose(screen, text(R.string.touch_controls_show), 2);
        assertEquals(View.GONE, GameActivityTest.controls(game).getVisibility());
        saved("touch-controls", false);
        choose(screen, text(R.string.touch_controls_size), 0);
        // Option 0 of size saves 85, and option 0 of opacity saves 50.
        saved("touch-controls-size", 85);
        choose(screen, text(R.string.touch_controls_opacity), 0);
        saved("touch-controls-opacity", 50);
        click(screen, text(R.string.touch_controls_haptics));
        saved("touch-controls-haptics", false);
        click(screen, text(R.string.touch_controls_static_stick));
        saved("touch-controls-static-stick", true);
        click(screen, text(R.string.touch_controls_swipe_camera));
        saved("touch-controls-swipe-camera", true);
    }

    @Test
    public void layoutEditorRoundTrip() throws Exception {
        click(screen, text(R.string.layout_edit));
        var request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(InGameSettings.LAYOUT_REQUEST, request.requestCode);
        var editor = Robolectric.buildActivity(TouchLayoutEditor.class, request.intent).setup().get();
        var preview = GameActivityTest.layout(editor).getChildAt(1);
        // The editor's preview draws the layout with the map button, so its geometry is built with
        // map true.
        var south = GameActivityTest.geometry(preview, true).south;
        GameActivityTest.touch(preview, MotionEvent.ACTION_DOWN, south.x, south.y);
        // Dragging the south button 60 pixels to the left is expected to save it with a negative
        // x.
        GameActivityTest.touch(preview, MotionEvent.ACTION_MOVE, south.x - 60, south.y);
        GameActivityTest.touch(preview, MotionEvent.ACTION_UP, south.x - 60, south.y);
        press(editor, text(R.string.layout_save));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        String layout = result.getStringExtra(TouchLayoutEditor.LAYOUT);
        assertNotNull(layout);
        assertTrue(layout, layout.startsWith("{\"south\":{\"x\":-"));

        // Feeding the editor's result back to the game saves the layout string unchanged and marks
        // the row as custom.
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, result);
        saved("touch-controls-layout", layout);
        assertEquals(text(R.string.layout_custom), shown(screen, text(R.string.layout_edit)));
    }
}

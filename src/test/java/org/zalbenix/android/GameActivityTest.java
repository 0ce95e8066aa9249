/*
 * Robolectric tests that start GameActivity with a real game folder and check its surface, touch
 * controls, frame counter, settings button and the result it returns on exit. play() starts the
 * activity through Fixtures and returns only once ShadowSDLActivity has counted a presented frame,
 * so the engine is running before any assertion. Views are found by position in the root layout:
 * child 0 is the render surface, child 1 the touch controls, child 2 the frame counter and the
 * last child the settings button. The static helpers are shared with InGameSettingsTest, and
 * quit() destroys whatever controller a test left running.
 */
package org.zalbenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalbenix.android.Fixtures.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The game as the launcher starts it: surface, touch controls, frame counter, settings button, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Set by startGame() or by a test directly; quit() reads it, and it stays null in any test
     * that never starts a game.
     */
    private ActivityController<GameActivity> controller;

    /**
     * SHOW_FPS true makes the counter exist, and FPS_LIMIT 60 is expected back as the
     * "--fps-limit" "60" pair in the engine arguments.
     */
    static Intent intent(File folder) {
        return new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(GameActivity.GAME, Game.SANDS_OF_TIME.id)
                .putExtra(GameActivity.DATA_DIRECTORY, folder.getPath())
                .putExtra(GameActivity.SHOW_FPS, true)
                .putExtra(GameActivity.FPS_LIMIT, 60);
    }

    /** Starts the game on a valid folder and waits until the engine presents frames. */
    static ActivityController<GameActivity> play(File folder) throws InterruptedException {
        var controller = Fixtures.startGame(intent(folder));
        // Waiting for a presented frame means the surface and controls have been laid out, so
        // geometry() reads a nonzero width and height.
        await(() -> ShadowSDLActivity.presentedFrames > 0);
        return controller;
    }

    private GameActivity startGame() throws Exception {
        controller = play(gameFolder(temp.newFolder("game"), Game.SANDS_OF_TIME));
        return controller.get();
    }

    @After
    public void quit() {
        // A game that has already ended on its own, as in engineFailureIsReportedFromItsLog, is
        // skipped so it is not destroyed a second time.
        if (controller != null && !controller.get().isDestroyed())
            controller.destroy();
    }

    static ViewGroup layout(Activity game) {
        // The content frame's first child is the game's own root layout, and every other index
        // used by these tests counts within it.
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    static TouchControls controls(Activity game) {
        // Index 1 sits directly above the render surface at index 0, so a change in the order in
        // which children are added breaks every lookup here.
        return (TouchControls) layout(game).getChildAt(1);
    }

    /** The default touch layout of the view's size, with or without the map button. */
    static TouchLayout geometry(View controls, boolean map) {
        // The layout is computed from the view's current size and density, so its circles land
        // where the view draws them; it must only be called after layout, while width and height
        // are nonzero.
        return new TouchLayout(controls.getWidth(), controls.getHeight(),
                controls.getResources().getDisplayMetrics().density, 100, 0, 0, 0, 0, map);
    }

    static void touch(View view, int action, float x, float y) {
        // Using the same uptime as both down time and event time gives a single-pointer event that
        // starts now.
        long now = SystemClock.uptimeMillis();
        var event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Obtained events come from a shared pool, so each one is returned once it has been
        // dispatched.
        event.recycle();
    }

    static void tap(View view, TouchLayout.Circle button) {
        // A tap is a down and an up at the circle's centre, with no move in between.
        touch(view, MotionEvent.ACTION_DOWN, button.x, button.y);
        touch(view, MotionEvent.ACTION_UP, button.x, button.y);
    }

    static ImageView settingsButton(Activity game) {
        var layout = layout(game);
        return (ImageView) layout.getChildAt(layout.getChildCount() - 1);
    }

    @Test
    public void touchControlsDrawAndDriveTheStick() throws Exception {
        var game = startGame();
        assertTrue(layout(game).getChildAt(0) instanceof RenderSurface);
        var controls = controls(game);
        assertEquals(View.VISIBLE, controls.getVisibility());
        var stick = geometry(controls, false).leftStick;
        var bitmap = Bitmap.createBitmap(controls.getWidth(), controls.getHeight(), Bitmap.Config.ARGB_8888);
        controls.draw(new Canvas(bitmap));
        // Shifting the pixel right by 24 leaves its alpha byte: the stick's centre must be drawn
        // with some opacity, while a point three quarters across at mid height stays fully
        // transparent.
        assertNotEquals(0, bitmap.getPixel((int) stick.x, (int) stick.y) >>> 24);
        assertEquals(0, bitmap.getPixel(controls.getWidth() * 3 / 4, controls.getHeight() / 2) >>> 24);

        touch(controls, MotionEvent.ACTION_DOWN, stick.x, stick.y);
        // Dragging twice the radius to the right goes past the stick's edge, so X is clamped at
        // Short.MAX_VALUE (32767) and Y stays 0.
        touch(controls, MotionEvent.ACTION_MOVE, stick.x + stick.radius * 2, stick.y);
        assertEquals(Short.MAX_VALUE, ShadowSDLActivity.leftX);
        assertEquals(0, ShadowSDLActivity.leftY);
        // Lifting the finger must return the axis to 0 even though the finger is still far from
        // the centre.
        touch(controls, MotionEvent.ACTION_UP, stick.x + stick.radius * 2, stick.y);
        assertEquals(0, ShadowSDLActivity.leftX);
    }

    @Test
    public void frameCounterShowsPresentedFrames() throws Exception {
        var game = startGame();
        var counter = (TextView) layout(game).getChildAt(2);
        // Before a full measuring interval has passed, the counter shows the format filled with 0.
        assertEquals(game.getString(R.string.fps_counter, 0), counter.getText().toString());
        await(() -> ShadowSDLActivity.presentedFrames > 10);
        idle(500);
        // Stripping every non-digit leaves only the number, for example "60" from a text such as
        // "60 FPS".
        int fps = Integer.parseInt(counter.getText().toString().replaceAll("\\D", ""));
        assertTrue("fps " + fps, fps > 0);
        // The list must match exactly, so a launch without a GPU driver adds no "--vulkan-driver"
        // argument.
        assertEquals(List.of("--data-dir", game.getIntent().getStringExtra(GameActivity.DATA_DIRECTORY), "--fps-limit", "60"),
                ShadowSDLActivity.arguments);
    }

    @Test
    public void settingsButtonFollowsTheMenu() throws Exception {
        var game = startGame();
        var button = settingsButton(game);
        // The button's visibility settles only after the main looper has run, so each check comes
        // after 300 ms of idling.
        idle(300);
        assertEquals(game.getString(R.string.settings), button.getContentDescription());
        assertEquals(View.VISIBLE, button.getVisibility());
        var controls = controls(game);
        tap(controls, geometry(controls, false).start);
        // Right after the tap the shadow's menuOpen flag is still false; the button disappears
        // only after the idle that follows.
        assertFalse(ShadowSDLActivity.menuOpen);
        idle(300);
        assertEquals(View.GONE, button.getVisibility());
        tap(controls, geometry(controls, false).start);
        idle(300);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Opening the in-game settings also hides the button.
        openSettings(game);
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void backQuitsAndReportsTheExit() throws Exception {
        var game = startGame();
        game.onBackPressed();
        await(game::isFinishing);
        // A normal exit still reports RESULT_OK, with exit code 0, PRESENTED true and no FAILURE
        // extra.
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        var result = shadowOf(game).getResultIntent();
        assertExtras(result, GameActivity.EXIT_CODE, 0, GameActivity.PRESENTED, true);
        assertFalse(result.hasExtra(GameActivity.FAILURE));
    }

    @Test
    public void engineFailureIsReportedFromItsLog() throws Exception {
        var folder = temp.newFolder("empty");
        // play() is not used because an empty folder never presents a frame, so waiting for one
        // would never end.
        controller = Fixtures.startGame(intent(folder));
        var game = controller.get();
        await(game::isFinishing);
        var result = shadowOf(game).getResultIntent();
        // The failure text is expected verbatim and ends with the folder's path.
        assertExtras(result, GameActivity.EXIT_CODE, 1, GameActivity.PRESENTED, false,
                GameActivity.FAILURE, "Engine initialization failed: no game archive in " + folder);
    }
}

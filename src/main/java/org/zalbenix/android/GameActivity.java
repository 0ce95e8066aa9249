package org.zalbenix.android;

import android.app.GameManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * Hosts the native game on an SDL surface, with touch controls, a frame rate
 * counter and an in-game settings panel on top, and reports the game's exit
 * back to the launcher.
 */
public final class GameActivity extends SDLActivity {
	static final String GAME = "org.zalbenix.android.GAME";
	static final String DATA_DIRECTORY = "org.zalbenix.android.DATA_DIRECTORY";
	static final String GPU_DRIVER = "org.zalbenix.android.GPU_DRIVER";
	static final String EXIT_CODE = "org.zalbenix.android.EXIT_CODE";
	static final String FAILURE = "org.zalbenix.android.FAILURE";
	static final String PRESENTED = "org.zalbenix.android.PRESENTED";
	static final String TOUCH_CONTROLS = "org.zalbenix.android.TOUCH_CONTROLS";
	static final String TOUCH_CONTROLS_ALWAYS = "org.zalbenix.android.TOUCH_CONTROLS_ALWAYS";
	static final String TOUCH_CONTROLS_SIZE = "org.zalbenix.android.TOUCH_CONTROLS_SIZE";
	static final String TOUCH_CONTROLS_OPACITY = "org.zalbenix.android.TOUCH_CONTROLS_OPACITY";
	static final String TOUCH_CONTROLS_LAYOUT = "org.zalbenix.android.TOUCH_CONTROLS_LAYOUT";
	static final String TOUCH_CONTROLS_HAPTICS = "org.zalbenix.android.TOUCH_CONTROLS_HAPTICS";
	static final String TOUCH_CONTROLS_STATIC_STICK = "org.zalbenix.android.TOUCH_CONTROLS_STATIC_STICK";

	static final String TOUCH_CONTROLS_SWIPE_CAMERA = "org.zalbenix.android.TOUCH_CONTROLS_SWIPE_CAMERA";
	static final String SHOW_FPS = "org.zalbenix.android.SHOW_FPS";
	static final String RENDER_HEIGHT = "org.zalbenix.android.RENDER_HEIGHT";
	static final String FPS_LIMIT = "org.zalbenix.android.FPS_LIMIT";

	private static final long MENU_POLL_MS = 250L;
	/**
	 * Some file systems keep modification times coarsely (FAT in 2 s steps), so a log written just
	 * after the start can look up to this much older than the start.
	 */
	private static final long FILE_TIME_PRECISION_MS = 2000L;
	private static final int BATTERY_FRAME_RATE = 30;

	/**
	 * Bound to the main looper, so pollMenu and the settings button it toggles always run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Process logcat;
	private boolean resumed;
	private TouchControls touchControls;
	private FpsOverlay fpsOverlay;
	private ImageView settingsButton;
	private InGameSettings settings;

	private final Runnable pollMenu = new Runnable() {
		@Override
		public void run() {
			showSettingsButton((TouchControls.status() & TouchInput.STATUS_MENU) != 0);
			// Reposts itself every 250 ms until onPause or onDestroy removes it.
			handler.postDelayed(this, MENU_POLL_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// a game that never reports leaves the cancelled result
		setResult(RESULT_CANCELED);
		// Started before super.onCreate so that whatever it logs, library loading included, lands
		// in the recording.
		recordLogcat();

		super.onCreate(savedInstanceState);

		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setDecorFitsSystemWindows(false);
		hideSystemBars();
		// Without libraries or a layout nothing is added, and touchControls, fpsOverlay, settings
		// and settingsButton stay null; the later null checks rely on that.
		if (mBrokenLibraries || mLayout == null)
			return;

		var intent = getIntent();
		// Missing extras give controls on, 100 % size and opacity, haptics on.
		setTouchControls(
			intent.getBooleanExtra(TOUCH_CONTROLS, true),
			intent.getBooleanExtra(TOUCH_CONTROLS_ALWAYS, false),
			intent.getIntExtra(TOUCH_CONTROLS_SIZE, TouchLayout.DEFAULT_SIZE),
			intent.getIntExtra(TOUCH_CONTROLS_OPACITY, TouchLayout.DEFAULT_OPACITY),
			intent.getStringExtra(TOUCH_CONTROLS_LAYOUT),
			intent.getBooleanExtra(TOUCH_CONTROLS_HAPTICS, true),
			intent.getBooleanExtra(TOUCH_CONTROLS_STATIC_STICK, false),
			intent.getBooleanExtra(TOUCH_CONTROLS_SWIPE_CAMERA, false));
		setFpsCounter(intent.getBooleanExtra(SHOW_FPS, false));

		// A game id that doesn't resolve leaves no settings panel.
		var game = Game.fromId(intent.getStringExtra(GAME));
		if (game != null) {
			settings = new InGameSettings(this, game, intent);
			// Re-evaluates the button at once on dismiss instead of waiting up to 250 ms for the
			// next poll.
			settings.setOnDismiss(() -> showSettingsButton((TouchControls.status() & TouchInput.STATUS_MENU) != 0));
			addSettingsButton();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets overlays added later start only while the activity is in the foreground.
		resumed = true;
		if (touchControls != null)
			touchControls.start();
		if (fpsOverlay != null)
			fpsOverlay.start();
		if (settingsButton != null)
			handler.post(pollMenu);
	}

	@Override
	protected void onPause() {
		resumed = false;
		handler.removeCallbacks(pollMenu);
		if (touchControls != null)
			touchControls.stop();
		if (fpsOverlay != null)
			fpsOverlay.stop();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the layout request with an OK result and data carries an edited layout to the
		// settings panel.
		if (requestCode == InGameSettings.LAYOUT_REQUEST
				&& resultCode == RESULT_OK && data != null && settings != null)
			settings.layoutEdited(data);
	}

	/** Adds the controls, or reconfigures those already added. */
	void setTouchControls(
			boolean on,
			boolean always,
			int sizePercent,
			int opacityPercent,
			String layout,
			boolean haptics,
			boolean staticStick,
			boolean swipeCamera) {
		// Already added: reconfigure in place, in the same order as a fresh one, with setOn last.
		if (touchControls != null) {
			touchControls.setAppearance(sizePercent, opacityPercent, layout);
			touchControls.setHapticFeedbackEnabled(haptics);
			touchControls.setStaticStick(staticStick);
			touchControls.setSwipeCamera(swipeCamera);
			touchControls.setOn(on, always);
			return;
		}
		touchControls = new TouchControls(this, sizePercent, opacityPercent, layout);
		touchControls.setHapticFeedbackEnabled(haptics);
		touchControls.setStaticStick(staticStick);
		touchControls.setSwipeCamera(swipeCamera);
		touchControls.setOn(on, always);
		// index 1: above the surface, below the settings button painted last
		mLayout.addView(touchControls, 1, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// When paused, onResume starts it instead.
		if (resumed)
			touchControls.start();
	}

	/** Adds or removes the frame rate counter. */
	void setFpsCounter(boolean on) {
		// Asking for the current state again does nothing.
		if (on && fpsOverlay == null) {
			fpsOverlay = new FpsOverlay(this, GameActivity::nativePresentedFrames);
			mLayout.addView(fpsOverlay.view, fpsOverlay.layoutParams);
			if (resumed)
				fpsOverlay.start();
		} else if (!on && fpsOverlay != null) {
			fpsOverlay.stop();
			mLayout.removeView(fpsOverlay.view);
			fpsOverlay = null;
		}
	}

	/** Applies a render height live, through the live-settings channel. */
	void setRenderHeight(int height) {
		// Only a RenderSurface takes a live render height; any other surface ignores it.
		if (mSurface instanceof RenderSurface)
			((RenderSurface) mSurface).setRenderHeight(height, LiveSettings::nativeApplyDisplay);
	}

	/** Applies a frame rate limit (0 = unlimited) live. */
	void setFrameRateLimit(int fps) {
		// Goes through the battery cap like the launch argument does.
		LiveSettings.nativeSetFrameRateLimit(frameRateLimit(fps));
	}

	private void addSettingsButton() {
		settingsButton = new ImageView(this);
		settingsButton.setImageResource(R.drawable.ic_settings);
		settingsButton.setContentDescription(getString(R.string.settings));
		int pad = LauncherStyle.dp(this, 10);
		settingsButton.setPadding(pad, pad, pad, pad);
		var ring = new GradientDrawable();
		ring.setShape(GradientDrawable.OVAL);
		// ARGB: alpha 0x52 is 82/255, about 32 % black; the ring's 0x8C is 140/255, about 55 %
		// white.
		ring.setColor(0x52000000);
		ring.setStroke(LauncherStyle.dp(this, 1.5f), 0x8CFFFFFF);
		settingsButton.setBackground(ring);
		// Starts hidden; only pollMenu or the panel's dismissal reveals it.
		settingsButton.setVisibility(View.GONE);
		settingsButton.setOnClickListener(v -> {
			settingsButton.setVisibility(View.GONE);
			settings.show();
		});

		int size = LauncherStyle.dp(this, 44);
		int margin = LauncherStyle.dp(this, 12);
		var params = new RelativeLayout.LayoutParams(size, size);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.setMargins(0, margin, margin, 0);
		// under a notch cutout the usable area is inset by it: keep the
		// margin on top of the inset instead of into it
		settingsButton.setOnApplyWindowInsetsListener((view, insets) -> {
			var cutout = insets.getInsets(WindowInsets.Type.displayCutout());
			// At 3x density the 12 dp margin is 36 px; an 80 px cutout top makes the top margin
			// 116 px.
			params.setMargins(0, margin + cutout.top, margin + cutout.right, 0);
			view.setLayoutParams(params);
			return insets;
		});
		mLayout.addView(settingsButton, params);
	}

	private void showSettingsButton(boolean on) {
		// Never shown while the panel is open.
		on = on && !settings.isShowing();
		// Unchanged state returns early, so the 250 ms poll does not restart the fade each tick.
		if (on == (settingsButton.getVisibility() == View.VISIBLE))
			return;
		if (on) {
			// Fades in from 0 over 150 ms; hiding is immediate.
			settingsButton.setAlpha(0f);
			settingsButton.setVisibility(View.VISIBLE);
			settingsButton.animate().alpha(1f).setDuration(150).start();
		} else {
			settingsButton.setVisibility(View.GONE);
		}
	}

	private void hideSystemBars() {
		var controller = getWindow().getInsetsController();
		if (controller != null) {
			controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			controller.hide(WindowInsets.Type.systemBars());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, e.g. after a swipe revealed the bars, hides them again.
		if (hasFocus)
			hideSystemBars();
	}

	@Override
	protected SDLSurface createSDLSurface(Context context) {
		// 0 when the launcher passed no render height.
		return new RenderSurface(context, getIntent().getIntExtra(RENDER_HEIGHT, RenderResolution.NATIVE));
	}

	@Override
	protected String[] getLibraries() {
		return new String[] {
			"c++_shared", "SDL3", "openal", "avutil", "swresample", "swscale",
			"avcodec", "avformat", "zalbenix_vulkan", "zalbenix",
		};
	}

	@Override
	protected String[] getArguments() {
		String dataDirectory = getIntent().getStringExtra(DATA_DIRECTORY);
		// A missing data directory still passes the flag, with an empty value.
		var arguments = new ArrayList<>(List.of("--data-dir", dataDirectory != null ? dataDirectory : ""));
		// a Vulkan driver is passed only when one was picked
		String driver = getIntent().getStringExtra(GPU_DRIVER);
		if (driver != null) {
			arguments.add("--vulkan-driver");
			arguments.add(driver);
		}
		// Zero or a negative limit adds no argument, though battery mode can turn 0 into 30.
		int fpsLimit = frameRateLimit(getIntent().getIntExtra(FPS_LIMIT, FrameRateLimit.OFF));
		if (fpsLimit > 0) {
			arguments.add("--fps-limit");
			arguments.add(Integer.toString(fpsLimit));
		}
		return arguments.toArray(new String[0]);
	}

	/**
	 * In the battery saving game mode, caps the frame rate limit at 30 fps;
	 * an explicit choice at or below 30 survives.
	 */
	private int frameRateLimit(int requested) {
		// GameManager and game modes exist only from API 31.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			var manager = getSystemService(GameManager.class);
			if (manager != null && manager.getGameMode() == GameManager.GAME_MODE_BATTERY) {
				// Requested 60 or 0 gives 30; requested 24 stays 24.
				if (requested <= 0 || requested > BATTERY_FRAME_RATE) {
					Log.i("ZalbeNix", "Battery saving game mode: frame rate limited to "
							+ BATTERY_FRAME_RATE + " fps");
					return BATTERY_FRAME_RATE;
				}
			}
		}
		return requested;
	}

	/** The engine library, the last that getLibraries loads, which holds the game's entry point. */
	@Override
	protected String getMainSharedObject() {
		return "libzalbenix.so";
	}

	/** Runs the game and reports its exit code and failure to the launcher. */
	@Override
	protected void main() {
		if (mSurface instanceof RenderSurface)
			((RenderSurface) mSurface).reportDisplaySize();
		// Taken before the game runs, to tell this run's log from an older one.
		long startedAt = System.currentTimeMillis();
		int code = nativeRunMain(getMainSharedObject(), getMainFunction(), getArguments());
		var report = new Intent()
				.putExtra(EXIT_CODE, code)
				.putExtra(PRESENTED, nativePresentedFrames() != 0);
		if (code != 0)
			report.putExtra(FAILURE, engineFailure(startedAt));
		// Replaces the RESULT_CANCELED set in onCreate.
		setResult(RESULT_OK, report);
	}

	/**
	 * The failure report behind a non-zero exit code. Returns null when the
	 * engine wrote no log of this run.
	 */
	private String engineFailure(long startedAt) {
		String dataDirectory = getIntent().getStringExtra(DATA_DIRECTORY);
		if (dataDirectory == null)
			return null;
		var log = new File(dataDirectory, "zalbenix.log");
		// this run's log, not an earlier one
		if (log.lastModified() < startedAt - FILE_TIME_PRECISION_MS)
			return null;
		try {
			// Only the last 64 KiB (65536 bytes) of the log is read.
			return GameReport.failure(GameReport.tail(log, GameReport.FAILURE_BYTES));
		} catch (IOException | RuntimeException ex) {
			Log.w("ZalbeNix", "Cannot read the game's log", ex);
			return null;
		}
	}

	/**
	 * Records this process's logcat into the cache from here on. Failures are
	 * only logged: diagnostics never cost a game.
	 */
	private void recordLogcat() {
		var directory = new File(getCacheDir(), GameReport.LOG_DIRECTORY);
		var log = new File(directory, GameReport.GAME_LOGCAT);
		try {
			Files.createDirectories(directory.toPath());
			// Both the file and its ".1" rotation from a previous run go, so the recording holds
			// this run only.
			Files.deleteIfExists(log.toPath());
			Files.deleteIfExists(new File(log.getPath() + ".1").toPath());
			// Only this process's lines; rotates at 1024 KiB keeping one old file, so about 2 MiB
			// at most.
			logcat = new ProcessBuilder("logcat", "-v", "threadtime",
					"--pid", Integer.toString(android.os.Process.myPid()),
					"-f", log.getPath(), "-r", "1024", "-n", "1")
					.redirectErrorStream(true).start();
		} catch (IOException | RuntimeException ex) {
			Log.w("ZalbeNix", "Cannot record the game's logcat", ex);
		}
	}

	/** Stops the recorder and completes its file with a dump of this process's log. */
	private void finishLogcat() {
		if (logcat == null)
			return;
		// Stopped before the dump so the recorder no longer writes to the file; the wait is
		// bounded at 1 s either way.
		logcat.destroy();
		try {
			logcat.waitFor(1, TimeUnit.SECONDS);
			var dumper = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
					"--pid", Integer.toString(android.os.Process.myPid()), "-t", "1000")
					.redirectErrorStream(true).start();
			byte[] session;
			try (var stream = dumper.getInputStream()) {
				session = GameReport.readAll(stream);
			} finally {
				// Ends the dumper even when reading fails.
				dumper.destroy();
			}
			GameReport.complete(
					new File(new File(getCacheDir(), GameReport.LOG_DIRECTORY), GameReport.GAME_LOGCAT),
					session);
		} catch (IOException | RuntimeException ex) {
			Log.w("ZalbeNix", "Cannot complete the game's logcat", ex);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	protected void onDestroy() {
		// Runs before killProcess below, which would otherwise cut the log short.
		finishLogcat();
		handler.removeCallbacks(pollMenu);
		if (settings != null)
			settings.close();
		super.onDestroy();
		// the process ends with the game
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** The number of frames the game has presented. */
	private static native int nativePresentedFrames();
}

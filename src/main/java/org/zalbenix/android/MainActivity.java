/*
 * Runs the launcher's home screen and the path from a tile tap to a running game and back. play
 * checks the saved folder; without a playable one, chooseFolder asks for all-files access,
 * pickFolder shows the directory picker, and validate checks the choice on the worker and saves
 * it. launch prepares the folder on the single worker thread, puts every setting into the
 * GameActivity intent and starts it for a result; gameEnded then explains a failure from that
 * result or from the process's exit record. LauncherSettings shares this activity's preferences,
 * worker and driver store, and receives the activity results handled nowhere else.
 */
package org.zalbenix.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher: the three games as tiles, the game folder, the launch of the game and its result,
 * and the support report.
 */
public final class MainActivity extends Activity {
	/**
	 * Intent extra that holds a game id; launchFrom reads it and then removes it.
	 */
	static final String LAUNCH = "org.zalbenix.android.LAUNCH";
	/**
	 * Preference key of the chosen driver id, also used by LauncherSettings.
	 */
	static final String GPU_DRIVER = "gpu-driver";

	/**
	 * Request codes keep the branches of onActivityResult apart; codes 3 and 4 are handled by
	 * LauncherSettings.onResult.
	 */
	private static final int REQUEST_GAME = 1;
	private static final int REQUEST_FILES_ACCESS = 2;
	static final int REQUEST_LAYOUT = 3;
	static final int REQUEST_DRIVER_PACKAGE = 4;
	private static final String TAG = "ZalbeNix";

	/**
	 * A single thread runs every background task submitted here in order, so folder preparation,
	 * tier reads, preset writes and report building never overlap.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * The status line of each tile, registered by tile and rewritten by refreshTiles.
	 */
	private final Map<Game, TextView> states = new EnumMap<>(Game.class);
	private SharedPreferences preferences;
	private GpuDrivers drivers;
	private LauncherSettings settings;
	/** The game waiting for all-files access, and whether its launch follows the folder. */
	private Game pendingGame;
	private boolean pendingLaunch;
	/**
	 * Set just before the game starts; gameEnded passes it to lastGameExit so exits from earlier
	 * runs are ignored.
	 */
	private long launchedAt;
	/** The GL renderer, read once on the worker (the only thread that reads it); "" when there is none. */
	private String renderer;

	/** A per-game setting's key; an absent one means "same as all games" (the plain key). */
	static String scoped(String key, Game game) {
		// For example, "fps-limit" with a game whose id is g becomes "fps-limit.g".
		return key + "." + game.id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences(SettingsProvider.PREFERENCES, MODE_PRIVATE);
		// The bundled driver would sit with the app's native libraries.
		String libraries = getApplicationInfo().nativeLibraryDir;
		// Installed drivers live under files/drivers. meta.json is opened only when the supplier
		// is called, and the SDK level is passed for GpuDrivers to check against.
		drivers = new GpuDrivers(new File(getFilesDir(), "drivers"), libraries == null ? null : new File(libraries),
				() -> getAssets().open("meta.json"), Build.VERSION.SDK_INT);
		settings = new LauncherSettings(this, worker, preferences, drivers);
		setContentView(home());
		// A recreated activity skips the launch extra, so a restore does not start the game again.
		if (savedInstanceState == null)
			launchFrom(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current for later reads.
		setIntent(intent);
		launchFrom(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tiles are rescanned on every resume, so files changed outside the app show up.
		refreshTiles();
	}

	@Override
	protected void onDestroy() {
		// Closes any open settings dialog. shutdown lets queued tasks finish but accepts no new
		// ones.
		settings.close();
		worker.shutdown();
		super.onDestroy();
	}

	/** A shortcut's launch runs as a tile tap does; an unknown id does nothing. */
	private void launchFrom(Intent intent) {
		Game game = Game.fromId(intent.getStringExtra(LAUNCH));
		// Removing the extra means a later pass over the same intent does not start the game
		// twice.
		intent.removeExtra(LAUNCH);
		if (game != null)
			play(game);
	}

	/**
	 * A header with icon, title and settings button, then one equal-width tile per game that fills
	 * the remaining height.
	 */
	private LinearLayout home() {
		var root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		int pad = LauncherStyle.dp(this, 16);
		root.setPadding(pad, pad, pad, pad);

		var header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		var icon = new ImageView(this);
		icon.setImageResource(R.drawable.zalbenix);
		header.addView(icon, new LinearLayout.LayoutParams(LauncherStyle.dp(this, 40), LauncherStyle.dp(this, 40)));
		var title = new TextView(this);
		title.setText(R.string.app_name);
		title.setTextColor(LauncherStyle.GOLD);
		title.setTextSize(24);
		title.setPadding(pad, 0, 0, 0);
		header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		var settingsButton = new ImageView(this);
		settingsButton.setImageResource(R.drawable.ic_settings);
		settingsButton.setContentDescription(getString(R.string.settings));
		settingsButton.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
		settingsButton.setFocusable(true);
		settingsButton.setBackground(LauncherStyle.selectable(this, 24));
		settingsButton.setOnClickListener(v -> settings.show(null));
		header.addView(settingsButton, new LinearLayout.LayoutParams(LauncherStyle.dp(this, 48), LauncherStyle.dp(this, 48)));
		root.addView(header);

		var tiles = new LinearLayout(this);
		tiles.setPadding(0, pad, 0, 0);
		for (Game game : Game.values())
			tiles.addView(tile(game), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		root.addView(tiles, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	private LinearLayout tile(Game game) {
		int pad = LauncherStyle.dp(this, 8);
		var tile = new LinearLayout(this);
		tile.setOrientation(LinearLayout.VERTICAL);
		tile.setPadding(pad, pad, pad, pad);
		tile.setFocusable(true);
		tile.setBackground(LauncherStyle.selectable(this, 16));
		// A tap goes through play, the same path a shortcut's launch takes.
		tile.setOnClickListener(v -> play(game));
		// A long press opens this game's settings.
		tile.setOnLongClickListener(v -> {
			settings.show(game);
			return true;
		});
		var art = new ImageView(this);
		art.setImageResource(art(game));
		art.setScaleType(ImageView.ScaleType.CENTER_CROP);
		tile.addView(art, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		var title = new TextView(this);
		title.setText(title(game));
		title.setTextColor(Color.WHITE);
		title.setTextSize(17);
		title.setPadding(0, pad, 0, 0);
		tile.addView(title);
		// The status text stays empty until refreshTiles fills it on the first onResume.
		var state = new TextView(this);
		state.setTextSize(13);
		tile.addView(state);
		states.put(game, state);
		tile.setTag(game.id);
		return tile;
	}

	/**
	 * Exhaustive switch over Game, like the one in art, so a new game without a title or picture
	 * fails to compile.
	 */
	static int title(Game game) {
		return switch (game) {
			case SANDS_OF_TIME -> R.string.sot_title;
			case WARRIOR_WITHIN -> R.string.ww_title;
			case THE_TWO_THRONES -> R.string.t2t_title;
		};
	}

	static int art(Game game) {
		return switch (game) {
			case SANDS_OF_TIME -> R.drawable.sot;
			case WARRIOR_WITHIN -> R.drawable.ww;
			case THE_TWO_THRONES -> R.drawable.t2t;
		};
	}

	/** The saved game folder, or null when none was chosen. */
	File folder(Game game) {
		// Stored per game under scoped("folder", game). The path may no longer exist, which
		// GameData.status reports.
		String path = preferences.getString(scoped("folder", game), null);
		return path == null ? null : new File(path);
	}

	/**
	 * Picks one message per tile in order: no folder, folder gone, one missing file, several
	 * missing files, no video, then ready. For example, three missing files show the first name
	 * with the plural for 2 more.
	 */
	void refreshTiles() {
		for (var tile : states.entrySet()) {
			Game game = tile.getKey();
			File folder = folder(game);
			var status = folder == null ? null : GameData.status(folder, game);
			String text;
			if (status == null)
				text = getString(R.string.tile_setup);
			else if (!status.folderFound)
				text = getString(R.string.tile_folder_missing);
			else if (status.missing.size() == 1)
				text = getString(R.string.tile_missing, status.missing.get(0));
			else if (!status.missing.isEmpty())
				text = getResources().getQuantityString(R.plurals.tile_missing_more,
						status.missing.size() - 1, status.missing.get(0), status.missing.size() - 1);
			else if (!status.video)
				text = getString(R.string.tile_no_video);
			else
				text = getString(R.string.tile_description);
			tile.getValue().setText(text);
			// Only a playable status gets the muted colour; everything else, including no folder,
			// is shown as a warning.
			tile.getValue().setTextColor(status != null && status.playable() ? LauncherStyle.MUTED : LauncherStyle.WARNING);
		}
	}

	/** Launches the game, or asks for its folder first. */
	void play(Game game) {
		File folder = folder(game);
		// The saved folder is scanned again at every launch, so files removed since it was chosen
		// send the user back to the folder chooser.
		if (folder != null && GameData.status(folder, game).playable())
			launch(game, folder);
		else
			chooseFolder(game, true);
	}

	/** Asks for all-files access, then for the folder; a valid one is saved and, if asked, launched. */
	void chooseFolder(Game game, boolean launch) {
		// The game and the launch flag are kept in fields because the permission screen returns
		// through onActivityResult, which has no other way to know them.
		pendingGame = game;
		pendingLaunch = launch;
		if (Environment.isExternalStorageManager()) {
			pickFolder();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.files_access_title)
				.setMessage(R.string.files_access_message)
				.setPositiveButton(R.string.open_settings, (dialog, which) -> {
					try {
						// Opens this app's page in the all-files access settings. The result only
						// says the screen closed, so onActivityResult checks the permission again.
						startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
								Uri.parse("package:" + getPackageName())), REQUEST_FILES_ACCESS);
					} catch (ActivityNotFoundException e) {
						toast(getString(R.string.permission_denied));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void pickFolder() {
		// Copies the pending fields now, so a later chooseFolder call cannot change what this
		// picker's callback validates.
		Game game = pendingGame;
		boolean launch = pendingLaunch;
		File saved = folder(game);
		// The picker starts at the saved folder's path, or at null when none was saved.
		new DirectoryPicker(this, worker, getString(R.string.choose_folder), chosen -> validate(game, chosen, launch))
				.show(saved == null ? null : saved.getPath());
	}

	private void validate(Game game, File chosen, boolean launch) {
		var progress = progress(R.string.checking_folder);
		worker.execute(() -> {
			File root = null;
			GameData.ValidationException problem = null;
			try {
				// The folder saved and launched below is the one GameData.validate returns, not
				// necessarily the one chosen.
				root = GameData.validate(chosen, game);
			} catch (GameData.ValidationException e) {
				problem = e;
			}
			// Final copies for the UI-thread lambda.
			File valid = root;
			GameData.ValidationException failure = problem;
			runOnUiThread(() -> {
				progress.dismiss();
				if (failure != null) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.folder_error_title)
							.setMessage(message(failure))
							.setPositiveButton(android.R.string.ok, null)
							.show();
					return;
				}
				// The folder is saved before the tiles and settings rows are refreshed, so both
				// read the new path.
				preferences.edit().putString(scoped("folder", game), valid.getPath()).apply();
				toast(getString(R.string.folder_saved));
				refreshTiles();
				settings.refresh();
				if (launch)
					launch(game, valid);
			});
		});
	}

	private String message(GameData.ValidationException failure) {
		// Switch expression over every problem; MISSING_FILES adds the exception's file list and
		// NOT_WRITABLE its reason.
		return switch (failure.problem) {
			case FOLDER -> getString(R.string.folder_not_found);
			case MISSING_ARCHIVE -> getString(R.string.archive_missing);
			case INVALID_ARCHIVE -> getString(R.string.invalid_archive);
			case WRONG_GAME -> getString(R.string.wrong_game);
			case POPDATA -> getString(R.string.popdata_missing);
			case MISSING_FILES -> getString(R.string.files_missing, String.join(", ", failure.files));
			case STORAGE_FULL -> getString(R.string.folder_storage_full);
			case READ_ONLY -> getString(R.string.folder_read_only);
			case NOT_WRITABLE -> getString(R.string.folder_not_writable, failure.reason);
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The permission is checked again rather than trusting resultCode. A files-access result
		// with no pending game goes to the last branch, where LauncherSettings.onResult matches
		// none of its codes.
		if (requestCode == REQUEST_FILES_ACCESS && pendingGame != null) {
			if (Environment.isExternalStorageManager())
				pickFolder();
			else
				toast(getString(R.string.permission_denied));
		} else if (requestCode == REQUEST_GAME) {
			gameEnded(resultCode, data);
		} else {
			settings.onResult(requestCode, resultCode, data);
		}
	}

	/** Prepares the folder on the worker, then starts the game on the UI thread. */
	private void launch(Game game, File folder) {
		worker.execute(() -> {
			List<String> problems = new ArrayList<>();
			// Each bundled asset kind is installed separately. The value stored under the scoped
			// "bundled-" key is passed back to install and replaced by what it returns; a failing
			// kind adds a message while the other kinds still run.
			for (var kind : BundledFolder.Kind.values()) {
				String key = scoped("bundled-" + kind.assetDirectory, game);
				try {
					var bundled = BundledFolder.read(kind, getAssets()::open);
					preferences.edit().putString(key, bundled.install(folder, preferences.getString(key, null), getAssets()::open)).apply();
				} catch (IOException | RuntimeException e) {
					Log.w(TAG, "Cannot install the bundled " + kind.assetDirectory, e);
					problems.add(getString(switch (kind) {
						case LANGUAGES -> R.string.languages_not_installed;
						case FONTS -> R.string.fonts_not_installed;
						case LAYOUTS -> R.string.layouts_not_installed;
					}));
				}
			}
			// The first tier read creates a throwaway EGL context, one reason this runs on the
			// worker.
			var tier = deviceTier();
			// A preset that cannot be written is reported, but it does not stop the launch.
			if (!applyPreset(game, folder, tier))
				problems.add(getString(R.string.graphics_not_applied));
			// For example, with no saved heights and a tier renderHeight of 720 the game gets 720;
			// an all-games value overrides the tier, and a per-game value overrides both.
			int renderHeight = setting("render-height", game, tier != null ? tier.renderHeight : 0);
			var intent = new Intent(this, GameActivity.class)
					.putExtra(GameActivity.GAME, game.id)
					.putExtra(GameActivity.DATA_DIRECTORY, folder.getPath())
					.putExtra(GameActivity.TOUCH_CONTROLS, preferences.getBoolean("touch-controls", true))
					.putExtra(GameActivity.TOUCH_CONTROLS_ALWAYS, preferences.getBoolean("touch-controls-always", false))
					.putExtra(GameActivity.TOUCH_CONTROLS_SIZE, preferences.getInt("touch-controls-size", TouchLayout.DEFAULT_SIZE))
					.putExtra(GameActivity.TOUCH_CONTROLS_OPACITY, preferences.getInt("touch-controls-opacity", TouchLayout.DEFAULT_OPACITY))
					.putExtra(GameActivity.TOUCH_CONTROLS_LAYOUT, preferences.getString("touch-controls-layout", null))
					.putExtra(GameActivity.TOUCH_CONTROLS_HAPTICS, preferences.getBoolean("touch-controls-haptics", true))
					.putExtra(GameActivity.TOUCH_CONTROLS_STATIC_STICK, preferences.getBoolean("touch-controls-static-stick", false))
					.putExtra(GameActivity.TOUCH_CONTROLS_SWIPE_CAMERA, preferences.getBoolean("touch-controls-swipe-camera", false))
					.putExtra(GameActivity.SHOW_FPS, preferences.getBoolean("show-fps", false))
					.putExtra(GameActivity.RENDER_HEIGHT, renderHeight)
					.putExtra(GameActivity.FPS_LIMIT, setting("fps-limit", game, FrameRateLimit.OFF));
			// Only a custom driver adds its library path; with the system driver the extra is
			// absent.
			var driver = chosenDriver();
			if (driver != null)
				intent.putExtra(GameActivity.GPU_DRIVER, driver.library.getPath());
			runOnUiThread(() -> {
				// All problems are shown in one toast, one per line, and the game starts anyway.
				if (!problems.isEmpty())
					toast(String.join("\n", problems));
				try {
					launchedAt = System.currentTimeMillis();
					startActivityForResult(intent, REQUEST_GAME);
				} catch (ActivityNotFoundException | SecurityException e) {
					Log.w(TAG, "Cannot start the game", e);
					new AlertDialog.Builder(this)
							.setTitle(R.string.launch_failed_title)
							.setMessage(R.string.launch_failed)
							.setPositiveButton(android.R.string.ok, null)
							.show();
				}
			});
		});
	}

	/**
	 * Applies the effective preset (the game's own, else the all-games one, else the device tier's)
	 * to the folder's settings.ini, unless it is already recorded as applied there. Call on the
	 * worker; false when it could not be written.
	 */
	boolean applyPreset(Game game, File folder, DeviceTier tier) {
		// The scoped key falls back to the all-games key, so presetId is null only when neither is
		// set; then the tier's preset, if any, is used.
		String presetId = preferences.getString(scoped("graphics-preset", game), preferences.getString("graphics-preset", null));
		var preset = presetId != null ? GraphicsPreset.fromId(presetId) : tier != null ? tier.preset : null;
		// The marker joins the preset id and the folder path as "<id>:<folder>", so changing
		// either the preset or the folder makes it differ and the file is rewritten.
		String applied = preset == null ? null : preset.id + ":" + folder;
		// With no preset at all the file is left alone and the call counts as a success.
		if (preset != null && !applied.equals(preferences.getString(scoped("graphics-preset-applied", game), null))) {
			try {
				var ini = new File(folder, "settings.ini").toPath();
				String text = Files.isRegularFile(ini) ? new String(Files.readAllBytes(ini), StandardCharsets.UTF_8) : "";
				Files.write(ini, preset.apply(text, game).getBytes(StandardCharsets.UTF_8));
				// The marker is saved only after the write succeeds, so a failed write is tried
				// again on the next call.
				preferences.edit().putString(scoped("graphics-preset-applied", game), applied).apply();
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "Cannot apply " + applied, e);
				return false;
			}
		}
		return true;
	}

	/** The per-game value, else the all-games one, else the fallback. */
	int setting(String key, Game game, int fallback) {
		// A stored per-game value wins even when it equals the all-games one; LauncherSettings
		// removes the scoped key to go back to the all-games value.
		return preferences.getInt(scoped(key, game), preferences.getInt(key, fallback));
	}

	/** The chosen custom driver, or null for the system driver. */
	GpuDrivers.Driver chosenDriver() {
		return drivers.resolve(preferences.getString(GPU_DRIVER, null));
	}

	/** The device's quality tier, or null when unknown. Call on the worker. */
	DeviceTier deviceTier() {
		// The tier comes from the renderer name and total memory; the renderer is probed only once
		// per activity instance.
		var memory = new ActivityManager.MemoryInfo();
		getSystemService(ActivityManager.class).getMemoryInfo(memory);
		return DeviceTier.of(renderer(), memory.totalMem);
	}

	/** The GL renderer, from a small offscreen EGL context; null when there is none. */
	private String renderer() {
		// A cached empty string marks a failed probe, so a device without a usable EGL display is
		// not probed again.
		if (renderer != null)
			return renderer.isEmpty() ? null : renderer;
		String name = null;
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// eglInitialize writes the major and minor version to offsets 0 and 1 of version; nothing
		// reads them afterwards.
		if (display != null && display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, version, 0, version, 1)) {
			var configs = new EGLConfig[1];
			int[] count = new int[1];
			// Asks for one ES 2 config that can back a pbuffer, because no window is involved
			// here.
			int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
			if (EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
				EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
						new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
				// A 1x1 pbuffer is enough to make the context current, which glGetString needs.
				EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
						new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
				if (context != null && surface != null && EGL14.eglMakeCurrent(display, surface, surface, context))
					name = GLES20.glGetString(GLES20.GL_RENDERER);
				// Unbinds first so neither object is current when it is destroyed; eglTerminate
				// then releases the display.
				EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
				if (surface != null)
					EGL14.eglDestroySurface(display, surface);
				if (context != null)
					EGL14.eglDestroyContext(display, context);
			}
			EGL14.eglTerminate(display);
		}
		renderer = name == null ? "" : name;
		return name;
	}

	/** Shows how the game ended: quietly for a clean exit, else its failure or the process's exit. */
	private void gameEnded(int resultCode, Intent data) {
		var driver = chosenDriver();
		String message;
		int title;
		// With RESULT_OK, GameActivity reported an exit code, and code 0 is a clean exit that
		// shows nothing. Any other result, such as RESULT_CANCELED when the game's process died,
		// is explained from the system's exit record.
		if (resultCode == RESULT_OK && data != null) {
			int code = data.getIntExtra(GameActivity.EXIT_CODE, 0);
			if (code == 0)
				return;
			String failure = data.getStringExtra(GameActivity.FAILURE);
			title = R.string.game_stopped_title;
			message = getString(R.string.game_stopped, code) + "\n\n"
					+ (failure != null ? getString(R.string.failure_reason, failure) : getString(R.string.failure_unknown));
			// A custom driver that never presented a frame is the likely cause.
			if (driver != null && !data.getBooleanExtra(GameActivity.PRESENTED, false))
				message += "\n\n" + getString(R.string.driver_advice);
		} else {
			title = R.string.game_closed_title;
			message = exitMessage(lastGameExit(launchedAt), driver);
		}
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.setNeutralButton(R.string.share_report, (dialog, which) -> shareReport())
				.show();
	}

	private String exitMessage(ApplicationExitInfo exit, GpuDrivers.Driver driver) {
		if (exit == null)
			return getString(R.string.exit_other);
		// For a native crash the tombstone is read first. When the crashing library is the custom
		// driver's file, the driver is named with advice; otherwise the headline text is shown. An
		// absent or unreadable trace falls back to the exit description.
		switch (exit.getReason()) {
			case ApplicationExitInfo.REASON_CRASH_NATIVE:
				try (InputStream trace = exit.getTraceInputStream()) {
					if (trace != null) {
						var headline = Tombstone.headline(GameReport.readAll(trace));
						if (driver != null && headline.library != null && driver.library.equals(new File(headline.library)))
							return getString(R.string.driver_crashed, driver.name) + "\n\n" + getString(R.string.driver_advice);
						return getString(R.string.exit_crashed, headline.text);
					}
				} catch (IOException e) {
					Log.w(TAG, "Cannot read the crash", e);
				}
				return getString(R.string.exit_crashed, String.valueOf(exit.getDescription()));
			case ApplicationExitInfo.REASON_CRASH:
				return getString(R.string.exit_crashed, String.valueOf(exit.getDescription()));
			case ApplicationExitInfo.REASON_LOW_MEMORY:
				return getString(R.string.exit_low_memory);
			case ApplicationExitInfo.REASON_ANR:
				return getString(R.string.exit_not_responding);
			default:
				return getString(R.string.exit_other);
		}
	}

	/** The newest exit of the game's process since the given time, or null. */
	private ApplicationExitInfo lastGameExit(long since) {
		// The game runs in this package's ":game" process. With pid 0 and max 0 all recorded exits
		// are returned, newest first, so the first match at or after since is the newest one.
		String process = getPackageName() + ":game";
		for (var exit : getSystemService(ActivityManager.class).getHistoricalProcessExitReasons(getPackageName(), 0, 0))
			if (process.equals(exit.getProcessName()) && exit.getTimestamp() >= since)
				return exit;
		return null;
	}

	/** Builds the support report on the worker and shares it through ReportProvider. */
	void shareReport() {
		var progress = progress(R.string.preparing_report);
		worker.execute(() -> {
			Uri uri = null;
			try {
				// Named from the current local time to the second, in the cache directory that
				// ReportProvider serves.
				String name = "report-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".txt";
				var directory = new File(getCacheDir(), ReportProvider.DIRECTORY);
				Files.createDirectories(directory.toPath());
				Files.write(new File(directory, name).toPath(), report().getBytes(StandardCharsets.UTF_8));
				uri = ReportProvider.uri(name);
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "Cannot make the report", e);
			}
			Uri report = uri;
			runOnUiThread(() -> {
				progress.dismiss();
				if (report == null) {
					toast(getString(R.string.report_failed));
					return;
				}
				var send = new Intent(Intent.ACTION_SEND)
						.setType("text/plain")
						.putExtra(Intent.EXTRA_STREAM, report)
						.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_subject, getString(R.string.app_name)))
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The flag grants read access, and the clip data carries the URI so the grant also
				// reaches the target picked in the chooser.
				send.setClipData(ClipData.newRawUri(null, report));
				if (send.resolveActivity(getPackageManager()) == null) {
					toast(getString(R.string.share_unavailable));
					return;
				}
				startActivity(Intent.createChooser(send, getString(R.string.share_report_title)));
			});
		});
	}

	/**
	 * Collects app, device, memory, GPU and driver facts, each game's folder status, the game's
	 * last exit of any age with a tombstone summary for native crashes, and the tails of the
	 * newest zalbenix.log and of the game logcat file.
	 */
	private String report() throws IOException {
		String version;
		try {
			var info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName + " (" + info.getLongVersionCode() + ")";
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
		}
		var memory = new ActivityManager.MemoryInfo();
		getSystemService(ActivityManager.class).getMemoryInfo(memory);
		var report = new GameReport(getString(R.string.app_name) + " " + version)
				.field("Android", Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")")
				.field("Device", Build.MANUFACTURER + " " + Build.MODEL)
				.field("Memory", memory.totalMem + " bytes")
				.field("GPU", renderer())
				.field("GPU driver", settings.driverLabel());
		File log = null;
		for (Game game : Game.values()) {
			File folder = folder(game);
			String status = null;
			if (folder != null) {
				var scan = GameData.status(folder, game);
				status = !scan.folderFound ? "folder missing" : !scan.missing.isEmpty() ? "missing " + scan.missing
						: scan.video ? "complete" : "complete, no Video folder";
				var candidate = new File(folder, "zalbenix.log");
				// Keeps whichever game folder's log was modified last.
				if (candidate.isFile() && (log == null || candidate.lastModified() > log.lastModified()))
					log = candidate;
			}
			report.field(getString(title(game)) + " folder", folder == null ? null : folder.getPath())
					.field(getString(title(game)) + " files", status);
		}
		var exit = lastGameExit(0);
		String exitText = null;
		if (exit != null) {
			exitText = "Reason " + exit.getReason() + ": " + exit.getDescription() + "\nTime: " + new Date(exit.getTimestamp()) + "\n";
			if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
				try (InputStream trace = exit.getTraceInputStream()) {
					if (trace != null)
						exitText += Tombstone.summarize(GameReport.readAll(trace));
				} catch (IOException e) {
					exitText += "(the crash cannot be read: " + e.getMessage() + ")\n";
				}
			}
		}
		// The engine log tail is used twice: GameReport.failure looks for a failure in it, and the
		// tail itself follows as its own section.
		String engineLog = log == null ? null : GameReport.tail(log, GameReport.LOG_BYTES);
		return report.section("Last exit", exitText)
				.section("Game failure", GameReport.failure(engineLog))
				.section(log == null ? "zalbenix.log" : log.getPath(), engineLog)
				.section(GameReport.GAME_LOGCAT, GameReport.tail(new File(new File(getCacheDir(), GameReport.LOG_DIRECTORY), GameReport.GAME_LOGCAT), GameReport.LOG_BYTES))
				.text();
	}

	AlertDialog progress(int message) {
		// Not cancelable, so the caller's dismiss after its work is the only way it closes.
		var dialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).create();
		dialog.show();
		return dialog;
	}

	void toast(String text) {
		// Long duration, because some messages join several lines.
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}

/*
 * Builds and runs the launcher's settings screens. show picks the tabs and title, showRows fills
 * the current tab with rows for all games or for one game, and each row's action writes
 * SharedPreferences and then calls refresh, which rebuilds the rows only while the screen is still
 * open. The device tier is read once on the shared worker and kept in tier and tierRead, so labels
 * that depend on it fill in on a second pass. Preset application and driver installs also run on
 * that worker and report back on the UI thread. MainActivity must pass its results for the layout
 * editor and the driver picker to onResult.
 */
package org.zalbenix.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.IntFunction;

import org.lorvolin.port135348.Entry;

/// The launcher's settings, for all games and for one game.  Presentation is
/// delegated to SettingsScreen; the values live in launcher-settings, which the
/// launcher's process writes directly.
final class LauncherSettings
{
  private final MainActivity activity;
  /**
   * Global values use plain keys such as "render-height"; per-game overrides use
   * MainActivity.scoped, so the same setting for one game lives under "render-height." followed by
   * that game's id.
   */
  private final SharedPreferences preferences;
  private final GpuDrivers drivers;
  /// The choice that removes a per-game value; no setting takes it.
  private static final int SAME_AS_ALL_GAMES = Integer.MIN_VALUE;
  /// The launcher's worker: reads the device tier and installs drivers off the UI thread.
  private final ExecutorService worker;
  /**
   * Null until the first show; refresh and close test for that before touching it.
   */
  private SettingsScreen screen;
  /// The game whose tab is shown first, or null for the all-games screen alone.
  private Game game;
  /**
   * Stays null until the worker's read arrives. tierRead lets a null result still count as read,
   * so show does not read the tier again after that.
   */
  private DeviceTier tier;
  private boolean tierRead;

  /**
   * Only stores references; nothing is read until show is called.
   */
  LauncherSettings (MainActivity activity, ExecutorService worker, SharedPreferences preferences, GpuDrivers drivers)
  {
    this.activity = activity;
    this.worker = worker;
    this.preferences = preferences;
    this.drivers = drivers;
  }

  /// Opens the settings of one game, with the all-games tab beside it, or those of all games.
  void show (Game game)
  {
    // With a game, tab 0 is that game and tab 1 is all games; without one, tab 0 is all games.
    // showRows depends on this order.
    this.game = game;
    String[] tabs = game == null
      ? new String[] { activity.getString (R.string.settings_all_games) }
      : new String[] { activity.getString (R.string.settings_this_game),
                       activity.getString (R.string.settings_all_games) };
    String title = game == null ? activity.getString (R.string.settings)
      : activity.getString (R.string.game_settings, activity.getString (MainActivity.title (game)));
    // A new screen is made on every call, and every tab switch rebuilds that tab's rows through
    // showRows.
    screen = new SettingsScreen (activity, title, tabs, index -> showRows ());
    screen.show (0);
    // The first fill uses whatever tier is known so far; the read below refreshes the rows when it
    // completes.
    showRows ();
    if (!tierRead)
      worker.execute (() ->
        {
          var read = activity.deviceTier ();
          // tier and tierRead are assigned on the UI thread, so showRows never sees them change
          // while it is building rows.
          activity.runOnUiThread (() -> { tier = read; tierRead = true; refresh (); });
        });
  }

  /// Rebuilds the open screen's rows.
  void refresh ()
  {
    if (screen != null && screen.isShowing ())
      showRows ();
  }

  void close ()
  {
    if (screen != null)
      screen.dismiss ();
  }

  /// Results of the layout editor and the driver package picker.
  void onResult (int requestCode, int resultCode, Intent data)
  {
    // A cancelled editor or picker, or a result without data, changes nothing.
    if (resultCode != MainActivity.RESULT_OK || data == null)
      return;
    if (requestCode == MainActivity.REQUEST_LAYOUT)
    {
      // The editor returns no layout for the default arrangement.
      String layout = data.getStringExtra (TouchLayoutEditor.LAYOUT);
      if (layout == null)
        preferences.edit ().remove ("touch-controls-layout").apply ();
      else
        preferences.edit ().putString ("touch-controls-layout", layout).apply ();
      refresh ();
    }
    else if (requestCode == MainActivity.REQUEST_DRIVER_PACKAGE && data.getData () != null)
      installDriver (data.getData ());
  }

  /**
   * With no game, every tab gets the all-games rows. Only the current tab's rows are replaced.
   */
  private void showRows ()
  {
    var rows = new ArrayList<SettingsScreen.Row> ();
    if (game != null && screen.tab () == 0)
      gameRows (rows, game);
    else
      allGamesRows (rows);
    screen.setRows (screen.tab (), rows);
  }

  /**
   * Each row shows the value read from preferences at build time, and its action captures that
   * value as the current choice. For that reason every action ends in refresh or putInt, so the
   * rows are rebuilt after each change.
   */
  private void allGamesRows (List<SettingsScreen.Row> rows)
  {
    rows.add (SettingsScreen.Row.heading (activity.getString (R.string.settings_graphics)));
    // With no saved height, the tier's height is shown, or 0 before the tier has been read.
    int height = preferences.getInt ("render-height", tier != null ? tier.renderHeight : 0);
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.resolution),
      SettingLabels.resolution (activity, height),
      () -> SettingLabels.choose (activity, R.string.resolution, resolutions (), height, this::resolutionLabel, value -> putInt ("render-height", value))));
    // No saved preset means the device defaults apply, as in MainActivity.applyPreset, so the
    // label describes those defaults.
    String preset = preferences.getString ("graphics-preset", null);
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.graphics_title),
      preset == null ? deviceDefaults () : presetLabel (preset),
      () -> choosePreset ("graphics-preset", false)));

    rows.add (SettingsScreen.Row.heading (activity.getString (R.string.settings_performance)));
    int limit = preferences.getInt ("fps-limit", FrameRateLimit.OFF);
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.fps_limit),
      SettingLabels.frameRateLimit (activity, limit),
      () -> SettingLabels.choose (activity, R.string.fps_limit, SettingLabels.frameRateLimits (activity), limit, this::limitLabel, value -> putInt ("fps-limit", value))));
    toggle (rows, R.string.fps_counter_title, "show-fps", false);
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.gpu_driver), driverLabel (), this::chooseDriver));
    // The removal row appears only while drivers.list is not empty.
    if (!drivers.list ().isEmpty ())
      rows.add (SettingsScreen.Row.item (activity.getString (R.string.remove_driver), null, this::chooseDriverToRemove));

    rows.add (SettingsScreen.Row.heading (activity.getString (R.string.touch_controls)));
    boolean shown = preferences.getBoolean ("touch-controls", true);
    boolean always = preferences.getBoolean ("touch-controls-always", false);
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.touch_controls_show),
      SettingLabels.touchControls (activity, shown, always),
      () -> SettingLabels.chooseTouchControls (activity, shown, always, (enabled, alwaysShown) ->
        {
          // The chooser returns both flags, and they are written in one edit so the pair is stored
          // together.
          preferences.edit ().putBoolean ("touch-controls", enabled)
            .putBoolean ("touch-controls-always", alwaysShown).apply ();
          refresh ();
        })));
    // size and opacity are also handed to the layout editor below, so the editor starts from the
    // current values.
    int size = preferences.getInt ("touch-controls-size", TouchLayout.DEFAULT_SIZE);
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.touch_controls_size),
      SettingLabels.touchSize (activity, size),
      () -> SettingLabels.choose (activity, R.string.touch_controls_size, TouchLayout.SIZES, size,
                    value -> SettingLabels.touchSize (activity, value), value -> putInt ("touch-controls-size", value))));
    int opacity = preferences.getInt ("touch-controls-opacity", TouchLayout.DEFAULT_OPACITY);
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.touch_controls_opacity),
      activity.getString (R.string.percent, opacity),
      () -> SettingLabels.choose (activity, R.string.touch_controls_opacity, TouchLayout.OPACITIES, opacity,
                    value -> activity.getString (R.string.percent, value), value -> putInt ("touch-controls-opacity", value))));
    toggle (rows, R.string.touch_controls_haptics, "touch-controls-haptics", true);
    toggle (rows, R.string.touch_controls_static_stick, "touch-controls-static-stick", false);
    toggle (rows, R.string.touch_controls_swipe_camera, "touch-controls-swipe-camera", false);
    // A null layout means the default arrangement. It is passed to the editor as is, and onResult
    // removes the key when the editor returns none.
    String layout = preferences.getString ("touch-controls-layout", null);
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.layout_edit),
      activity.getString (layout != null ? R.string.layout_custom : R.string.layout_default),
      () -> activity.startActivityForResult (new Intent (activity, TouchLayoutEditor.class)
        .putExtra (TouchLayoutEditor.SIZE, size)
        .putExtra (TouchLayoutEditor.OPACITY, opacity)
        .putExtra (TouchLayoutEditor.HAPTICS, preferences.getBoolean ("touch-controls-haptics", true))
        .putExtra (TouchLayoutEditor.LAYOUT, layout), MainActivity.REQUEST_LAYOUT)));

    rows.add (SettingsScreen.Row.heading (activity.getString (R.string.settings_support)));
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.share_report),
      activity.getString (R.string.share_report_summary), activity::shareReport));

    rows.add (SettingsScreen.Row.heading (activity.getString (R.string.settings_updates)));
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.update_check_now), null,
      () -> Entry.show (activity)));
    // Tapping the version row does nothing; version() gives null when the package lookup fails.
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.version), version (), () -> {}));
  }

  /**
   * Both folder rows open the folder chooser with launch set to false, so a chosen folder is saved
   * without starting the game. The file checks and game options appear only once a folder is set.
   */
  private void gameRows (List<SettingsScreen.Row> rows, Game game)
  {
    rows.add (SettingsScreen.Row.heading (activity.getString (R.string.settings_installation)));
    File folder = activity.folder (game);
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.game_folder),
      folder == null ? activity.getString (R.string.not_configured) : folder.getPath (),
      () -> activity.chooseFolder (game, false)));
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.change_folder), null,
      () -> activity.chooseFolder (game, false)));
    if (folder != null)
    {
      var status = GameData.status (folder, game);
      // When the folder itself is gone, every required file counts as missing, so the warning
      // lists all of them.
      var missing = status.folderFound ? status.missing : GameData.requiredFiles (game);
      // Tapping a file row only rebuilds the rows, and the rebuild scans the folder again.
      rows.add (missing.isEmpty ()
        ? SettingsScreen.Row.item (activity.getString (R.string.game_files), activity.getString (R.string.files_complete), this::refresh)
        : SettingsScreen.Row.warning (activity.getString (R.string.game_files),
                                      activity.getString (R.string.files_missing, String.join (", ", missing)), this::refresh));
      rows.add (status.video
        ? SettingsScreen.Row.item (activity.getString (R.string.video_folder), activity.getString (R.string.video_found), this::refresh)
        : SettingsScreen.Row.warning (activity.getString (R.string.video_folder), activity.getString (R.string.video_missing), this::refresh));
    }

    rows.add (SettingsScreen.Row.heading (activity.getString (R.string.settings_graphics)));
    // A per-game value is shown only when its scoped key exists; otherwise the row says the
    // all-games value applies, which matches MainActivity.setting.
    String heightKey = MainActivity.scoped ("render-height", game);
    rows.add (SettingsScreen.Row.item (forGame (R.string.resolution),
      preferences.contains (heightKey) ? resolutionLabel (preferences.getInt (heightKey, 0)) : sameAsAllGames (),
      () -> chooseForGame (R.string.resolution, heightKey, resolutions (), this::resolutionLabel)));
    String limitKey = MainActivity.scoped ("fps-limit", game);
    rows.add (SettingsScreen.Row.item (forGame (R.string.fps_limit),
      preferences.contains (limitKey) ? limitLabel (preferences.getInt (limitKey, 0)) : sameAsAllGames (),
      () -> chooseForGame (R.string.fps_limit, limitKey, SettingLabels.frameRateLimits (activity), this::limitLabel)));
    String presetKey = MainActivity.scoped ("graphics-preset", game);
    String preset = preferences.getString (presetKey, null);
    rows.add (SettingsScreen.Row.item (forGame (R.string.graphics_title),
      preset == null ? sameAsAllGames () : presetLabel (preset),
      () -> choosePreset (presetKey, true)));

    // settings.ini is read from the chosen folder, so the game's options can only be shown once a
    // folder is set.
    if (folder != null)
      gameOptions (rows, game, new File (folder, "settings.ini"));

    rows.add (SettingsScreen.Row.heading (activity.getString (R.string.add_to_home)));
    rows.add (SettingsScreen.Row.item (activity.getString (R.string.add_to_home),
      activity.getString (R.string.add_to_home_summary), () -> pin (game)));
  }

  /// The game's own options, read from its settings.ini; each change is written back.
  private void gameOptions (List<SettingsScreen.Row> rows, Game game, File ini)
  {
    IniFile file;
    try
    {
      // A missing settings.ini counts as empty; the first change creates it.
      file = new IniFile (ini.isFile () ? new String (Files.readAllBytes (ini.toPath ()), StandardCharsets.UTF_8) : "");
    }
    catch (IOException e)
    {
      // A read failure replaces all of the option rows with one warning, and tapping it tries the
      // read again.
      Log.w ("ZalbeNix", "Cannot read " + ini, e);
      rows.add (SettingsScreen.Row.warning (activity.getString (R.string.options_graphics),
                                            activity.getString (R.string.options_unreadable), this::refresh));
      return;
    }
    // Each batch of changes is applied to the single IniFile read above, and then the whole text
    // is rewritten. A failed write only shows a toast, and the refresh reads the file from disk
    // again.
    new GameOptionRows (activity, game, changes ->
      {
        for (var change : changes.entrySet ())
          GameOptions.set (file, change.getKey (), change.getValue (), game);
        try
        {
          Files.write (ini.toPath (), file.text ().getBytes (StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
          Log.w ("ZalbeNix", "Cannot write " + ini, e);
          activity.toast (activity.getString (R.string.options_not_saved));
        }
        refresh ();
      }).add (rows, file, true);
  }

  /**
   * The action writes the opposite of the value captured when the row was built, then rebuilds the
   * rows so the next tap sees the new value.
   */
  private void toggle (List<SettingsScreen.Row> rows, int title, String key, boolean fallback)
  {
    boolean on = preferences.getBoolean (key, fallback);
    rows.add (SettingsScreen.Row.item (activity.getString (title), SettingLabels.onOff (activity, on),
      () -> { preferences.edit ().putBoolean (key, !on).apply (); refresh (); }));
  }

  /**
   * Shared writer for integer choices; the refresh makes the row show the new value.
   */
  private void putInt (String key, int value)
  {
    preferences.edit ().putInt (key, value).apply ();
    refresh ();
  }

  /**
   * Puts a setting's title into the per-game format string.
   */
  private String forGame (int title)
  {
    return activity.getString (R.string.setting_for_game, activity.getString (title));
  }

  private String sameAsAllGames ()
  {
    return activity.getString (R.string.same_as_all_games);
  }

  /**
   * Index 1 of SettingLabels.displaySize is passed to RenderResolution.choices, so the offered
   * heights depend on the display.
   */
  private int[] resolutions ()
  {
    return RenderResolution.choices (SettingLabels.displaySize (activity) [1]);
  }

  private String resolutionLabel (int height)
  {
    return SettingLabels.resolution (activity, height);
  }

  private String limitLabel (int limit)
  {
    return SettingLabels.frameRateLimit (activity, limit);
  }

  /**
   * An id that GraphicsPreset.fromId resolves to null is labelled as the game's own settings.
   */
  private String presetLabel (String id)
  {
    var preset = GraphicsPreset.fromId (id);
    if (preset == null)
      return activity.getString (R.string.graphics_game);
    // This is a switch expression over the enum, so a new GraphicsPreset constant without a case
    // here stops it from compiling.
    return activity.getString (switch (preset)
    {
      case HIGH -> R.string.graphics_high;
      case MEDIUM -> R.string.graphics_medium;
      case LOW -> R.string.graphics_low;
    });
  }

  /// What the device's tier gives when no preset is chosen: a preset, a render height or both.
  private String deviceDefaults ()
  {
    // With no tier, or a tier without a preset, the preset part reads as the game's own settings.
    // For example, a tier renderHeight of 720 gives the scaled message with 720, while a
    // renderHeight of 0 gives the plain one.
    String preset = presetLabel (tier == null || tier.preset == null ? "game" : tier.preset.id);
    return tier != null && tier.renderHeight > 0
      ? activity.getString (R.string.device_defaults_scaled, preset, tier.renderHeight)
      : activity.getString (R.string.device_defaults, preset);
  }

  /// Presets by id: "game" keeps the game's own settings; removing the key restores the default.
  private void choosePreset (String key, boolean perGame)
  {
    var ids = new ArrayList<String> ();
    var labels = new ArrayList<String> ();
    // Entry 0 is null, which removes the key. Its label depends on perGame, because removing the
    // key falls back to the all-games preset for a game and to the device tier for all games.
    ids.add (null);
    labels.add (perGame ? sameAsAllGames () : deviceDefaults ());
    ids.add ("game");
    labels.add (activity.getString (R.string.graphics_game_description));
    for (var preset : GraphicsPreset.values ())
    {
      ids.add (preset.id);
      labels.add (activity.getString (switch (preset)
      {
        case HIGH -> R.string.graphics_high_description;
        case MEDIUM -> R.string.graphics_medium_description;
        case LOW -> R.string.graphics_low_description;
      }));
    }
    new AlertDialog.Builder (activity)
      .setTitle (R.string.graphics_title)
      .setSingleChoiceItems (labels.toArray (new String[0]), ids.indexOf (preferences.getString (key, null)), (dialog, index) ->
        {
          dialog.dismiss ();
          String id = ids.get (index);
          if (id == null)
            preferences.edit ().remove (key).apply ();
          else
            preferences.edit ().putString (key, id).apply ();
          refresh ();
          // Applied now, so the option rows show the preset and later changes outlast the next launch.
          worker.execute (() ->
            {
              var deviceTier = activity.deviceTier ();
              // Every game with a folder is rewritten, because the all-games key affects each game
              // without its own preset. applyPreset skips games whose applied marker already
              // matches.
              for (var each : Game.values ())
              {
                var folder = activity.folder (each);
                if (folder != null)
                  activity.applyPreset (each, folder, deviceTier);
              }
              // The rows are refreshed whatever applyPreset returned for each game.
              activity.runOnUiThread (this::refresh);
            });
        })
      .setNegativeButton (android.R.string.cancel, null)
      .show ();
  }

  /// A per-game value, with "same as all games" first, which removes the per-game key.
  private void chooseForGame (int title, String key, int[] values, IntFunction<String> label)
  {
    // For example, values {720, 1080} become {SAME_AS_ALL_GAMES, 720, 1080}.
    var choices = new int[values.length + 1];
    choices[0] = SAME_AS_ALL_GAMES;
    System.arraycopy (values, 0, choices, 1, values.length);
    // With no scoped key, getInt returns the sentinel, so the "same as all games" entry is
    // preselected.
    SettingLabels.choose (activity, title, choices, preferences.getInt (key, SAME_AS_ALL_GAMES),
      value -> value == SAME_AS_ALL_GAMES ? sameAsAllGames () : label.apply (value),
      value ->
        {
          if (value == SAME_AS_ALL_GAMES)
            preferences.edit ().remove (key).apply ();
          else
            preferences.edit ().putInt (key, value).apply ();
          refresh ();
        });
  }

  /**
   * The version name and version code, formatted for the version row; null when the package
   * manager cannot find this package.
   */
  private String version ()
  {
    try
    {
      var info = activity.getPackageManager ().getPackageInfo (activity.getPackageName (), 0);
      return activity.getString (R.string.version_value, info.versionName, info.getLongVersionCode ());
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return null;
    }
  }

  /// Pins a shortcut whose intent opens ShortcutActivity for this game.
  private void pin (Game game)
  {
    var shortcuts = activity.getSystemService (ShortcutManager.class);
    // Without pin support the user gets a toast rather than nothing.
    if (shortcuts == null || !shortcuts.isRequestPinShortcutSupported ())
    {
      activity.toast (activity.getString (R.string.pin_unsupported));
      return;
    }
    var intent = new Intent (activity, ShortcutActivity.class)
      .setAction (Intent.ACTION_MAIN)
      .putExtra (ShortcutActivity.GAME, game.id);
    // The shortcut id is built from the game id, so pinning the same game again reuses that id.
    // The GAME extra carries game.id for ShortcutActivity.
    shortcuts.requestPinShortcut (new ShortcutInfo.Builder (activity, "game-" + game.id)
      .setShortLabel (activity.getString (R.string.shortcut_label, activity.getString (MainActivity.title (game))))
      .setIcon (Icon.createWithResource (activity, MainActivity.art (game)))
      .setIntent (intent)
      .build (), null);
  }

  /// The chosen driver's name: the system's, the built-in one or an installed one.
  String driverLabel ()
  {
    var driver = activity.chosenDriver ();
    return driver == null ? activity.getString (R.string.system_driver) : label (driver);
  }

  private String label (GpuDrivers.Driver driver)
  {
    return driver.bundled ? activity.getString (R.string.driver_builtin)
      : activity.getString (R.string.driver_label, driver.name, driver.version);
  }

  private void chooseDriver ()
  {
    // Labels are laid out as the system driver at 0, the available drivers at 1 to n, and install
    // last. For example, two available drivers give four items: index 3 opens the picker and index
    // 2 selects available.get(1).
    var available = drivers.available ();
    var labels = new String[available.size () + 2];
    labels[0] = activity.getString (R.string.system_driver);
    for (int i = 0; i < available.size (); i++)
      labels[i + 1] = label (available.get (i));
    labels[labels.length - 1] = activity.getString (R.string.install_driver);
    new AlertDialog.Builder (activity)
      .setTitle (R.string.gpu_driver)
      .setItems (labels, (dialog, index) ->
        {
          if (index == labels.length - 1)
            pickDriverPackage ();
          else
            chooseDriver (index == 0 ? GpuDrivers.SYSTEM : available.get (index - 1).id);
        })
      .setNegativeButton (android.R.string.cancel, null)
      .show ();
  }

  private void chooseDriver (String id)
  {
    // Writes the id under the key that MainActivity.chosenDriver resolves; GpuDrivers.SYSTEM
    // selects the system driver.
    preferences.edit ().putString (MainActivity.GPU_DRIVER, id).apply ();
    refresh ();
  }

  private void pickDriverPackage ()
  {
    // Any openable document of any type can be picked. The result comes back through onResult as
    // REQUEST_DRIVER_PACKAGE, and the toast covers devices with no picker.
    var picker = new Intent (Intent.ACTION_OPEN_DOCUMENT)
      .addCategory (Intent.CATEGORY_OPENABLE)
      .setType ("*/*");
    if (picker.resolveActivity (activity.getPackageManager ()) == null)
      activity.toast (activity.getString (R.string.picker_unavailable));
    else
      activity.startActivityForResult (picker, MainActivity.REQUEST_DRIVER_PACKAGE);
  }

  private void installDriver (Uri uri)
  {
    // The stream is opened and installed on the worker. Each outcome sets either installed or
    // failure, and both are copied into final locals for the UI-thread lambda.
    var progress = activity.progress (R.string.installing_driver);
    worker.execute (() ->
      {
        GpuDrivers.Driver installed = null;
        String failure = null;
        try (var input = activity.getContentResolver ().openInputStream (uri))
        {
          // openInputStream can return null; throwing here sends that case to the general
          // unreadable message.
          if (input == null)
            throw new IOException ("No stream for " + uri);
          installed = drivers.install (input);
        }
        catch (GpuDrivers.PackageException e)
        {
          // Package problems get their own messages, and ANDROID_TOO_OLD includes the required API
          // level.
          failure = switch (e.problem)
          {
            case NOT_A_PACKAGE -> activity.getString (R.string.driver_not_package);
            case INVALID_LIBRARY -> activity.getString (R.string.driver_invalid_library);
            case ANDROID_TOO_OLD -> activity.getString (R.string.driver_android_too_old, e.requiredApi);
          };
        }
        catch (IOException | RuntimeException e)
        {
          Log.w ("ZalbeNix", "Cannot install the driver", e);
          failure = activity.getString (R.string.driver_unreadable);
        }
        var driver = installed;
        var message = failure;
        activity.runOnUiThread (() ->
          {
            progress.dismiss ();
            // A null driver means failure holds a message, which is shown in a dialog. On success
            // the new driver is selected at once.
            if (driver == null)
            {
              new AlertDialog.Builder (activity)
                .setTitle (R.string.driver_error_title)
                .setMessage (message)
                .setPositiveButton (android.R.string.ok, null)
                .show ();
              return;
            }
            activity.toast (activity.getString (R.string.driver_installed));
            chooseDriver (driver.id);
          });
      });
  }

  private void chooseDriverToRemove ()
  {
    // Labels follow the order of drivers.list, so the tapped index picks the matching driver.
    var installed = drivers.list ();
    var labels = new String[installed.size ()];
    for (int i = 0; i < labels.length; i++)
      labels[i] = label (installed.get (i));
    new AlertDialog.Builder (activity)
      .setTitle (R.string.remove_driver)
      .setItems (labels, (dialog, index) -> confirmRemove (installed.get (index)))
      .setNegativeButton (android.R.string.cancel, null)
      .show ();
  }

  private void confirmRemove (GpuDrivers.Driver driver)
  {
    new AlertDialog.Builder (activity)
      .setTitle (R.string.remove_driver_title)
      .setMessage (activity.getString (R.string.remove_driver_confirm, label (driver)))
      .setPositiveButton (R.string.remove, (dialog, which) ->
        {
          try
          {
            // If remove throws IOException, the preference reset is skipped and only a toast is
            // shown. refresh runs in both cases, so the rows show the drivers that remain.
            drivers.remove (driver);
            // Removing the chosen driver falls back to the system driver.
            if (driver.id.equals (preferences.getString (MainActivity.GPU_DRIVER, null)))
              preferences.edit ().putString (MainActivity.GPU_DRIVER, GpuDrivers.SYSTEM).apply ();
            activity.toast (activity.getString (R.string.driver_removed));
          }
          catch (IOException e)
          {
            Log.w ("ZalbeNix", "Cannot remove " + driver.id, e);
            activity.toast (activity.getString (R.string.driver_not_removed));
          }
          refresh ();
        })
      .setNegativeButton (android.R.string.cancel, null)
      .show ();
  }
}

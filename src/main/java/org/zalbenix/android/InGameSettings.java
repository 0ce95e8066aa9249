/*
 * Holds the in-game settings, taking its first values from the launch Intent, and rebuilds the
 * rows that SettingsScreen shows. Each change is applied in three steps: it updates a field, it
 * pushes the value to the activity or the native renderer, and it queues a save through
 * SettingsProvider.Changes. One single-thread executor reads the game's settings.ini and also runs
 * every save, so this work runs in the order it was submitted and off the UI thread. The parsed
 * IniFile is handed back on the UI thread. showRows rebuilds the full row list from the fields
 * after every change. The game's own Video rows appear only after the ini has been read.
 */
package org.zalbenix.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/// Settings for the running game.  Presentation is delegated to SettingsScreen;
/// this class owns the values, ini editing and saves.
final class InGameSettings
{
  private final GameActivity activity;
  private final Game game;
  private final String folder;
  private final SettingsScreen screen;
  private final GameOptionRows options;
  /**
   * Runs one task at a time in the order submitted, so an earlier save of a key always finishes
   * before a later save of the same key.
   */
  private final ExecutorService saver = Executors.newSingleThreadExecutor ();

  /**
   * Stays null until the background read delivers a result, and stays null if the read fails.
   * presetLabel and apply use it without a check, and they are only reached from rows that
   * showRows adds when it is non-null.
   */
  private IniFile file;
  private int renderHeight;
  private int frameRateLimit;
  private boolean fpsCounter;
  private boolean touchControls;
  private boolean touchAlways;
  private int touchSize;
  private int touchOpacity;
  private boolean touchHaptics;
  private boolean touchStaticStick;
  private boolean touchSwipeCamera;
  /**
   * Null means the default arrangement, and the layout row is labelled to match.
   */
  private String touchLayout;

  /// Request code for the touch layout editor.
  static final int LAYOUT_REQUEST = 1;

  InGameSettings (GameActivity activity, Game game, Intent config)
  {
    this.activity = activity;
    this.game = game;
    // Each value falls back to its default when the Intent lacks the extra.
    renderHeight = config.getIntExtra (GameActivity.RENDER_HEIGHT, RenderResolution.NATIVE);
    frameRateLimit = config.getIntExtra (GameActivity.FPS_LIMIT, FrameRateLimit.OFF);
    fpsCounter = config.getBooleanExtra (GameActivity.SHOW_FPS, false);
    touchControls = config.getBooleanExtra (GameActivity.TOUCH_CONTROLS, true);
    touchAlways = config.getBooleanExtra (GameActivity.TOUCH_CONTROLS_ALWAYS, false);
    touchSize = config.getIntExtra (GameActivity.TOUCH_CONTROLS_SIZE, TouchLayout.DEFAULT_SIZE);
    touchOpacity = config.getIntExtra (GameActivity.TOUCH_CONTROLS_OPACITY, TouchLayout.DEFAULT_OPACITY);
    touchHaptics = config.getBooleanExtra (GameActivity.TOUCH_CONTROLS_HAPTICS, true);
    touchStaticStick = config.getBooleanExtra (GameActivity.TOUCH_CONTROLS_STATIC_STICK, false);
    touchSwipeCamera = config.getBooleanExtra (GameActivity.TOUCH_CONTROLS_SWIPE_CAMERA, false);
    touchLayout = config.getStringExtra (GameActivity.TOUCH_CONTROLS_LAYOUT);
    // If this is null, readGameSettings returns at once, and the preset and Video rows never
    // appear.
    folder = config.getStringExtra (GameActivity.DATA_DIRECTORY);
    // GameOptionRows reports its edited options back through applyOptions.
    options = new GameOptionRows (activity, game, this::applyOptions);
    // A single section, and selecting it just rebuilds the rows.
    screen = new SettingsScreen (activity, activity.getString (R.string.settings),
                                 new String[] { activity.getString (R.string.settings) },
                                 index -> showRows ());
  }

  boolean isShowing ()
  {
    return screen.isShowing ();
  }

  /// Opens the screen immediately on its first section and reads the game's ini.
  void show ()
  {
    // Rows are drawn at once from the fields. The ini-dependent rows are added later, when
    // readGameSettings posts its result.
    screen.show (0);
    showRows ();
    readGameSettings ();
  }

  /// The game's own Video options and graphics preset come from a background
  /// read of its settings.ini; the rows fill in once it arrives.
  private void readGameSettings ()
  {
    if (folder == null) return;
    saver.execute (() ->
      {
        var ini = new File (folder, "settings.ini");
        String text;
        try
        {
          // A missing file counts as empty text. This still gives an IniFile with no lines, so the
          // Video rows appear, and set later creates the section.
          text = ini.isFile () ? new String (Files.readAllBytes (ini.toPath ()), StandardCharsets.UTF_8) : "";
        }
        catch (IOException e)
        {
          Log.w ("ZalbeNix", "Cannot read " + ini, e);
          // A read error leaves file unchanged, so the game-specific rows stay hidden.
          return;
        }
        var read = new IniFile (text);
        activity.runOnUiThread (() ->
          {
            // Assigned on the UI thread, where showRows and the row handlers read it.
            file = read;
            // Redraw only while the screen is open. If it has closed, the next show draws the rows
            // and reads the file again.
            if (screen.isShowing ())
              showRows ();
          });
      });
  }

  void dismiss ()
  {
    screen.dismiss ();
  }

  /// Runs once the screen has closed.
  void setOnDismiss (Runnable onDismiss)
  {
    screen.setOnDismiss (onDismiss);
  }

  /// Releases the screen and the background writer.
  void close ()
  {
    dismiss ();
    saver.shutdown ();
  }

  private void save (SettingsProvider.Changes changes)
  {
    // The save runs on the executor after every task queued before it, so it never blocks the UI
    // thread.
    saver.execute (() -> changes.save (activity.getApplicationContext ()));
  }

  private void showRows ()
  {
    var rows = new ArrayList<SettingsScreen.Row> ();
    rows.add (SettingsScreen.Row.heading (title ()));
    rows.add (SettingsScreen.Row.item (
      activity.getString (R.string.resolution),
      SettingLabels.resolution (activity, renderHeight),
      this::chooseResolution));
    rows.add (SettingsScreen.Row.item (
      activity.getString (R.string.fps_limit),
      SettingLabels.frameRateLimit (activity, frameRateLimit),
      this::chooseFrameRateLimit));
    // The preset row and the Video option rows need the parsed ini, so they wait until it has
    // arrived.
    if (file != null)
    {
      rows.add (SettingsScreen.Row.item (activity.getString (R.string.graphics_title),
                                         presetLabel (), this::choosePreset));
      // GameOptionRows appends its rows to the same list, reading the current values from file.
      options.add (rows, file, false);
    }

    rows.add (SettingsScreen.Row.heading (activity.getString (R.string.settings_all_games)));
    rows.add (SettingsScreen.Row.item (
      activity.getString (R.string.fps_counter_title),
      SettingLabels.onOff (activity, fpsCounter),
      () -> { fpsCounter = !fpsCounter; activity.setFpsCounter (fpsCounter);
              // The toggle takes effect at once through the activity, and the save is only queued.
              // showRows then redraws the new label.
              save (new SettingsProvider.Changes ().putBoolean ("show-fps", fpsCounter));
              showRows (); }));
    rows.add (SettingsScreen.Row.item (
      activity.getString (R.string.touch_controls_show),
      SettingLabels.touchControls (activity, touchControls, touchAlways),
      () -> SettingLabels.chooseTouchControls (activity, touchControls, touchAlways, (shown, always) ->
        { touchControls = shown; touchAlways = always; applyTouchControls ();
          // Both flags are saved in one Changes, so they are written together.
          save (new SettingsProvider.Changes ()
            .putBoolean ("touch-controls", shown)
            .putBoolean ("touch-controls-always", always));
          showRows (); })));
    rows.add (SettingsScreen.Row.item (
      activity.getString (R.string.touch_controls_size),
      SettingLabels.touchSize (activity, touchSize),
      () -> choose (R.string.touch_controls_size, TouchLayout.SIZES, touchSize,
        value -> SettingLabels.touchSize (activity, value),
        value -> { touchSize = value; applyTouchControls ();
          // No showRows here, because choose already redraws after calling this consumer.
          save (new SettingsProvider.Changes ().putInt ("touch-controls-size", value)); })));
    rows.add (SettingsScreen.Row.item (
      activity.getString (R.string.touch_controls_opacity),
      activity.getString (R.string.percent, touchOpacity),
      () -> choose (R.string.touch_controls_opacity, TouchLayout.OPACITIES, touchOpacity,
        value -> activity.getString (R.string.percent, value),
        value -> { touchOpacity = value; applyTouchControls ();
          // The label shows the opacity through the percent string. For example, a value of 60 is
          // passed to that string as 60.
          save (new SettingsProvider.Changes ().putInt ("touch-controls-opacity", value)); })));
    rows.add (SettingsScreen.Row.item (
      activity.getString (R.string.touch_controls_haptics),
      SettingLabels.onOff (activity, touchHaptics),
      () -> { touchHaptics = !touchHaptics; applyTouchControls ();
              save (new SettingsProvider.Changes ().putBoolean ("touch-controls-haptics", touchHaptics));
              showRows (); }));
    rows.add (SettingsScreen.Row.item (
      activity.getString (R.string.touch_controls_static_stick),
      SettingLabels.onOff (activity, touchStaticStick),
      () -> { touchStaticStick = !touchStaticStick; applyTouchControls ();
              save (new SettingsProvider.Changes ().putBoolean ("touch-controls-static-stick", touchStaticStick));
              showRows (); }));
    rows.add (SettingsScreen.Row.item (
      activity.getString (R.string.touch_controls_swipe_camera),
      SettingLabels.onOff (activity, touchSwipeCamera),
      () -> { touchSwipeCamera = !touchSwipeCamera; applyTouchControls ();
              save (new SettingsProvider.Changes ().putBoolean ("touch-controls-swipe-camera", touchSwipeCamera));
              showRows (); }));
    // The editor gets the current size, opacity, haptics and layout. Its result comes back through
    // layoutEdited, under LAYOUT_REQUEST.
    rows.add (SettingsScreen.Row.item (
      activity.getString (R.string.layout_edit),
      activity.getString (touchLayout != null ? R.string.layout_custom : R.string.layout_default),
      () -> activity.startActivityForResult (new Intent (activity, TouchLayoutEditor.class)
        .putExtra (TouchLayoutEditor.SIZE, touchSize)
        .putExtra (TouchLayoutEditor.OPACITY, touchOpacity)
        .putExtra (TouchLayoutEditor.HAPTICS, touchHaptics)
        .putExtra (TouchLayoutEditor.LAYOUT, touchLayout), LAYOUT_REQUEST)));

    // Replaces the rows of section 0, the only section.
    screen.setRows (0, rows);
  }

  private String title ()
  {
    // The switch covers all three games, so every game gets a title string.
    return activity.getString (switch (game)
    {
      case SANDS_OF_TIME -> R.string.sot_title;
      case WARRIOR_WITHIN -> R.string.ww_title;
      case THE_TWO_THRONES -> R.string.t2t_title;
    });
  }

  /// Names the preset the current ini matches, or "custom" if none does.
  private String presetLabel ()
  {
    // Presets are tried in declaration order, and the first whose values match the ini text names
    // it. If none match, the label is custom.
    for (var preset : GraphicsPreset.values ())
      if (preset.matches (file.text (), game))
        return activity.getString (switch (preset)
        {
          case HIGH -> R.string.graphics_high;
          case MEDIUM -> R.string.graphics_medium;
          case LOW -> R.string.graphics_low;
        });
    return activity.getString (R.string.graphics_custom);
  }

  private void choosePreset ()
  {
    var presets = GraphicsPreset.values ();
    // The label at index i applies presets[i], so this order must follow the order of
    // GraphicsPreset.values().
    var labels = new String[] { activity.getString (R.string.graphics_high_description),
                                activity.getString (R.string.graphics_medium_description),
                                activity.getString (R.string.graphics_low_description) };
    new AlertDialog.Builder (activity)
      .setTitle (R.string.graphics_title)
      .setItems (labels, (dialog, index) -> applyPreset (presets[index]))
      .setNegativeButton (android.R.string.cancel, null)
      .show ();
  }

  private void applyPreset (GraphicsPreset preset)
  {
    // Writes the preset's values into the ini and into the live renderer, through the same path as
    // a single option change.
    apply (preset.values (game));
    // Records the chosen preset for this game, plus a marker that joins the preset id and the data
    // folder with a colon.
    save (new SettingsProvider.Changes ()
      .putString (MainActivity.scoped ("graphics-preset", game), preset.id)
      .putString ("graphics-preset-applied." + game.id, preset.id + ":" + folder));
    showRows ();
  }

  /**
   * Turns GameOptionRows' changes into ini keys and values. A change to effects quality expands
   * into the separate effect keys it sets.
   */
  private void applyOptions (Map<GameOptions.Option, String> changed)
  {
    // Insertion order is kept, so apply sends the keys in the order they were changed, followed by
    // any derived effect keys.
    var video = new LinkedHashMap<String, String> ();
    for (var entry : changed.entrySet ())
    {
      var option = entry.getKey ();
      video.put (option.key, entry.getValue ());
      if (option.key.equals (GameOptions.EFFECTS_QUALITY))
      {
        // An empty scratch ini, so the only effect keys read back are those GameOptions.set writes
        // for this quality and game.
        var derived = new IniFile ("");
        GameOptions.set (derived, option, entry.getValue (), game);
        for (var effect : GameOptions.EFFECTS)
        {
          var value = derived.get (GameOptions.VIDEO, effect.key);
          // Effects that the quality level leaves unset are skipped, so their current values stay
          // in place.
          if (value != null)
            video.put (effect.key, value);
        }
      }
    }
    apply (video);
    showRows ();
  }

  /// Updates the in-memory ini and pushes the changed keys to the running renderer.
  private void apply (Map<String, String> video)
  {
    for (var entry : video.entrySet ())
      file.set (GameOptions.VIDEO, entry.getKey (), entry.getValue ());
    // The keys and values arrays both come from one map, so index i in each refers to the same
    // entry.
    LiveSettings.nativeSetVideo (video.keySet ().toArray (new String[0]),
                                 video.values ().toArray (new String[0]));
  }

  private void applyTouchControls ()
  {
    activity.setTouchControls (touchControls, touchAlways, touchSize, touchOpacity,
      touchLayout, touchHaptics, touchStaticStick, touchSwipeCamera);
  }

  /// The editor returns the arrangement it saved; keep it for later saves.
  void layoutEdited (Intent data)
  {
    // If the editor returns no layout extra, this becomes null and the default arrangement is used
    // again.
    touchLayout = data.getStringExtra (TouchLayoutEditor.LAYOUT);
    applyTouchControls ();
    save (new SettingsProvider.Changes ().putString ("touch-controls-layout", touchLayout));
    // The editor can return after the screen has closed, so redraw only if it is still showing.
    if (screen.isShowing ())
      showRows ();
  }

  private void chooseResolution ()
  {
    // Offers the heights that RenderResolution.choices derives from element 1 of the display size.
    int[] heights = RenderResolution.choices (SettingLabels.displaySize (activity) [1]);
    choose (R.string.resolution, heights, renderHeight,
            height -> SettingLabels.resolution (activity, height),
            height ->
    {
      renderHeight = height;
      // The activity applies the new height right away. The saved key is scoped to this game.
      activity.setRenderHeight (height);
      save (new SettingsProvider.Changes ().putInt (
              MainActivity.scoped ("render-height", game), height));
    });
  }

  private void chooseFrameRateLimit ()
  {
    choose (R.string.fps_limit, SettingLabels.frameRateLimits (activity), frameRateLimit,
            limit -> SettingLabels.frameRateLimit (activity, limit),
            limit ->
    {
      frameRateLimit = limit;
      activity.setFrameRateLimit (limit);
      // Saved under a game-scoped key, like the render height.
      save (new SettingsProvider.Changes ().putInt (
              MainActivity.scoped ("fps-limit", game), limit));
    });
  }

  /// Picking an item applies the value and redraws.
  private void choose (int title, int[] values, int selected, IntFunction<String> label, IntConsumer set)
  {
    // Wraps set so every pick also redraws the rows. This way the value consumers do not call
    // showRows themselves.
    SettingLabels.choose (activity, title, values, selected, label, value -> { set.accept (value); showRows (); });
  }
}

/*
 * Builds the settings-screen rows for a game's options and opens the dialog that edits each one.
 * add fills a row list with graphics, effects and calibration sections, plus gameplay when asked,
 * reading each current value from the install file. Tapping a row flips a switch, opens a
 * single-choice list or opens a seek bar, depending on the option's kind. Each edit becomes a map
 * of option to new text that is passed to the Changes callback; this class never writes the file
 * itself. A row keeps the value read when it was built, so it shows and toggles from that value
 * until the list is built again.
 */
package org.zalbenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GameOptionRows {
    /**
     * Receives edits in insertion order: one entry for a single option, or one per listed effect
     * from the effects dialog.
     */
    interface Changes {
        void apply(Map<GameOptions.Option, String> changes);
    }

    private final Activity activity;
    private final Game game;
    private final Changes changes;

    GameOptionRows(Activity activity, Game game, Changes changes) {
        this.activity = activity;
        this.game = game;
        this.changes = changes;
    }

    /**
     * The effects row counts only the effects that apply to this game; for example, with 13
     * applicable and 12 on, both numbers are formatted into its summary. With gameplay false, the
     * gameplay heading and rows are left out.
     */
    void add(List<SettingsScreen.Row> options, IniFile install, boolean gameplay) {
        options.add(SettingsScreen.Row.heading(activity.getString(R.string.options_graphics)));
        for (GameOptions.Option option : GameOptions.GRAPHICS) addRow(options, install, option);
        options.add(SettingsScreen.Row.item(activity.getString(R.string.options_effects),
            activity.getString(R.string.options_effects_value, GameOptions.effectsOn(install, game),
                GameOptions.effectCount(game)), () -> chooseEffects(install)));

        options.add(SettingsScreen.Row.heading(activity.getString(R.string.options_calibration)));
        for (GameOptions.Option option : GameOptions.CALIBRATION) addRow(options, install, option);

        if (!gameplay) return;
        options.add(SettingsScreen.Row.heading(activity.getString(R.string.options_gameplay)));
        for (GameOptions.Option option : GameOptions.GAMEPLAY) addRow(options, install, option);
    }

    private void addRow(List<SettingsScreen.Row> options, IniFile install, GameOptions.Option option) {
        // Options for other games get no row, but their section heading is still added.
        if (!option.appliesTo(game)) return;
        String value = option.value(install);
        options.add(SettingsScreen.Row.item(activity.getString(option.title), label(option, value), () -> {
            switch (option.kind) {
            // A switch inverts the value captured when the row was built, so "true" is sent as
            // "false".
            case SWITCH -> change(option, Boolean.toString(!Boolean.parseBoolean(value)));
            case CHOICE -> chooseValue(option, value);
            // The value parses because value() only returns a whole number or the fallback for
            // level options.
            case LEVEL -> chooseLevel(option, Integer.parseInt(value));
            }
        }));
    }

    private String label(GameOptions.Option option, String value) {
        return switch (option.kind) {
        case SWITCH -> {
            String state = SettingLabels.onOff(activity, Boolean.parseBoolean(value));
            // A description of 0 means none, so only the on/off text is shown.
            yield option.description == 0 ? state : state + "\n"
                + activity.getString(option.description);
        }
        // Values and labels are parallel arrays: filtering "bilinear" sits at index 1 and so picks
        // the bilinear label.
        case CHOICE -> activity.getString(option.labels[List.of(option.values).indexOf(value)]);
        case LEVEL -> activity.getString(option.format, Integer.parseInt(value));
        };
    }

    private void change(GameOptions.Option option, String value) {
        Map<GameOptions.Option, String> pending = new LinkedHashMap<>();
        pending.put(option, value);
        changes.apply(pending);
    }

    /**
     * Picking an item dismisses the dialog and applies it at once, so there is no OK button.
     */
    private void chooseValue(GameOptions.Option option, String current) {
        String[] labels = new String[option.values.length];
        for (int index = 0; index < labels.length; index++)
            labels[index] = activity.getString(option.labels[index]);
        new AlertDialog.Builder(activity).setTitle(option.title)
            .setSingleChoiceItems(labels, List.of(option.values).indexOf(current), (dialog, which) -> {
                dialog.dismiss();
                change(option, option.values[which]);
            }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void chooseLevel(GameOptions.Option option, int current) {
        int padding = LauncherStyle.dp(activity, 24);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(padding, padding / 2, padding, 0);

        TextView shown = new TextView(activity);
        shown.setGravity(Gravity.CENTER);
        shown.setTextSize(20);
        body.addView(shown);

        SeekBar bar = new SeekBar(activity);
        // The bar counts steps, not values: brightness 0–200 in steps of 5 gives a maximum of 40,
        // and fast-forward speed 2–20 in steps of 1 gives 18.
        bar.setMax((option.maximum - option.minimum) / option.step);
        // Brightness 100 becomes progress (100 − 0) / 5 = 20; speed 6 becomes (6 − 2) / 1 = 4.
        bar.setProgress((current - option.minimum) / option.step);
        shown.setText(activity.getString(option.format, current));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seek, int progress, boolean byUser) {
                // Maps progress back to a value, for example progress 20 to 0 + 20 × 5 = 100.
                shown.setText(activity.getString(option.format, option.minimum + progress * option.step));
            }
            @Override public void onStartTrackingTouch(SeekBar seek) {}
            @Override public void onStopTrackingTouch(SeekBar seek) {}
        });
        body.addView(bar);

        // OK sends the value for the bar's position, Default sends the fallback text unchanged,
        // and Cancel sends nothing.
        new AlertDialog.Builder(activity).setTitle(option.title).setView(body)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> change(option,
                Integer.toString(option.minimum + bar.getProgress() * option.step)))
            .setNeutralButton(R.string.option_default, (dialog, which) -> change(option, option.fallback))
            .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Lists only the effects that apply to this game, so the dialog's indices match the effects
     * list.
     */
    private void chooseEffects(IniFile install) {
        List<GameOptions.Option> effects = new ArrayList<>();
        for (GameOptions.Option option : GameOptions.EFFECTS)
            if (option.appliesTo(game)) effects.add(option);
        String[] names = new String[effects.size()];
        boolean[] selected = new boolean[effects.size()];
        for (int index = 0; index < names.length; index++) {
            names[index] = activity.getString(effects.get(index).title);
            // isOn reads the validated value, so an unreadable entry shows as its fallback.
            selected[index] = effects.get(index).isOn(install);
        }
        new AlertDialog.Builder(activity).setTitle(R.string.options_effects)
            .setMultiChoiceItems(names, selected, (dialog, which, checked) -> selected[which] = checked)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // Every listed effect is sent, whether or not it changed.
                Map<GameOptions.Option, String> pending = new LinkedHashMap<>();
                for (int index = 0; index < selected.length; index++)
                    pending.put(effects.get(index), Boolean.toString(selected[index]));
                changes.apply(pending);
            }).setNegativeButton(android.R.string.cancel, null).show();
    }
}

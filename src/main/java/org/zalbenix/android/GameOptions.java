/*
 * Describes each editable setting in a game's ini file and reads, validates and writes it. An
 * Option carries its section, key and kind plus the data that kind needs: parallel value and label
 * arrays for choices, or a range, step and format for levels. The static lists group options into
 * the graphics, effects, calibration and gameplay sections in display order. value replaces
 * anything missing, malformed or out of range with the fallback. set writes a value, and writing
 * the effects-quality key also writes that tier's preset effect keys.
 */
package org.zalbenix.android;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GameOptions {
    /**
     * The kind selects how a row is labelled, how its value is checked, and which editor opens.
     */
    enum Kind { SWITCH, CHOICE, LEVEL }

    /**
     * Immutable; fields a kind does not use are left at 0 or null.
     */
    static final class Option {
        final String section;
        final String key;
        final Kind kind;
        /**
         * title, description, labels and format are string resource ids; a description of 0 means
         * none.
         */
        final int title;
        final int description;
        final String[] values;
        final int[] labels;
        final int minimum;
        final int maximum;
        final int step;
        final int format;
        /**
         * The default, kept as text in the same form the file stores: "true"/"false", a choice
         * value, or a decimal integer.
         */
        final String fallback;
        /**
         * The games that show this option; every factory starts with all of them.
         */
        final EnumSet<Game> games;

        private Option(String section, String key, Kind kind, int title, int description,
            String[] values, int[] labels, int minimum, int maximum, int step, int format,
            String fallback, EnumSet<Game> games) {
            this.section = section;
            this.key = key;
            this.kind = kind;
            this.title = title;
            this.description = description;
            this.values = values;
            this.labels = labels;
            this.minimum = minimum;
            this.maximum = maximum;
            this.step = step;
            this.format = format;
            this.fallback = fallback;
            this.games = games;
        }

        /**
         * The fallback is stored as "true" or "false"; there is no range or label data.
         */
        static Option toggle(String section, String key, int title, int description,
            boolean fallback) {
            return new Option(section, key, Kind.SWITCH, title, description, null, null, 0, 0, 0, 0,
                Boolean.toString(fallback), EnumSet.allOf(Game.class));
        }

        /**
         * Values and labels must have the same length and order; choices never carry a
         * description.
         */
        static Option choice(String section, String key, int title, String[] values,
            int[] labels, String fallback) {
            return new Option(section, key, Kind.CHOICE, title, 0, values, labels, 0, 0, 0, 0,
                fallback, EnumSet.allOf(Game.class));
        }

        /**
         * The fallback is stored in decimal, and the format resource receives the integer value.
         */
        static Option level(String section, String key, int title, int minimum, int maximum,
            int step, int format, int fallback) {
            return new Option(section, key, Kind.LEVEL, title, 0, null, null, minimum, maximum,
                step, format, Integer.toString(fallback), EnumSet.allOf(Game.class));
        }

        /**
         * Returns a narrowed copy rather than changing this option; EnumSet.copyOf throws
         * IllegalArgumentException if no game is given.
         */
        Option only(Game... limited) {
            return new Option(section, key, kind, title, description, values, labels, minimum,
                maximum, step, format, fallback, EnumSet.copyOf(List.of(limited)));
        }

        boolean appliesTo(Game game) {
            return games.contains(game);
        }

        /**
         * A missing entry yields the fallback. For switches, only "true" or "false" is kept, and
         * for choices only a listed value is kept; anything else falls back.
         */
        String value(IniFile install) {
            String stored = install.normalized(section, key);
            if (stored == null) return fallback;
            return switch (kind) {
            case SWITCH -> stored.equals("true") || stored.equals("false") ? stored : fallback;
            case CHOICE -> List.of(values).contains(stored) ? stored : fallback;
            case LEVEL -> {
                try {
                    // Levels re-read the raw entry, parse it as a float and round it, so "87.6"
                    // becomes 88, and 2.5 becomes 3. For brightness, "250" is above 200 and yields
                    // "100"; text that does not parse also yields the fallback.
                    int number = Math.round(Float.parseFloat(install.get(section, key).toLowerCase(Locale.ROOT)));
                    yield number < minimum || number > maximum ? fallback : Integer.toString(number);
                } catch (NumberFormatException invalid) {
                    yield fallback;
                }
            }
            };
        }

        /**
         * True only when the validated value is "true", so an unreadable entry counts as its
         * fallback.
         */
        boolean isOn(IniFile install) {
            return value(install).equals("true");
        }
    }

    /**
     * The ini section names.
     */
    static final String VIDEO = "video";
    static final String GAME = "game";
    static final String ENGINE = "engine";
    /**
     * Writing this key through set also applies a preset of effect toggles.
     */
    static final String EFFECTS_QUALITY = "special_effects_quality";

    /**
     * The tiers in order; a tier's index is the level passed to GraphicsPreset.
     */
    private static final String[] QUALITY = {"low", "medium", "high"};

    static final List<Option> GRAPHICS = List.of(
        Option.choice(VIDEO, "shadow_quality", R.string.option_shadows,
            new String[] {"none", "medium", "high"},
            new int[] {R.string.off, R.string.graphics_medium, R.string.graphics_high}, "high"),
        Option.choice(VIDEO, EFFECTS_QUALITY, R.string.option_effects_quality, QUALITY,
            new int[] {R.string.graphics_low, R.string.graphics_medium, R.string.graphics_high},
            "high"),
        Option.choice(VIDEO, "filtering", R.string.option_filtering,
            new String[] {"none", "bilinear", "trilinear"},
            new int[] {R.string.option_filtering_none, R.string.option_filtering_bilinear,
                R.string.option_filtering_trilinear}, "trilinear"),
        Option.toggle(VIDEO, "full_texture_resolution_enabled", R.string.option_full_textures,
            R.string.option_full_textures_off, true),
        Option.toggle(VIDEO, "water_effects_enabled", R.string.option_water, 0, true),
        Option.toggle(VIDEO, "fog_enabled", R.string.option_fog, 0, true));

    /**
     * Brightness applies only to two of the games, so the number of effects shown differs by game.
     */
    static final List<Option> EFFECTS = List.of(
        Option.toggle(VIDEO, "pinch_enabled", R.string.effect_pinch, 0, true),
        Option.toggle(VIDEO, "color_diffusion_enabled", R.string.effect_color_diffusion, 0, true),
        Option.toggle(VIDEO, "motion_smooth_enabled", R.string.effect_motion_smooth, 0, true),
        Option.toggle(VIDEO, "motion_blur_enabled", R.string.effect_motion_blur, 0, true),
        Option.toggle(VIDEO, "halo_occlusion_enabled", R.string.effect_halo_occlusion, 0, true),
        Option.toggle(VIDEO, "monochromatic_enabled", R.string.effect_monochromatic, 0, true),
        Option.toggle(VIDEO, "color_burn_enabled", R.string.effect_color_burn, 0, true),
        Option.toggle(VIDEO, "color_highlight_enabled", R.string.effect_color_highlight, 0, true),
        Option.toggle(VIDEO, "brightness_effect_enabled", R.string.effect_brightness, 0,
            true).only(Game.SANDS_OF_TIME, Game.WARRIOR_WITHIN),
        Option.toggle(VIDEO, "xmen_enabled", R.string.effect_trails, 0, true),
        Option.toggle(VIDEO, "overlay_enabled", R.string.effect_overlay, 0, true),
        Option.toggle(VIDEO, "predator_enabled", R.string.effect_predator, 0, true),
        Option.toggle(VIDEO, "heat_shimmering_enabled", R.string.effect_heat_shimmer, 0, true),
        Option.toggle(VIDEO, "per_pixel_lighting_enabled", R.string.effect_per_pixel_lighting, 0,
            true));

    /**
     * Brightness and contrast range from 0 to 200 and gamma from 0 to 100, all in steps of 5; each
     * defaults to 100, which is the top of the gamma range.
     */
    static final List<Option> CALIBRATION = List.of(
        Option.level(VIDEO, "brightness", R.string.option_brightness, 0, 200, 5, R.string.percent, 100),
        Option.level(VIDEO, "contrast", R.string.option_contrast, 0, 200, 5, R.string.percent, 100),
        Option.level(VIDEO, "gamma", R.string.option_gamma, 0, 100, 5, R.string.percent, 100));

    /**
     * Fast-forward speed applies only to one game, so its row shows even where the fast-forward
     * switch does not.
     */
    static final List<Option> GAMEPLAY = List.of(
        Option.toggle(GAME, "always_allow_cutscene_fast_forward", R.string.option_fast_forward,
            R.string.option_fast_forward_on, false).only(Game.WARRIOR_WITHIN, Game.THE_TWO_THRONES),
        Option.level(GAME, "cutscene_fast_forward_speed", R.string.option_fast_forward_speed, 2, 20, 1,
            R.string.option_speed_value, 6).only(Game.WARRIOR_WITHIN),
        Option.toggle(GAME, "show_special_load_map", R.string.option_special_load,
            R.string.option_special_load_on, false),
        Option.toggle(ENGINE, "validate_savefile_checksum", R.string.option_save_checksum,
            R.string.option_save_checksum_off, true));

    private GameOptions() {}

    /**
     * Writes the quality key first, then each preset entry to the video section, overwriting
     * individual effect toggles. The tier is the lowercase value's index: "low" 0, "medium" 1,
     * "high" 2. An unknown value gives -1, which is clamped to 0 and treated as low.
     */
    static void set(IniFile install, Option option, String value, Game game) {
        install.set(option.section, option.key, value);
        if (!option.key.equals(EFFECTS_QUALITY)) return;
        int tier = Math.max(List.of(QUALITY).indexOf(value.toLowerCase(Locale.ROOT)), 0);
        for (Map.Entry<String, String> part : GraphicsPreset.effects(tier, game).entrySet())
            install.set(VIDEO, part.getKey(), part.getValue());
    }

    /**
     * Counts only the effects that apply to this game and whose validated value is "true".
     */
    static int effectsOn(IniFile install, Game game) {
        int on = 0;
        for (Option option : EFFECTS)
            if (option.appliesTo(game) && option.isOn(install)) on++;
        return on;
    }

    /**
     * The denominator for effectsOn; it ignores stored values.
     */
    static int effectCount(Game game) {
        int count = 0;
        for (Option option : EFFECTS)
            if (option.appliesTo(game)) count++;
        return count;
    }
}

/*
 * Three presets map to levels 2, 1 and 0, and each produces an ordered set of "video" keys for a
 * Game. apply writes those keys into INI text through IniFile and keeps every other key. matches
 * checks whether a config already holds them, treating a missing key as having HIGH's value.
 */
package org.zalbenix.android;

import java.util.LinkedHashMap;
import java.util.Map;

/** Built-in graphics presets. */
enum GraphicsPreset {
    HIGH("high", 2), MEDIUM("medium", 1), LOW("low", 0);
    static final String SECTION = "video";
    final String id;
    private final int level;
    GraphicsPreset(String id, int level) { this.id = id; this.level = level; }

    /**
     * Returns null for an unknown or null id.
     */
    static GraphicsPreset fromId(String id) {
        for (GraphicsPreset preset : values()) if (preset.id.equals(id)) return preset;
        return null;
    }

    /**
     * Shadows step high, medium, none, and special_effects_quality takes the preset's own id.
     */
    Map<String, String> values(Game game) {
        boolean high = level == 2, medium = level >= 1;
        Map<String, String> values = new LinkedHashMap<>();
        values.put("shadow_quality", high ? "high" : medium ? "medium" : "none");
        values.put("special_effects_quality", id);
        values.put("water_effects_enabled", str(medium));
        values.put("filtering", medium ? "trilinear" : "bilinear");
        values.put("smart_blur_enabled", str(high));
        values.put("full_texture_resolution_enabled", str(medium));
        values.putAll(effects(level, game));
        return values;
    }

    /**
     * Level 2 or more counts as high and 1 or more as medium; pinch and motion blur stay on at
     * every level.
     */
    static Map<String, String> effects(int level, Game game) {
        boolean high = level >= 2, medium = level >= 1;
        Map<String, String> values = new LinkedHashMap<>();
        values.put("pinch_enabled", str(true));
        values.put("color_diffusion_enabled", str(high));
        values.put("motion_smooth_enabled", str(medium));
        values.put("motion_blur_enabled", str(true));
        values.put("halo_occlusion_enabled", str(high));
        values.put("monochromatic_enabled", str(medium));
        values.put("color_burn_enabled", str(medium));
        values.put("color_highlight_enabled", str(medium));
        // THE_TWO_THRONES gets no brightness key, so apply leaves it untouched and matches ignores
        // it.
        if (game != Game.THE_TWO_THRONES) {
            values.put("brightness_effect_enabled", str(medium));
        }
        values.put("xmen_enabled", str(medium));
        values.put("overlay_enabled", str(medium));
        values.put("predator_enabled", str(medium));
        values.put("heat_shimmering_enabled", str(high));
        values.put("per_pixel_lighting_enabled", str(high));
        return values;
    }
    private static String str(boolean enabled) { return enabled ? "true" : "false"; }

    /** Updates the preset settings while preserving all other graphics settings. */
    String apply(String userConfig, Game game) {
        IniFile config = new IniFile(userConfig);
        for (Map.Entry<String, String> value : values(game).entrySet()) {
            config.set(SECTION, value.getKey(), value.getValue());
        }
        return config.text();
    }

    /**
     * Each key must equal the preset's value as a string; an empty config matches HIGH but not
     * LOW, since LOW's shadow "none" differs from the default "high".
     */
    boolean matches(String userConfig, Game game) {
        IniFile config = new IniFile(userConfig);
        Map<String, String> defaults = HIGH.values(game);
        for (Map.Entry<String, String> value : values(game).entrySet()) {
            Object current = config.normalized(SECTION, value.getKey());
            if (current == null) {
                current = defaults.get(value.getKey());
            }
            if (!value.getValue().equals(current)) {
                return false;
            }
        }
        return true;
    }
}

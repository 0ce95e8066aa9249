/*
 * Plain JUnit checks of the settings model. IniFile reads keys by section, normalizes values and
 * edits the text in place. GraphicsPreset produces a level's video keys per game, writes them with
 * apply and compares an ini with matches. GameOptions options read stored values with fallbacks,
 * and setting the effects quality rewrites the effect switches of that tier. The helpers build an
 * IniFile holding one stored value, so each fallback rule is seen in isolation.
 */
package org.zalbenix.android;

import static org.junit.Assert.*;
import static org.zalbenix.android.Game.*;
import static org.zalbenix.android.GameOptions.*;
import static org.zalbenix.android.GraphicsPreset.*;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.zalbenix.android.GameOptions.Option;

public class SettingsRulesTest {
    private static IniFile ini(String text, String section, String key, String value) {
        IniFile ini = new IniFile(text);
        ini.set(section, key, value);
        return ini;
    }

    /**
     * Finds an option by key; the AssertionError names the key it could not find.
     */
    private static Option option(List<Option> options, String key) {
        for (Option option : options) if (option.key.equals(key)) return option;
        throw new AssertionError(key);
    }

    /**
     * Null means an absent key, so the ini is then empty rather than a section with a blank value.
     */
    private static String value(Option option, String stored) {
        return option.value(new IniFile(stored == null ? "" : "[" + option.section + "]\n" + option.key + " = " + stored + "\n"));
    }

    @Test
    public void getReadsFirstMatchingKeyOfItsSectionIgnoringCaseAndComments() {
        // Covers a key before any section, lines commented with ; and #, a padded value, two
        // spellings of one key, and a same-named key in another section.
        IniFile ini = new IniFile("top = 0\n[Video]\n; filtering = none\n# fog = 1\n"
                + "Shadow_Quality =  High \nshadow_quality = low\nflag = 1\noff=0\nyes = Yes\n[game]\nfiltering = bilinear\n");
        // Section and key match in any case, the first matching line wins, and the value is
        // trimmed.
        assertEquals("High", ini.get("video", "SHADOW_QUALITY"));
        assertEquals("high", ini.normalized("video", "shadow_quality"));
        // normalized lowercases values and maps 1 and 0 to true and false; other words such as yes
        // stay as they are.
        assertEquals("true", ini.normalized("video", "flag"));
        assertEquals("false", ini.normalized("video", "off"));
        assertEquals("yes", ini.normalized("video", "yes"));
        // Commented keys, keys in other sections and keys before any section are not found.
        assertNull(ini.get("video", "filtering"));
        assertNull(ini.get("video", "fog"));
        assertNull(ini.get("video", "top"));
        assertNull(ini.normalized("missing", "top"));
        assertEquals("bilinear", ini.get("GAME", "filtering"));
    }

    @Test
    public void setReplacesInPlaceAndAddsKeysAfterTheSectionsLastNonBlankLine() {
        // Replacing keeps the line's place but rewrites it as "KEY = value" with the caller's
        // spelling. The header keeps its own spelling.
        IniFile ini = ini("[video]\nfog_enabled=1\n; end\n\n[game]\nx=1\n", "Video", "FOG_ENABLED", "false");
        ini.set("video", "pinch_enabled", "true");
        ini.set("game", "y", "2");
        // New keys go after the section's last non-blank line, here the "; end" comment, so the
        // blank line before [game] stays. Untouched lines such as x=1 keep their format.
        assertEquals("[video]\nFOG_ENABLED = false\n; end\npinch_enabled = true\n\n[game]\nx=1\ny = 2\n", ini.text());
    }

    @Test
    public void newSectionGetsABlankLineUnlessTheIniIsEmptyOrEndsBlank() {
        assertEquals("", new IniFile("").text());
        // Text without a final newline gains one.
        assertEquals("a\n", new IniFile("a").text());
        assertEquals("[video]\nk = v\n", ini("", "video", "k", "v").text());
        // A new section is preceded by a blank line, and an existing trailing blank line is reused
        // rather than doubled.
        assertEquals("a = 1\n\n[video]\nk = v\n", ini("a = 1\n", "video", "k", "v").text());
        assertEquals("a = 1\n\n[video]\nk = v\n", ini("a = 1\n\n", "video", "k", "v").text());
    }

    @Test
    public void crlfInAnyLineIsUsedForEveryLine() {
        // One CRLF line anywhere makes every line, the first included, end in CRLF.
        assertEquals("x\r\n[video]\r\na=1\r\nb = 2\r\n", ini("x\n[video]\r\na=1\r\n", "video", "b", "2").text());
    }

    /**
     * The map has 20 keys, one fewer for The Two Thrones. After the three choice keys are removed,
     * every remaining key is an _enabled switch that is false when its stem occurs in off. That is
     * a substring test.
     */
    private static void preset(GraphicsPreset p, Game game, String shadow, String filtering, String off) {
        Map<String, String> values = p.values(game);
        assertEquals(game == THE_TWO_THRONES ? 19 : 20, values.size());
        assertEquals(shadow, values.remove("shadow_quality"));
        assertEquals(p.id, values.remove("special_effects_quality"));
        assertEquals(filtering, values.remove("filtering"));
        for (Map.Entry<String, String> e : values.entrySet())
            assertEquals(e.getKey(), off.contains(e.getKey().replace("_enabled", "")) ? "false" : "true", e.getValue());
    }

    @Test
    public void presetValuesFollowTheLevel() {
        preset(GraphicsPreset.fromId("high"), SANDS_OF_TIME, "high", "trilinear", "");
        String mediumOff = "smart_blur color_diffusion halo_occlusion heat_shimmering per_pixel_lighting";
        preset(GraphicsPreset.fromId("medium"), THE_TWO_THRONES, "medium", "trilinear", mediumOff);
        // LOW turns off the medium list plus ten more, sets shadows to none and uses bilinear
        // filtering.
        preset(LOW, WARRIOR_WITHIN, "none", "bilinear", mediumOff + " water_effects full_texture_resolution"
                + " motion_smooth monochromatic color_burn color_highlight brightness_effect xmen overlay predator");
        // This missing key is why The Two Thrones has 19 entries.
        assertFalse(HIGH.values(THE_TWO_THRONES).containsKey("brightness_effect_enabled"));
        assertNull(GraphicsPreset.fromId("ultra"));
        assertNull(GraphicsPreset.fromId(null));
    }

    @Test
    public void applyRewritesOnlyPresetKeysAndThenMatches() {
        String user = "; mine\n[video]\nresolution = 1280x720\nshadow_quality = none\nbrightness_effect_enabled = false\n\n[game]\nx = 1\n";
        // apply rewrites shadow_quality where it stands and keeps resolution, the comment and
        // [game]. It leaves brightness_effect_enabled false because this game's preset has no such
        // key, and appends the other preset keys at the end of [video].
        String medium = MEDIUM.apply(user, THE_TWO_THRONES);
        assertTrue(medium, medium.startsWith("; mine\n[video]\nresolution = 1280x720\nshadow_quality = medium\n"
                + "brightness_effect_enabled = false\nspecial_effects_quality = medium\n"));
        assertTrue(medium, medium.endsWith("per_pixel_lighting_enabled = false\n\n[game]\nx = 1\n"));
        assertTrue(MEDIUM.matches(medium, THE_TWO_THRONES));
        // For Sands of Time the same text fails: that game's medium preset has
        // brightness_effect_enabled true, but the text holds false.
        assertFalse(MEDIUM.matches(medium, SANDS_OF_TIME));
        assertFalse(HIGH.matches(medium, THE_TWO_THRONES));
    }

    @Test
    public void matchesComparesAbsentKeysAgainstHighAndNormalizedValues() {
        // Absent keys compare as HIGH's values, so an empty ini matches HIGH only.
        assertTrue(HIGH.matches("", SANDS_OF_TIME));
        assertFalse(MEDIUM.matches("", SANDS_OF_TIME));
        assertFalse(LOW.matches("", SANDS_OF_TIME));
        // Section case, value case and 0/FALSE spellings are normalized before comparing.
        String mediumDiff = "[VIDEO]\nshadow_quality = Medium\nspecial_effects_quality = MEDIUM\nsmart_blur_enabled = 0\n"
                + "color_diffusion_enabled = 0\nhalo_occlusion_enabled = FALSE\nheat_shimmering_enabled = 0\nper_pixel_lighting_enabled = 0\n";
        assertTrue(MEDIUM.matches(mediumDiff, WARRIOR_WITHIN));
        assertFalse(HIGH.matches(mediumDiff, WARRIOR_WITHIN));
    }

    @Test
    public void switchAndChoiceValuesFallBackWhenMissingOrUnknown() {
        Option shadows = option(GRAPHICS, "shadow_quality");
        // A choice falls back to high when missing or unknown; known values are lowercased.
        assertEquals("high", value(shadows, null));
        assertEquals("medium", value(shadows, "Medium"));
        assertEquals("high", value(shadows, "ultra"));
        Option fastForward = option(GAMEPLAY, "always_allow_cutscene_fast_forward");
        // A switch is on only when its value normalizes to true; "yes" does not.
        assertEquals("false", value(fastForward, null));
        assertEquals("true", value(fastForward, "1"));
        assertEquals("false", value(fastForward, "yes"));
        assertEquals("false", value(option(EFFECTS, "pinch_enabled"), "0"));
    }

    @Test
    public void levelValuesRoundDecimalsThenFallBackOutsideTheRange() {
        Option brightness = option(CALIBRATION, "brightness");
        // A missing or non-numeric level gives the default 100. 49.6 rounds to 50, 200.5 is out of
        // range and falls back, and 0 is kept.
        assertEquals("100", value(brightness, null));
        assertEquals("100", value(brightness, "NaN"));
        assertEquals("50", value(brightness, "49.6"));
        assertEquals("100", value(brightness, "200.5"));
        assertEquals("0", value(brightness, "0"));
        assertEquals("1", value(option(CALIBRATION, "gamma"), "1"));
        Option speed = option(GAMEPLAY, "cutscene_fast_forward_speed");
        // 1.5 rounds to 2 and is kept. 1.4 rounds to 1, outside the range, so the default 6 comes
        // back.
        assertEquals("2", value(speed, "1.5"));
        assertEquals("6", value(speed, "1.4"));
    }

    @Test
    public void settingEffectsQualityRewritesEveryEffectOfThatTier() {
        Option quality = option(GRAPHICS, EFFECTS_QUALITY);
        // The quality is stored as given. Every effect is then set for the Medium tier, turning
        // pinch on and color_diffusion off whatever they held before.
        IniFile install = new IniFile("[video]\npinch_enabled = false\ncolor_diffusion_enabled = true\n");
        set(install, quality, "Medium", SANDS_OF_TIME);
        assertEquals("Medium", install.get(VIDEO, EFFECTS_QUALITY));
        assertEquals("true", install.get(VIDEO, "pinch_enabled"));
        assertEquals("false", install.get(VIDEO, "color_diffusion_enabled"));
        // Ten effects are on after Medium, and changing shadow quality leaves that count alone.
        assertEquals(10, effectsOn(install, SANDS_OF_TIME));
        set(install, option(GRAPHICS, "shadow_quality"), "none", SANDS_OF_TIME);
        assertEquals(10, effectsOn(install, SANDS_OF_TIME));
        set(install, quality, "ultra", SANDS_OF_TIME);
        // An unknown tier leaves 2 effects on.
        assertEquals(2, effectsOn(install, SANDS_OF_TIME));
        IniFile t2t = new IniFile("");
        set(t2t, quality, "low", THE_TWO_THRONES);
        // The brightness key is not written for The Two Thrones, since it does not apply to that
        // game.
        assertNull(t2t.get(VIDEO, "brightness_effect_enabled"));
        assertEquals(2, effectsOn(t2t, THE_TWO_THRONES));
    }

    @Test
    public void effectsAreCountedOnlyForTheirGames() {
        // Sands of Time and Warrior Within count 14 effects; The Two Thrones counts 13, without
        // brightness.
        assertEquals(14, effectCount(SANDS_OF_TIME));
        assertEquals(14, effectCount(WARRIOR_WITHIN));
        assertEquals(13, effectCount(THE_TWO_THRONES));
        // Absent switches count as on.
        assertEquals(13, effectsOn(new IniFile(""), THE_TWO_THRONES));
        StringBuilder text = new StringBuilder("[video]\n");
        // With every effect off except brightness, Warrior Within counts 1 on and The Two Thrones
        // 0, because it ignores that key.
        for (Option effect : EFFECTS)
            text.append(effect.key).append(effect.key.startsWith("brightness") ? "=1\n" : "=0\n");
        IniFile install = new IniFile(text.toString());
        assertEquals(1, effectsOn(install, WARRIOR_WITHIN));
        assertEquals(0, effectsOn(install, THE_TWO_THRONES));
    }

    @Test
    public void onlyNarrowsACopy() {
        Option pinch = option(EFFECTS, "pinch_enabled");
        // only returns a copy limited to the given games, and the original still applies to Sands
        // of Time.
        Option narrowed = pinch.only(THE_TWO_THRONES);
        assertTrue(narrowed.appliesTo(THE_TWO_THRONES));
        assertFalse(narrowed.appliesTo(SANDS_OF_TIME));
        assertTrue(pinch.appliesTo(SANDS_OF_TIME));
        assertFalse(option(EFFECTS, "brightness_effect_enabled").appliesTo(THE_TWO_THRONES));
        assertTrue(option(GAMEPLAY, "cutscene_fast_forward_speed").appliesTo(WARRIOR_WITHIN));
        assertFalse(option(GAMEPLAY, "cutscene_fast_forward_speed").appliesTo(THE_TWO_THRONES));
        // Calling only with no games is an error.
        assertThrows(IllegalArgumentException.class, pinch::only);
    }
}

/*
 * Picks a quality tier from the device's memory size and its OpenGL renderer string. Memory below
 * the threshold forces LOW. Otherwise the lowercased renderer is matched against Adreno, Mali or
 * Immortalis, and Xclipse model numbers, and PowerVR counts as LOW. A null result means the
 * renderer is null or unrecognised. HIGH carries no preset and no render height.
 */
package org.zalbenix.android;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Maps a device to the largest built-in quality tier it can normally present. */
enum DeviceTier {
	HIGH(null, 0),
	MEDIUM(GraphicsPreset.MEDIUM, 1080),
	LOW(GraphicsPreset.LOW, 720);

	/** Devices with less memory than this are always LOW. */
	static final long LOW_MEMORY_BYTES = 4_823_449_600L;

	final GraphicsPreset preset; final int renderHeight;
	private DeviceTier(GraphicsPreset preset, int renderHeight) { this.preset = preset; this.renderHeight = renderHeight; }

	/**
	 * A memoryBytes of zero or less is treated as unknown and skips the memory check.
	 */
	static DeviceTier of(String glRenderer, long memoryBytes) {
		if (memoryBytes > 0L && memoryBytes < LOW_MEMORY_BYTES) return LOW;
		return glRenderer == null ? null : gpu(glRenderer.toLowerCase(Locale.ROOT));
	}

	private static DeviceTier gpu(String renderer) {
		Matcher adreno = ADRENO.matcher(renderer);
		if (adreno.find()) {
			// E.g. "adreno (tm) 730" gives model 730, family 7 and 730 % 100 = 30, so HIGH, while
			// 725 gives MEDIUM, 642 MEDIUM, 630 LOW, and any family below 6 is LOW.
			int model = Integer.parseInt(adreno.group(1)), family = model / 100;
			if (family >= 8)
				return model % 100 >= 20 ? HIGH : MEDIUM;
			if (family == 7)
				return model % 100 >= 30 ? HIGH : MEDIUM;
			if (family == 6)
				return model >= 650 ? HIGH : model >= 640 ? MEDIUM : LOW;
			return LOW;
		}

		Matcher mali = MALI.matcher(renderer);
		if (mali.find()) {
			String suffix = mali.group(2);
			// The greedy \d{2,3} takes three digits when present: "mali-g710" gives 710 (HIGH),
			// "mali-g78" gives 78 (MEDIUM), "mali-g57" gives 57 (LOW).
			int model = Integer.parseInt(suffix);
			if (mali.group(1).equals("immortalis")) return HIGH;
			// Three-digit Mali: G7xx and later HIGH, G6xx MEDIUM, older LOW.
			if (suffix.length() == 3) {
				int family = model / 100;
				if (family >= 7) return HIGH;
				if (family == 6) return MEDIUM;
				return LOW;
			}
			// Two-digit Mali: G77 and later MEDIUM.
			return model >= 77 ? MEDIUM : LOW;
		}
		Matcher xclipse = XCLIPSE.matcher(renderer);
		if (xclipse.find())
			return Integer.parseInt(xclipse.group(1)) >= 900 ? HIGH : MEDIUM;
		// Renderers matching no known family give null.
		return renderer.contains("powervr") ? LOW : null;
	}

	/**
	 * \D* skips any non-digit text, such as " (tm) ", before the first three digits.
	 */
	private static final Pattern ADRENO = Pattern.compile("adreno\\D*(\\d{3})");
	private static final Pattern MALI = Pattern.compile("(mali|immortalis)-g(\\d{2,3})");
	private static final Pattern XCLIPSE = Pattern.compile("xclipse\\D*(\\d{3})");
}

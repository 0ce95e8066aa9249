package org.zalbenix.android;

import java.util.Arrays;
import java.util.stream.IntStream;

/** Frame-rate caps offered for a display. */
final class FrameRateLimit {
	private static final int[] RATES = {30, 40, 45, 60, 90, 120, 144};
	static final int OFF = 0;

	private FrameRateLimit() {}

	/**
	 * OFF always comes first. For example, 89.9 rounds to 90 and gives {0, 30, 40, 45, 60, 90}.
	 */
	static int[] choices(float displayFps) {
		// Rounded so that e.g. a 59.94 Hz display still offers 60.
		int fps = Math.round(displayFps);
		return IntStream.concat(IntStream.of(OFF), Arrays.stream(RATES).filter(r -> r <= fps))
				.toArray();
	}
}

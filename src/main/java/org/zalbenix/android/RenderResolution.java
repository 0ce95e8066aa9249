package org.zalbenix.android;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Mapping from the user-facing resolution setting to the render surface
 * dimensions fixed on the game's SurfaceHolder, keeping the display's aspect
 * ratio.
 */
final class RenderResolution {
    /** Stored value for native resolution (no scaling). */
    static final int NATIVE = 0;

    /** Render heights offered, largest first. */
    private static final int[] HEIGHTS = {1440, 1080, 900, 720, 600, 540, 480, 360};

    private RenderResolution() {
    }

    /** The choices to offer on a display [screenHeight] pixels tall. */
    static int[] choices(int screenHeight) {
        // Native always comes first, followed by the heights strictly below the screen height. A
        // 1080-pixel screen gives [0, 900, 720, 600, 540, 480, 360].
        return IntStream.concat(
                        IntStream.of(NATIVE),
                        Arrays.stream(HEIGHTS).filter(height -> height < screenHeight))
                .toArray();
    }

    /**
     * The render surface size for [renderHeight] on a display
     * [displayWidth] x [displayHeight], or null to use the native size
     * (unscaled, bogus or not smaller than the display's shorter side).
     */
    static int[] size(int displayWidth, int displayHeight, int renderHeight) {
        int screenHeight = Math.min(displayWidth, displayHeight);
        if (renderHeight <= 0 || screenHeight <= 0 || renderHeight >= screenHeight) {
            return null;
        }
        // Both sides are scaled by one factor, so the aspect ratio is kept. For 2400 x 1080 at
        // 720: scale is 720 / 1080, giving 1600 x 720.
        double scale = (double) renderHeight / screenHeight;
        return new int[]{
                Math.max(1, (int) Math.round(displayWidth * scale)),
                Math.max(1, (int) Math.round(displayHeight * scale))};
    }
}

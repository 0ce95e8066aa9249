package org.zalbenix.android;

/**
 * Shared constants and arithmetic for the touch controls: button indices,
 * engine status bits, and stick and d-pad mapping.
 */
final class TouchInput {
    private TouchInput() {
    }

    // Face buttons by position.
    static final int SOUTH = 0;
    static final int EAST = 1;
    static final int WEST = 2;
    static final int NORTH = 3;

    static final int BACK = 4;
    static final int START = 6;
    static final int LEFT_STICK = 7;
    static final int RIGHT_STICK = 8;
    static final int LEFT_SHOULDER = 9;
    static final int RIGHT_SHOULDER = 10;

    // Cardinal cells of the digital D-pad.
    static final int DPAD_UP = 11;
    static final int DPAD_DOWN = 12;
    static final int DPAD_LEFT = 13;
    static final int DPAD_RIGHT = 14;

    static final int LEFT_TRIGGER = 16;
    static final int RIGHT_TRIGGER = 17;

    private static final float ENGINE_DEAD_ZONE = 0.24414808f;

    static final float DEAD_ZONE = 0.12f;

    static final float SWIPE_PIXELS_PER_DP = 8;

    /** Stick axes as the engine samples them, in full-scale units. */
    static int[] stick(float x, float y, float travel) {
        float distance = (float) Math.hypot(x, y);
        // Zero or negative travel gives a centered stick instead of dividing by zero.
        if (travel <= 0) return new int[]{0, 0};
        float magnitude = Math.min(distance / travel, 1);
        // Past the touch dead zone, the output starts at the engine's dead zone
        // so that any deflection outside ours registers.
        if (magnitude <= DEAD_ZONE) return new int[]{0, 0};
        // The range above our dead zone is stretched onto the engine's live range. Our edge maps
        // to the engine's dead zone, and full travel maps to 1; for example, 0.56 maps to about
        // 0.622.
        magnitude = ENGINE_DEAD_ZONE + (magnitude - DEAD_ZONE) * (1 - ENGINE_DEAD_ZONE) / (1 - DEAD_ZONE);
        float scale = magnitude * Short.MAX_VALUE;
        // Direction is kept and the length is scaled to Short.MAX_VALUE. At full travel, (3, 4)
        // gives (19660, 26214).
        return new int[]{Math.round(x * scale / distance), Math.round(scale * y / distance)};
    }

    /**
     * Quantizes an offset into one of the four d-pad directions, or -1 if it is
     * shorter than {@code min}.
     */
    static int dpad(float x, float y, float min) {
        if (Math.hypot(x, y) < min) return -1;
        // When |x| equals |y|, the vertical direction wins.
        if (Math.abs(x) > Math.abs(y))
            return x < 0 ? DPAD_LEFT : DPAD_RIGHT;
        return y < 0 ? DPAD_UP : DPAD_DOWN;
    }

    static final int STATUS_READY = 1;
    static final int STATUS_MENU = 2;
    static final int STATUS_MAP = 4;
    private static final int STATUS_STYLE_SHIFT = 3;

    static final int STYLE_XBOX = 0;
    static final int STYLE_PLAYSTATION = 1;
    static final int STYLE_SWITCH = 2;

    static int style(int status) {
        // The style code is two bits starting at bit 3. The unused code 3 falls back to Xbox.
        int code = (status >> STATUS_STYLE_SHIFT) & 3;
        return code <= STYLE_SWITCH ? code : STYLE_XBOX;
    }
}

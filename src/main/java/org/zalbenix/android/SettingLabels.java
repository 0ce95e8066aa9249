/*
 * Builds the labels and single-choice dialogs used by settings screens. Resolution and frame-rate
 * labels are derived from the current display's maximum window and its supported modes, and the
 * touch-control label adds the name of a connected game controller in automatic mode. Both dialogs
 * dismiss themselves when an item is picked and hand the result to the caller's callback;
 * cancelling calls nothing.
 */
package org.zalbenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.input.InputManager;

import java.util.Arrays;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/** Button and status labels shared by settings screens. */
final class SettingLabels {
    private SettingLabels() {
    }

    /** The display size to choose resolutions for: the maximum window size, in landscape. */
    static int[] displaySize(Activity activity) {
        // Sides are sorted, so the result is always [longer, shorter] whatever the orientation;
        // for example, bounds of 1080x2400 give {2400, 1080}.
        var display = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
        return new int[]{Math.max(display.width(), display.height()),
                Math.min(display.width(), display.height())};
    }

    /** The value a resolution setting displays. */
    static String resolution(Activity activity, int height) {
        int[] screen = displaySize(activity);
        // On a 2400x1080 display a height of 720 scales by 720/1080 to 1600x720 for the scaled
        // label; a height of 0, or one not below 1080, gives null and the native label with the
        // full size.
        var size = RenderResolution.size(screen[0], screen[1], height);
        if (size == null) {
            return activity.getString(R.string.resolution_native, screen[0], screen[1]);
        }
        return activity.getString(R.string.resolution_scaled, height, size[0], size[1]);
    }

    /** The frame rate caps offered for the display's highest refresh rate. */
    static int[] frameRateLimits(Activity activity) {
        // Starts at zero, so a display that reports no modes passes 0 to FrameRateLimit.choices.
        float highest = 0.0f;
        for (var mode : activity.getDisplay().getSupportedModes()) {
            highest = Math.max(highest, mode.getRefreshRate());
        }
        return FrameRateLimit.choices(highest);
    }

    static String frameRateLimit(Activity activity, int limit) {
        // OFF shows the off label; any other value is shown as a frames-per-second number.
        return limit == FrameRateLimit.OFF ? activity.getString(R.string.off)
                : activity.getString(R.string.fps_limit_value, limit);
    }

    static String touchSize(Activity activity, int size) {
        // binarySearch needs TouchLayout.SIZES sorted ascending; the first entry reads small and
        // the last large, and every other result, including the negative one for a size not in the
        // array, reads medium.
        int index = Arrays.binarySearch(TouchLayout.SIZES, size);
        return activity.getString(index == 0 ? R.string.size_small
                : index == TouchLayout.SIZES.length - 1 ? R.string.size_large : R.string.size_medium);
    }

    static String onOff(Activity activity, boolean on) {
        return activity.getString(on ? R.string.on : R.string.off);
    }

    static String touchControls(Activity activity, boolean enabled, boolean always) {
        if (!enabled) {
            return activity.getString(R.string.off);
        }
        var label = activity.getString(always ? R.string.touch_controls_always : R.string.touch_controls_automatic);
        if (always) {
            return label;
        }
        // Only in automatic mode is a second line added, naming the controller
        // GameControllers.find returns, when it returns one.
        var controller = GameControllers.find(activity.getSystemService(InputManager.class));
        return controller == null ? label
                : label + "\n" + activity.getString(R.string.touch_controls_hidden_by, controller.getName());
    }

    static void chooseTouchControls(Activity activity, boolean enabled, boolean always, ModeChoice choice) {
        var modes = new String[]{activity.getString(R.string.touch_controls_automatic),
                activity.getString(R.string.touch_controls_always),
                activity.getString(R.string.off)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.touch_controls_show)
                .setSingleChoiceItems(modes, !enabled ? 2 : always ? 1 : 0, (dialog, index) -> {
                    dialog.dismiss();
                    // Position 2 turns the controls off, and only position 1 means always shown.
                    choice.accept(index != 2, index == 1);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Preselects the current value, or the first item when it is not among the choices. Picking an
     * item closes the dialog and hands its value on.
     */
    static void choose(Activity activity, int title, int[] values, int selected, IntFunction<String> label, IntConsumer set) {
        var items = new String[values.length];
        for (int i = 0; i < values.length; i++) items[i] = label.apply(values[i]);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(items, Math.max(0, indexOf(values, selected)), (dialog, index) -> {
                    dialog.dismiss();
                    set.accept(values[index]);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Linear scan returning the first matching position, or -1 when nothing matches; unlike
     * binarySearch it needs no sorted input.
     */
    static int indexOf(int[] choices, int value) {
        for (int i = 0; i < choices.length; i++) {
            if (choices[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Receives the touch-control choice as the same two flags that touchControls and
     * chooseTouchControls take.
     */
    interface ModeChoice {
        void accept(boolean enabled, boolean alwaysShown);
    }
}

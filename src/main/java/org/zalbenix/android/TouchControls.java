package org.zalbenix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

/**
 * Touch controls over the game viewport, shown while no physical game
 * controller is connected (or always, if so configured). The left half drives
 * the left stick, the right half aims with the right stick or swipes the
 * camera; while the game's menu is open, taps are forwarded to it. The engine
 * status is polled every {@link #STATUS_INTERVAL_MS}.
 */
final class TouchControls extends View implements InputManager.InputDeviceListener {
    private static final String TAG = "ZalbeNix";

    private static final long STATUS_INTERVAL_MS = 250;
    // Window after a touch during which controls stay fully visible, and the
    // fade that follows it.
    private static final long IDLE_MS = 4000;
    private static final long FADE_MS = 400;

    private static final float IDLE_ALPHA = 0.45f;

    /** How long the d-pad takes to fade in or out as the menu opens or closes. */
    private static final long DPAD_FADE_MS = 150;

    /*
     * Pointer owners. A button holds its non-negative button index; the
     * negatives are the sticks, the d-pad, the swipe and the menu finger.
     */
    private static final int TARGET_LEFT_STICK = -1;
    private static final int TARGET_RIGHT_STICK = -2;
    // The digital pad; its direction lives in dpadButton.
    private static final int TARGET_DPAD = -3;
    private static final int TARGET_IGNORED = -4;
    /** The finger down on the open menu. */
    private static final int TARGET_MENU = -5;
    // A finger dragging the camera.
    private static final int TARGET_SWIPE = -6;

    private static final long TAP_MS = 250;
    private static final long MENU_TAP_MS = 500;
    private static final long MENU_DOUBLE_TAP_MS = 500;
    /** Camera double tap window. */
    private static final long DOUBLE_TAP_MS = 300;
    private static final float MENU_TAP_SLOP = 16f;
    private static final float MENU_DOUBLE_TAP_SLOP = 32f;
    /** How long the tap ripple takes to fade. */
    private static final long RIPPLE_MS = 300;
    private final SparseIntArray targets = new SparseIntArray();
    private final TouchStick leftStick = new TouchStick();
    private final TouchStick rightStick = new TouchStick();
    private final TouchSwipe swipe = new TouchSwipe();

    private final TouchPainter painter;
    private final InputManager inputManager;
    /** Whether the touch controls are enabled at all. */
    private boolean on = true;
    private boolean always;

    private boolean staticStick;
    private boolean swipeCamera;

    /** Uptime of the last touch; drives the idle fade. */
    private long lastTouch;
    /** Display cutout insets. */
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    /** Last camera tap, for detecting a double tap. */
    private long lastTapTime;
    private float lastTapX;
    private float lastTapY;

    private int status;
    private boolean map;
    private int dpadButton = -1;
    /** Buttons pressed for a single published state. */
    private int pulse;
    // What was last sent to the engine.
    private int sentButtons = -1;
    private int sentLeftX;
    private int sentLeftY;
    private int sentRightX;
    private int sentRightY;

    private boolean started;
    private boolean shown;
    private String reportedController;
    /** Whether the game's menu is open, and when that last changed. */
    private boolean menuOpen;
    private long menuFadeStart;

    private float menuDownX;
    private float menuDownY;
    private long menuDownTime;
    private float menuMoved;
    // Last menu tap, for detecting a double tap.
    private long lastMenuTapTime;
    private float lastMenuTapX;
    private float lastMenuTapY;

    // Where and when the last tap ripple started.
    private long rippleAt;
    private float rippleX;
    private float rippleY;

    private int sizePercent;
    private float opacity;
    private final float density;
    private TouchLayout layout;
    /**
     * Each run reposts itself every STATUS_INTERVAL_MS until stop() removes it.
     */
    private final Runnable pollStatus = new Runnable() {
        @Override
        public void run() {
            updateControllers();
            applyStatus(nativeStatus());
            postDelayed(this, STATUS_INTERVAL_MS);
        }
    };
    private TouchLayout.Custom custom;

    TouchControls(Context c, int size, int opacity, String custom) {
        super(c);
        this.sizePercent = size;
        // Opacity is clamped to 0..100 and scaled, so 150 gives 1.0 and -5 gives 0.
        this.opacity = Math.max(0, Math.min(opacity, 100)) / 100f;
        density = getResources().getDisplayMetrics().density;
        painter = new TouchPainter(density);
        this.custom = TouchLayout.Custom.parse(custom);

        inputManager = c.getSystemService(InputManager.class);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(GONE);
        // The idle fade counts from creation until the first touch.
        lastTouch = SystemClock.uptimeMillis();

        // Keep the controls clear of the display cutout.
        setOnApplyWindowInsetsListener((view, insets) -> {
            Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
            insetLeft = cutout.left;
            insetTop = cutout.top;
            insetRight = cutout.right;
            insetBottom = cutout.bottom;
            relayout();
            // The insets are passed on unconsumed.
            return insets;
        });
    }

    static int status() {
        return nativeStatus();
    }

    void setAppearance(int size, int opacity, String custom) {
        this.sizePercent = size;
        this.opacity = Math.max(0, Math.min(opacity, 100)) / 100f;
        this.custom = TouchLayout.Custom.parse(custom);
        relayout();
    }

    void setStaticStick(boolean staticStick) {
        this.staticStick = staticStick;
    }

    void setSwipeCamera(boolean swipeCamera) {
        this.swipeCamera = swipeCamera;
    }

    /**
     * {@code on}: whether the controls are enabled. {@code always}: whether to
     * show them even while a physical controller is connected.
     */
    void setOn(boolean on, boolean always) {
        // Nothing is resent when neither setting changes.
        if (this.on == on && this.always == always) return;

        this.on = on;
        this.always = always;
        updateControllers(true);
    }

    void start() {
        started = true;
        inputManager.registerInputDeviceListener(this, null);
        updateControllers(true);
        // The poll is removed before posting, so repeated start() calls never run two polling
        // loops.
        removeCallbacks(pollStatus);
        post(pollStatus);
    }

    void stop() {
        started = false;
        inputManager.unregisterInputDeviceListener(this);
        removeCallbacks(pollStatus);
        releaseAll();
        publish();
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        updateControllers();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        updateControllers();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        updateControllers();
    }

    private void updateControllers() {
        updateControllers(false);
    }

    /**
     * Reports the connected controller to the engine and shows the controls
     * only while none is connected, or always if so configured. The enabled
     * state is sent to the engine when it changes or when {@code forceSync}.
     */
    private void updateControllers(boolean forceSync) {
        if (!started) return;

        InputDevice controller = GameControllers.find(inputManager);
        // No controller reports as "". reportedController starts null, so the first update always
        // reports, even when no controller is connected.
        String descriptor = controller != null ? controller.getDescriptor() : "";
        if (!descriptor.equals(reportedController)) {
            reportedController = descriptor;
            nativeSetController(
                    controller != null ? controller.getName() : null,
                    controller != null ? controller.getVendorId() : 0,
                    controller != null ? controller.getProductId() : 0);
        }

        // Shown only while enabled, and either always on or with no controller connected.
        boolean next = on && (always || controller == null);
        boolean changed = next != shown;
        // forceSync resends the enabled flag even when visibility is unchanged.
        if (!changed && !forceSync) return;
        if (changed) {
            shown = next;
            setVisibility(shown ? VISIBLE : GONE);
            if (shown) {
                Log.i(TAG, "No game controller is connected; showing the touch controls");
                lastTouch = SystemClock.uptimeMillis();
                // Fresh insets are requested on show, so the layout keeps clear of the cutout.
                requestApplyInsets();
            } else {
                if (controller != null) {
                    Log.i(TAG, "Game controller connected, hiding the touch controls: "
                            + controller.getName() + " (" + controller.getDescriptor() + ")");
                }
                // Hiding frees every finger and sends a neutral state, so no button or axis stays
                // held.
                releaseAll();
                publish();
            }
        }
        nativeSetEnabled(shown);
    }

    private void applyStatus(int reported) {
        // Ignore the status until the engine reports it is ready.
        if ((reported & TouchInput.STATUS_READY) == 0 || reported == status) return;
        status = reported;
        painter.setStyle(TouchInput.style(reported));

        boolean menu = (reported & TouchInput.STATUS_MENU) != 0;
        if (menu != menuOpen) {
            menuOpen = menu;
            menuFadeStart = SystemClock.uptimeMillis();
            if (!menu) {
                // When the menu closes, its fingers stay down but stop driving the d-pad or
                // sending menu taps.
                releaseTarget(TARGET_DPAD);
                releaseTarget(TARGET_MENU);
            }
        }

        boolean mapAvailable = (reported & TouchInput.STATUS_MAP) != 0;
        if (mapAvailable != map) {
            map = mapAvailable;
            // BACK is freed when the map closes, so it is not reported held afterwards.
            if (!mapAvailable) releaseTarget(TouchInput.BACK);
            relayout();
        }

        publish();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        relayout();
    }

    private void relayout() {
        int w = getWidth(), h = getHeight();
        // A layout is built only at a non-zero landscape size. Until then, touches are swallowed
        // and nothing is drawn.
        if (w <= 0 || h <= 0 || w < h) return;

        layout = new TouchLayout(
                w, h, density, sizePercent,
                insetLeft, insetTop, insetRight, insetBottom, map, custom);
        painter.setLayout(layout);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed even without a layout, so touches never reach views behind.
        if (layout == null) return true;

        int index;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                index = event.getActionIndex();
                press(event.getPointerId(index), event.getX(index), event.getY(index),
                        event.getEventTime());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                index = event.getActionIndex();
                release(event.getPointerId(index), event.getX(index), event.getY(index),
                        event.getEventTime());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++)
                    drag(event.getPointerId(i), event.getX(i), event.getY(i));
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                break;
            // Other actions change nothing, so there is no publish and no idle reset.
            default:
                return true;
        }
        lastTouch = SystemClock.uptimeMillis();
        publish();
        invalidate();
        return true;
    }

    private static native void nativeSetController(String name, int vendorId, int productId);

    private static native void nativeSetEnabled(boolean enabled);

    /** Camera swipe by {@code dx}/{@code dy}. */
    private static native void nativeSwipe(float dx, float dy);

    /**
     * A tap on the menu at viewport fractions; {@code kind} is 1 for a single
     * tap and 2 for a double tap.
     */
    private static native void nativeTap(float x, float y, int kind);

    private static native int nativeStatus();

    private static native void nativeSetState(
            int buttons, int leftX, int leftY, int rightX, int rightY);
    private void press(int pointer, float x, float y, long time) {
        int button = layout.hit(x, y, menuOpen);
        if (button == TouchLayout.DPAD) {
            targets.put(pointer, TARGET_DPAD);
            dpadButton = layout.dpadButton(x, y);
            if (dpadButton >= 0) haptic();
            return;
        }
        if (button != TouchLayout.NONE) {
            targets.put(pointer, button);
            haptic();
            return;
        }

        // On the left half, the order is: stick zone, then the single menu finger, then swipe;
        // anything else is ignored.
        if (x < layout.splitX) {
            if (leftStick.pointer < 0 && layout.inLeftStickZone(x, y)) {
                leftStick.begin(
                        pointer, x, y, time, layout.leftStick.x, layout.leftStick.y,
                        staticStick ? 0 : layout.stickSpawn);
                // Moving at once lets the first press already deflect the stick.
                leftStick.move(x, y, layout.stickTravel, layout.stickDrift);
                targets.put(pointer, TARGET_LEFT_STICK);
                return;
            }

            // Only one finger may own the menu at a time.
            if (menuOpen && targets.indexOfValue(TARGET_MENU) < 0) {
                targets.put(pointer, TARGET_MENU);
                menuDownX = x;
                menuDownY = y;
                menuDownTime = time;
                menuMoved = 0;
                return;
            }

            if (swipeCamera && !menuOpen) {
                beginSwipe(pointer, x, y, time);
                return;
            }

            targets.put(pointer, TARGET_IGNORED);
            return;
        }

        // Swipes start even while the menu is open. drag() then sends no camera motion, and
        // release turns a short one into a menu tap.
        if (swipeCamera) {
            beginSwipe(pointer, x, y, time);
            return;
        }

        // Only one finger aims at a time.
        if (rightStick.pointer >= 0) {
            targets.put(pointer, TARGET_IGNORED);
            return;
        }
        rightStick.begin(pointer, x, y, time);
        targets.put(pointer, TARGET_RIGHT_STICK);
    }

    private void beginSwipe(int pointer, float x, float y, long time) {
        // Only one finger swipes at a time; later fingers are ignored until it lifts.
        if (swipe.pointer >= 0) targets.put(pointer, TARGET_IGNORED);
        else {
            swipe.begin(pointer, x, y, time);
            targets.put(pointer, TARGET_SWIPE);
        }
    }

    private void drag(int pointer, float x, float y) {
        // Pointers without a target count as ignored.
        int target = targets.get(pointer, TARGET_IGNORED);
        if (target == TARGET_LEFT_STICK) {
            leftStick.move(x, y, layout.stickTravel, layout.stickDrift);
            return;
        }
        if (target == TARGET_RIGHT_STICK) {
            rightStick.move(x, y, layout.lookTravel, layout.stickDrift);
            return;
        }

        if (target == TARGET_SWIPE) {
            swipe.move(x, y);
            if (!menuOpen && (swipe.deltaX != 0 || swipe.deltaY != 0)) {
                nativeSwipe(
                        swipe.deltaX / density * TouchInput.SWIPE_PIXELS_PER_DP,
                        swipe.deltaY / density * TouchInput.SWIPE_PIXELS_PER_DP);
            }
            return;
        }

        if (target == TARGET_MENU) {
            // The farthest distance is kept, so a finger that wanders off and comes back is not a
            // tap.
            menuMoved = Math.max(menuMoved, (float) Math.hypot(
                    x - menuDownX,
                    y - menuDownY));
            return;
        }

        if (target == TARGET_DPAD) {
            int direction = layout.dpadButton(x, y);
            if (direction != dpadButton) {
                dpadButton = direction;
                if (direction >= 0) haptic();
            }
            return;
        }

        // A finger on a face button may slide onto another one.
        if (target >= TouchInput.SOUTH && target <= TouchInput.NORTH) {
            // NONE means no face button under the finger, so the current button stays held.
            int hit = layout.face(x, y);
            if (hit != TouchLayout.NONE && hit != target) {
                targets.put(pointer, hit);
                haptic();
            }
        }
    }

    private void release(int pointer, float x, float y, long time) {
        int target = targets.get(pointer, TARGET_IGNORED);
        // The target is dropped first, so the held-button mask no longer includes it.
        targets.delete(pointer);
        // Tap slop scales with the layout unit, so it is the same size on any screen.
        float slop = layout.unit * MENU_TAP_SLOP;
        if (target == TARGET_LEFT_STICK) {
            // A menu tap uses where the finger went down, not where it lifted.
            if (menuOpen && leftStick.isTap(time, MENU_TAP_MS, slop))
                menuTap(leftStick.downX, leftStick.downY, time);
            leftStick.end();
            return;
        }
        if (target == TARGET_RIGHT_STICK) {
            if (menuOpen && rightStick.isTap(time, MENU_TAP_MS, slop))
                menuTap(rightStick.downX, rightStick.downY, time);
            else if (!menuOpen && rightStick.isTap(time, TAP_MS, layout.unit * 10))
                cameraTap(x, y, time);
            rightStick.end();
            return;
        }
        if (target == TARGET_SWIPE) {
            if (menuOpen && swipe.isTap(time, MENU_TAP_MS, slop))
                menuTap(swipe.downX, swipe.downY, time);
            else if (!menuOpen && swipe.isTap(time, TAP_MS, layout.unit * 10))
                cameraTap(x, y, time);
            swipe.end();
            return;
        }
        if (target == TARGET_MENU) {
            if (menuOpen && time - menuDownTime <= MENU_TAP_MS && menuMoved <= slop)
                menuTap(menuDownX, menuDownY, time);
            return;
        }
        if (target == TARGET_DPAD) dpadButton = -1;
    }

    /**
     * A tap on the open menu; a second tap close by soon after is sent as a
     * double tap.
     */
    private void menuTap(float surfaceX, float surfaceY, long time) {
        boolean doubleTap = time - lastMenuTapTime <= MENU_DOUBLE_TAP_MS
                && Math.hypot(surfaceX - lastMenuTapX, surfaceY - lastMenuTapY)
                <= layout.unit * MENU_DOUBLE_TAP_SLOP;
        // A double tap ends the pair, so a third tap starts over.
        lastMenuTapTime = doubleTap ? 0 : time;
        lastMenuTapX = surfaceX;
        lastMenuTapY = surfaceY;
        // Coordinates are sent as fractions of the view size, from 0 to 1.
        nativeTap(surfaceX / getWidth(), surfaceY / getHeight(), doubleTap ? 2 : 1);
        rippleAt = SystemClock.uptimeMillis();
        rippleX = surfaceX;
        rippleY = surfaceY;
        haptic();
    }

    /** A camera double tap pulses the right stick button. */
    private void cameraTap(float x, float y, long time) {
        if (time - lastTapTime <= DOUBLE_TAP_MS
                && Math.hypot(x - lastTapX, y - lastTapY) <= layout.unit * 48) {
            lastTapTime = 0;
            // The press lasts for one published state; see publish().
            pulse |= 1 << TouchInput.RIGHT_STICK;
            rippleAt = SystemClock.uptimeMillis();
            rippleX = x;
            rippleY = y;
            haptic();
            return;
        }

        lastTapTime = time;
        lastTapX = x;
        lastTapY = y;
    }

    /** Frees the fingers holding a target without ending their touch. */
    private void releaseTarget(int target) {
        // The key is kept and only the value changes, so the finger's later moves and its release
        // fall through as ignored.
        for (int i = 0; i < targets.size(); i++)
            if (targets.valueAt(i) == target)
                targets.setValueAt(i, TARGET_IGNORED);
        if (target == TARGET_DPAD) dpadButton = -1;
    }

    private void releaseAll() {
        targets.clear();
        leftStick.end();
        rightStick.end();
        swipe.end();
        dpadButton = -1;
        // A pulse that has not been published yet is dropped.
        pulse = 0;
    }

    private int heldButtons() {
        int buttons = 0;
        for (int i = 0; i < targets.size(); i++) {
            int target = targets.valueAt(i);
            // A button index is its bit in the mask. Indices stay below 18, so the mask fits in an
            // int; RIGHT_STICK, for example, is 1 << 8 = 256.
            if (target >= 0) buttons |= 1 << target;
        }
        if (dpadButton >= 0) buttons |= 1 << dpadButton;
        return buttons;
    }

    /** Sends button state and all four axes as one replacement snapshot. */
    private void publish() {
        int buttons = heldButtons();
        // While a pulse is pending, the unchanged-state check is skipped. The engine gets two
        // snapshots: the first with the pulsed bits, then the plain held state, which is recorded
        // as sent.
        if (pulse != 0) {
            // Pulsed buttons are sent pressed once, then released by the state below.
            nativeSetState(
                    buttons | pulse, leftStick.x, leftStick.y,
                    rightStick.x, rightStick.y);
            pulse = 0;
        } else if (buttons == sentButtons
                && leftStick.x == sentLeftX && leftStick.y == sentLeftY
                && rightStick.x == sentRightX && rightStick.y == sentRightY)
            return;
        nativeSetState(buttons, leftStick.x, leftStick.y, rightStick.x, rightStick.y);
        sentButtons = buttons;
        sentLeftX = leftStick.x;
        sentLeftY = leftStick.y;
        sentRightX = rightStick.x;
        sentRightY = rightStick.y;
    }

    private void haptic() {
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
    }

    /** Controls' opacity for the time since the last touch, while no finger is down. */
    private float idleAlpha(long time) {
        // This is negative until IDLE_MS has passed since the last touch.
        long idle = time - lastTouch - IDLE_MS;
        if (targets.size() > 0 || idle <= 0) return 1;
        // Example: 200 ms into the fade gives 1 - 0.55 * 0.5 = 0.725. The floor of 0.45 is reached
        // at 400 ms.
        return Math.max(IDLE_ALPHA, 1 - (1 - IDLE_ALPHA) * idle / (float) FADE_MS);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (layout == null) return;
        long time = SystemClock.uptimeMillis();
        float alpha = opacity * idleAlpha(time);
        // Example: 75 ms after the menu opens, fade is 0.5. Long after it closes, fade is 0.
        float fade = Math.min(
                1,
                (time - menuFadeStart) / (float) DPAD_FADE_MS);
        // Fades in while the menu opens, out while it closes.
        if (!menuOpen) fade = 1 - fade;

        TouchLayout.Circle base = layout.leftStick;
        if (leftStick.pointer >= 0)
            painter.drawStick(
                    c, leftStick.baseX, leftStick.baseY,
                    leftStick.knobX, leftStick.knobY, base.radius, layout.knobRadius, true, alpha);
        else
            painter.drawStick(c, base.x, base.y, base.x, base.y, base.radius, layout.knobRadius, false, alpha);
        if (rightStick.pointer >= 0) {
            painter.drawStick(
                    c, rightStick.baseX, rightStick.baseY,
                    rightStick.knobX, rightStick.knobY, layout.lookRadius, layout.lookKnobRadius,
                    true, alpha);
        }

        painter.drawButtons(c, heldButtons(), dpadButton, alpha, fade);

        float ripple = (time - rippleAt) / (float) RIPPLE_MS;
        if (ripple < 1) painter.drawRipple(c, rippleX, rippleY,
                layout.lookKnobRadius, layout.lookRadius, ripple, alpha);

        boolean idle = targets.size() == 0 && time - lastTouch >= IDLE_MS;
        // Redraw every frame while a ripple, d-pad fade or idle fade runs. Otherwise, with no
        // finger down, redraw once when the idle window ends. Touch events invalidate by
        // themselves.
        if (ripple < 1 || time - menuFadeStart < DPAD_FADE_MS
                || (idle && alpha > opacity * IDLE_ALPHA))
            postInvalidateOnAnimation();
        else if (targets.size() == 0 && !idle)
            postInvalidateDelayed(IDLE_MS - (time - lastTouch));
    }
}

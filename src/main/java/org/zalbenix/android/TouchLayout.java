/*
 * Computes screen positions and sizes of every on-screen gamepad control from the view size,
 * density, size percentage and system insets, then resolves touches to buttons. The constructor
 * derives one scale factor, places each control at its default spot, and lets a Custom set of
 * per-control offsets and scales move it, clamped to the screen margin. Each placement's Transform
 * is stored by Control ordinal so placement() can report the effective offset back. Custom turns
 * JSON into placements and back; Circle and Box are the hit shapes.
 */
package org.zalbenix.android;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Touch control geometry for the on-screen gamepad. */
final class TouchLayout {
    private static final float MARGIN = 16f;
    private static final float GAP = 12f;
    private static final float CLUSTER = 85f;
    private static final float FACE_SPREAD = 56f;
    private static final float FACE_DIAMETER = 58f;
    private static final float SMALL_DIAMETER = 40f;
    private static final float SHOULDER_WIDTH = 76f;
    private static final float TRIGGER_WIDTH = 92f;
    private static final float SHOULDER_HEIGHT = 40f;
    private static final float TRIGGER_HEIGHT = 48f;
    private static final float TRIGGER_GAP = 40f;
    private static final float STICK_RADIUS = 62f;
    private static final float KNOB_RADIUS = 26f;
    private static final float STICK_TRAVEL = 50f;
    private static final float STICK_SPAWN = 40f;
    private static final float STICK_DRIFT = 24f;
    private static final float DPAD_SIZE = 114f;
    private static final float STACK_HEIGHT = 310f;
    private static final float LEFT_WIDTH = 325f;
    private static final float FACE_SLOP = 0.15f;
    /**
     * Works out to 8 design units, scaled by unit at hit time.
     */
    private static final float PILL_SLOP = GAP * 2f / 3f;
    /**
     * Both are sentinel results of hit(); DPAD tells the caller the touch is on the pad and needs
     * dpadButton() to pick a direction.
     */
    static final int NONE = -1;
    static final int DPAD = -2;
    static final int[] SIZES = {85, 100, 120};
    static final int[] OPACITIES = {50, 75, 100};
    static final int DEFAULT_SIZE = 100;
    static final int DEFAULT_OPACITY = 100;

    /**
     * Pixels per design unit; every design constant above is multiplied by this.
     */
    final float unit;
    final float splitX;
    final boolean map;
    /**
     * Indexed by Control ordinal and filled by transform(); the constructor places all fourteen
     * controls, so every slot is set once it returns.
     */
    private final Transform[] transforms;
    final Circle south, east, west, north;
    final Circle leftStick;
    final float knobRadius, stickTravel, stickSpawn, stickDrift;
    final float lookRadius, lookKnobRadius, lookTravel;
    final Box leftTrigger, rightTrigger, leftShoulder, rightShoulder, dpad;
    final Circle leftStickButton, rightStickButton, back, start;

    TouchLayout(int width, int height, float density, int sizePercent, int insetLeft, int insetTop, int insetRight, int insetBottom, boolean mapAvailable) {
        this(width, height, density, sizePercent, insetLeft, insetTop, insetRight, insetBottom, mapAvailable, null);
    }

    /**
     * Default positions use the safe area (system insets plus margin), while custom moves are
     * clamped only to the screen less the margin, so a moved control may sit under a system inset.
     */
    TouchLayout(int width, int height, float density, int sizePercent, int insetLeft, int insetTop, int insetRight, int insetBottom, boolean mapAvailable, Custom customLayout) {
        transforms = new Transform[Control.values().length];
        Custom custom = customLayout == null ? new Custom() : customLayout;
        map = mapAvailable;
        float inset = MARGIN * density;
        float safeLeft = insetLeft + inset;
        float safeTop = insetTop + inset;
        float safeRight = width - insetRight - inset;
        float safeBottom = height - insetBottom - inset;

        splitX = width / 2f;
        float scaleRatio = sizePercent * density / 100f;
        float heightRatio = (safeBottom - safeTop) / STACK_HEIGHT;
        float widthRatio = (splitX - safeLeft) / LEFT_WIDTH;
        // Takes the smallest of the requested scale and the ratios that fit the design stack
        // height and left-half width, floored at zero. Example: 2000x1000, density 2, size 100, no
        // insets gives inset 32, scaleRatio 2, heightRatio 936/310 ≈ 3.02, widthRatio 968/325 ≈
        // 2.98, so unit is 2.
        unit = Math.max(0f, Math.min(scaleRatio, Math.min(heightRatio, widthRatio)));
        Box screen = new Box(inset, inset, width - inset, height - inset);

        float rightCenterX = safeRight - CLUSTER * unit;
        float southCenterY = safeBottom - CLUSTER * unit;
        float spread = FACE_SPREAD * unit;
        float faceRadius = FACE_DIAMETER * unit / 2f;
        // Face buttons form a diamond around the right cluster centre, each spread units away in
        // one direction.
        south = place(Control.SOUTH, custom, new Circle(rightCenterX, southCenterY + spread, faceRadius), screen);
        east = place(Control.EAST, custom, new Circle(rightCenterX + spread, southCenterY, faceRadius), screen);
        west = place(Control.WEST, custom, new Circle(rightCenterX - spread, southCenterY, faceRadius), screen);
        north = place(Control.NORTH, custom, new Circle(rightCenterX, southCenterY - spread, faceRadius), screen);

        float leftCenterX = safeLeft + CLUSTER * unit;
        // The stick is clamped to the left half so a custom move cannot push it past splitX.
        leftStick = place(Control.MOVE, custom, new Circle(leftCenterX, southCenterY, STICK_RADIUS * unit), new Box(screen.left, screen.top, Math.min(screen.right, splitX), screen.bottom));
        // Must follow the MOVE placement, since it reads the transform that place just stored;
        // knob, travel and spawn follow the custom scale while drift and the look-stick values use
        // the plain unit.
        float stickScale = transforms[Control.MOVE.ordinal()].scale;
        knobRadius = KNOB_RADIUS * unit * stickScale;
        stickTravel = STICK_TRAVEL * unit * stickScale;
        stickSpawn = STICK_SPAWN * unit * stickScale;
        stickDrift = STICK_DRIFT * unit;
        lookRadius = STICK_RADIUS * unit;
        lookKnobRadius = KNOB_RADIUS * unit;
        lookTravel = STICK_TRAVEL * unit;

        float firstUtilityTop = southCenterY - 149f * unit;
        float shoulderTop = firstUtilityTop - 56f * unit;

        leftTrigger = place(Control.LEFT_TRIGGER, custom, Box.centered(leftCenterX, firstUtilityTop, TRIGGER_WIDTH * unit, TRIGGER_HEIGHT * unit), screen);
        rightTrigger = place(Control.RIGHT_TRIGGER, custom, Box.centered(rightCenterX, firstUtilityTop, TRIGGER_WIDTH * unit, TRIGGER_HEIGHT * unit), screen);
        leftShoulder = place(Control.LEFT_SHOULDER, custom, Box.centered(leftCenterX, shoulderTop, SHOULDER_WIDTH * unit, SHOULDER_HEIGHT * unit), screen);
        rightShoulder = place(Control.RIGHT_SHOULDER, custom, Box.centered(rightCenterX, shoulderTop, SHOULDER_WIDTH * unit, SHOULDER_HEIGHT * unit), screen);
        float padSize = DPAD_SIZE * unit;
        // Centred one and a half pad widths right of the stick centre, with its bottom on the safe
        // bottom.
        dpad = place(Control.DPAD, custom, Box.centered(leftCenterX + padSize + padSize / 2f, safeBottom - padSize / 2f, padSize, padSize), screen);

        float sideButtonRadius = SMALL_DIAMETER * unit / 2f;
        float shoulderButtonSpan = 78f * unit;
        leftStickButton = place(Control.LEFT_STICK_BUTTON, custom, new Circle(leftCenterX + shoulderButtonSpan, firstUtilityTop, sideButtonRadius), screen);
        rightStickButton = place(Control.RIGHT_STICK_BUTTON, custom, new Circle(rightCenterX - shoulderButtonSpan, firstUtilityTop, sideButtonRadius), screen);
        float topButtonRadius = SMALL_DIAMETER * unit / 2f;
        float topButtonOffset = 32f * unit;
        float topY = safeTop + topButtonRadius;
        back = place(Control.BACK, custom, new Circle(splitX - topButtonOffset, topY, topButtonRadius), screen);
        // With the map available, back and start sit either side of the centre line; otherwise
        // start sits on it.
        start = place(Control.START, custom, new Circle(map ? splitX + topButtonOffset : splitX, topY, topButtonRadius), screen);
    }

    private Circle place(Control control, Custom custom, Circle bounds, Box safe) {
        // The circle is converted to its bounding square so clamping uses the same half-extents as
        // boxes.
        return transform(control, custom, Box.of(bounds), safe).apply(bounds);
    }

    private Box place(Control control, Custom custom, Box bounds, Box safe) {
        return transform(control, custom, bounds, safe).apply(bounds);
    }

    /**
     * Moves the default centre by the custom offset in units, clamps it so the scaled shape stays
     * inside safe, and records scale plus actual move as a Transform anchored at the default
     * centre.
     */
    private Transform transform(Control control, Custom custom, Box bounds, Box safe) {
        Placement p = custom.get(control);
        float cx = bounds.centerX(), cy = bounds.centerY();
        float halfWidth = (bounds.right - bounds.left) / 2f;
        float halfHeight = (bounds.bottom - bounds.top) / 2f;
        float nextX = inside(cx + p.x * unit, halfWidth * p.scale, safe.left, safe.right);
        float nextY = inside(cy + p.y * unit, halfHeight * p.scale, safe.top, safe.bottom);
        Transform t = new Transform(cx, cy, p.scale, nextX - cx, nextY - cy);
        transforms[control.ordinal()] = t;
        return t;
    }

    private static float inside(float value, float half, float min, float max) {
        // When the scaled shape is wider than the range, it is centred rather than clamped.
        // Example: half 20 in 0..100 clamps 10 to 20; half 20 in 0..30 gives 15.
        if (max - min < half * 2f) return (min + max) / 2f;
        return Math.max(min + half, Math.min(max - half, value));
    }

    /**
     * Inverse of the offset step in transform, dividing the pixel move by unit, so a clamped
     * control reports where it actually landed rather than the stored custom offset. The unit
     * check avoids dividing by zero.
     */
    Placement placement(Control control) {
        Transform t = transforms[control.ordinal()];
        if (unit <= 0f) return Placement.DEFAULT;
        return new Placement(t.moveX / unit, t.moveY / unit, t.scale);
    }

    /**
     * Circle controls come back as their bounding squares.
     */
    Box bounds(Control control) {
        switch (control) {
            case MOVE: return Box.of(leftStick);
            case SOUTH: return Box.of(south);
            case EAST: return Box.of(east);
            case WEST: return Box.of(west);
            case NORTH: return Box.of(north);
            case LEFT_TRIGGER: return leftTrigger;
            case LEFT_SHOULDER: return leftShoulder;
            case RIGHT_TRIGGER: return rightTrigger;
            case RIGHT_SHOULDER: return rightShoulder;
            case LEFT_STICK_BUTTON: return Box.of(leftStickButton);
            case RIGHT_STICK_BUTTON: return Box.of(rightStickButton);
            case DPAD: return dpad;
            case BACK: return Box.of(back);
            case START: return Box.of(start);
            default: throw new IllegalArgumentException();
        }
    }

    /** Whether a touch lands inside the left stick, widened by the spawn slop. */
    boolean inLeftStickZone(float x, float y) { return leftStick.contains(x, y, stickSpawn); }

    /**
     * The order sets priority where slop-widened circles overlap. Each circle is widened by 15% of
     * its radius. The result is a face button, or NONE for a miss.
     */
    int face(float x, float y) {
        if (south.contains(x, y, south.radius * FACE_SLOP)) return TouchInput.SOUTH;
        if (east.contains(x, y, east.radius * FACE_SLOP)) return TouchInput.EAST;
        if (west.contains(x, y, west.radius * FACE_SLOP)) return TouchInput.WEST;
        if (north.contains(x, y, north.radius * FACE_SLOP)) return TouchInput.NORTH;
        return NONE;
    }
    /**
     * Face buttons win over everything, then triggers, shoulders, stick buttons, back and start in
     * that order; the d-pad is tested last and only when clusters is true. Stick buttons and menu
     * buttons get half their radius as slop.
     */
    int hit(float x, float y, boolean clusters) {
        int button = face(x, y);
        if (button != NONE) return button;
        float pillSlop = PILL_SLOP * unit;
        if (leftTrigger.contains(x, y, pillSlop)) return TouchInput.LEFT_TRIGGER;
        if (rightTrigger.contains(x, y, pillSlop)) return TouchInput.RIGHT_TRIGGER;
        if (leftShoulder.contains(x, y, pillSlop)) return TouchInput.LEFT_SHOULDER;
        if (rightShoulder.contains(x, y, pillSlop)) return TouchInput.RIGHT_SHOULDER;
        if (leftStickButton.contains(x, y, leftStickButton.radius / 2f)) return TouchInput.LEFT_STICK;
        if (rightStickButton.contains(x, y, rightStickButton.radius / 2f)) return TouchInput.RIGHT_STICK;
        if (map && back.contains(x, y, back.radius / 2f)) return TouchInput.BACK;
        if (start.contains(x, y, start.radius / 2f)) return TouchInput.START;
        if (clusters && dpad.contains(x, y, pillSlop)) return DPAD;
        return NONE;
    }

    /** Maps a touch to a d-pad direction relative to the pad centre. */
    int dpadButton(float x, float y) {
        // Passes 12% of the pad width as the last argument; at unit 2 the pad is 228 wide, giving
        // about 27.4.
        return TouchInput.dpad(x - dpad.centerX(), y - dpad.centerY(), (dpad.right - dpad.left) * 0.12f);
    }

    /**
     * Ordinals index transforms and Custom placements, so reordering constants changes which slot
     * each control uses; ids are the JSON keys.
     */
    enum Control {
        MOVE("move"), SOUTH("south"), EAST("east"), WEST("west"), NORTH("north"),
        LEFT_TRIGGER("left-trigger"), LEFT_SHOULDER("left-shoulder"),
        RIGHT_TRIGGER("right-trigger"), RIGHT_SHOULDER("right-shoulder"),
        LEFT_STICK_BUTTON("left-stick-button"), RIGHT_STICK_BUTTON("right-stick-button"),
        DPAD("dpad"), BACK("back"), START("start");

        final String id;
        Control(String id) { this.id = id; }
    }

    static final class Placement {
        static final Placement DEFAULT = new Placement(0f, 0f, 1f);
        static final float MIN_SCALE = 0.6f, MAX_SCALE = 1.6f;
        final float x, y, scale;
        /**
         * Non-finite offsets become 0 and a non-finite scale becomes 1; finite scales are clamped,
         * so 2.0 becomes 1.6 and 0.3 becomes 0.6.
         */
        Placement(float x, float y, float scale) {
            this.x = Float.isFinite(x) ? x : 0f;
            this.y = Float.isFinite(y) ? y : 0f;
            this.scale = Float.isFinite(scale) ? Math.max(MIN_SCALE, Math.min(scale, MAX_SCALE)) : 1f;
        }
        boolean isDefault() { return x == 0f && y == 0f && scale == 1f; }
    }

    /**
     * Holds one Placement per Control ordinal; with() copies the array, so existing instances keep
     * their values.
     */
    static final class Custom {
        private final Placement[] placements;

        Custom() {
            placements = new Placement[Control.values().length];
            Arrays.fill(placements, Placement.DEFAULT);
        }
        private Custom(Placement[] p) { placements = p; }

        Placement get(Control control) { return placements[control.ordinal()]; }

        Custom with(Control control, Placement placement) {
            Placement[] next = placements.clone();
            next[control.ordinal()] = placement;
            return new Custom(next);
        }

        boolean isDefault() {
            for (Placement placement : placements) if (!placement.isDefault()) return false;
            return true;
        }

        /**
         * Group entries are read first and per-control entries override them. Any JSON error
         * discards partial results and returns all defaults, and missing fields default through
         * read().
         */
        static Custom parse(String value) {
            Custom out = new Custom();
            if (value == null || value.isEmpty()) return out;
            try {
                JSONObject root = new JSONObject(value);
                out.readOldGroups(root);
                for (Control control : Control.values()) {
                    JSONObject entry = root.optJSONObject(control.id);
                    if (entry != null) out.placements[control.ordinal()] = read(entry);
                }
            } catch (JSONException e) { return new Custom(); }
            return out;
        }

        private static Placement read(JSONObject entry) {
            return new Placement(
                    (float) entry.optDouble("x", 0d),
                    (float) entry.optDouble("y", 0d),
                    (float) entry.optDouble("scale", 1d));
        }

        /**
         * Offsets are each control's design position relative to its group centre.
         */
        private void readOldGroups(JSONObject root) {
            readOldGroup(root, "face", Control.SOUTH, 0f, FACE_SPREAD);
            readOldGroup(root, "face", Control.EAST, FACE_SPREAD, 0f);
            readOldGroup(root, "face", Control.WEST, -FACE_SPREAD, 0f);
            readOldGroup(root, "face", Control.NORTH, 0f, -FACE_SPREAD);
            readOldGroup(root, "left", Control.LEFT_TRIGGER, 0f, 26f);
            readOldGroup(root, "left", Control.LEFT_SHOULDER, 0f, -30f);
            readOldGroup(root, "right", Control.RIGHT_TRIGGER, 0f, 26f);
            readOldGroup(root, "right", Control.RIGHT_SHOULDER, 0f, -30f);
            float span = 32f;
            readOldGroup(root, "menu", Control.BACK, -span, 0f);
            readOldGroup(root, "menu", Control.START, span, 0f);
        }

        /**
         * Scaling a group about its centre moves a member at offset d by d times (scale - 1), so
         * that shift is added to the group offset. Example: face scale 1.5 gives SOUTH an extra 56
         * × 0.5 = 28 units down.
         */
        private void readOldGroup(JSONObject root, String name, Control control, float offX, float offY) {
            JSONObject entry = root.optJSONObject(name);
            if (entry == null) return;
            Placement old = read(entry);
            float extra = old.scale - 1f;
            placements[control.ordinal()] = new Placement(
                    old.x + offX * extra,
                    old.y + offY * extra,
                    old.scale);
        }

        /**
         * Default placements are skipped, offsets rounded to one decimal and scale to two, so a
         * parse-then-write cycle can shift values slightly.
         */
        String toJson() {
            JSONObject root = new JSONObject();
            try {
                for (Control control : Control.values()) {
                    Placement p = get(control);
                    if (p.isDefault()) continue;
                    root.put(control.id, new JSONObject()
                            .put("x", Math.round(p.x * 10f) / 10d)
                            .put("y", Math.round(p.y * 10f) / 10d)
                            .put("scale", Math.round(p.scale * 100f) / 100d));
                }
            } catch (JSONException e) { throw new IllegalStateException(e); }
            return root.toString();
        }
    }

    static final class Circle {
        final float x, y, radius;
        Circle(float x, float y, float radius) { this.x = x; this.y = y; this.radius = radius; }
        /**
         * Distance test, inclusive at radius plus slop.
         */
        boolean contains(float px, float py, float slop) { return Math.hypot(px - x, py - y) <= radius + slop; }
    }

    static final class Box {
        final float left, top, right, bottom;
        Box(float left, float top, float right, float bottom) {
            this.left = left; this.top = top; this.right = right; this.bottom = bottom;
        }
        static Box centered(float x, float y, float width, float height) {
            return new Box(x - width / 2f, y - height / 2f, x + width / 2f, y + height / 2f);
        }
        float centerX() { return (left + right) / 2f; }
        float centerY() { return (top + bottom) / 2f; }
        boolean contains(float px, float py, float slop) {
            // Inclusive on all edges, widened by slop on every side.
            return px >= left - slop && px <= right + slop && py >= top - slop && py <= bottom + slop;
        }
        static Box of(Circle circle) {
            return new Box(circle.x - circle.radius, circle.y - circle.radius,
                    circle.x + circle.radius, circle.y + circle.radius);
        }
    }

    private static final class Transform {
        final float anchorX, anchorY, scale, moveX, moveY;
        Transform(float anchorX, float anchorY, float scale, float moveX, float moveY) {
            this.anchorX = anchorX; this.anchorY = anchorY; this.scale = scale;
            this.moveX = moveX; this.moveY = moveY;
        }
        /**
         * Scales about the anchor, then shifts. Example: anchor 100, scale 1.5, move 10 maps 80 to
         * 100 + (-20 × 1.5) + 10 = 80.
         */
        float x(float x) { return anchorX + (x - anchorX) * scale + moveX; }
        float y(float y) { return anchorY + (y - anchorY) * scale + moveY; }
        Circle apply(Circle circle) { return new Circle(x(circle.x), y(circle.y), circle.radius * scale); }
        /**
         * Mapping both corners keeps the box anchored at the same centre when scale is applied.
         */
        Box apply(Box box) { return new Box(x(box.left), y(box.top), x(box.right), y(box.bottom)); }
    }
}

/*
 * Lets the user drag, resize and reset each on-screen touch control over a live preview, then
 * returns the edited layout to the caller. onCreate reads the starting layout from saved state or
 * the launching intent, builds a centred button panel, and lays the full-screen Preview over it.
 * Every edit goes through update, which stores the Custom value returned by with, rebuilds the
 * preview layout and refreshes the panel. Save returns null when the layout is the default,
 * otherwise its JSON; cancel returns no result.
 */
package org.zalbenix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Full-screen drag editor for on-screen touch controls. */
public final class TouchLayoutEditor extends Activity {
    /**
     * Key for the layout JSON in the launching intent, the saved instance state and the result
     * intent alike.
     */
    static final String LAYOUT = "org.zalbenix.android.LAYOUT";
    /**
     * Read once, when the Preview is built; changing them later has no effect on an open editor.
     */
    static final String SIZE = "org.zalbenix.android.SIZE";
    static final String OPACITY = "org.zalbenix.android.OPACITY";
    static final String HAPTICS = "org.zalbenix.android.HAPTICS";

    /**
     * Each tap of minus or plus moves the selected control's scale by this amount; resize then
     * rounds to one decimal.
     */
    private static final float SCALE_STEP = 0.1f;

    private Preview preview;
    private TouchLayout.Custom custom;
    /**
     * The control last touched in the preview; it stays selected after the finger lifts. While
     * null, the size and reset buttons are disabled.
     */
    private TouchLayout.Control selected;
    private TextView name;
    private TextView smaller;
    private TextView larger;
    private TextView scale;
    private TextView reset;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Saved state is preferred over the intent so that a recreated activity keeps the unsaved
        // edits written by onSaveInstanceState.
        custom = TouchLayout.Custom.parse(saved != null
                ? saved.getString(LAYOUT)
                : getIntent().getStringExtra(LAYOUT));
        // Lets the content draw under the system bars so the preview spans the whole display and
        // gets cutout insets through its listener.
        getWindow().setDecorFitsSystemWindows(false);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(0xf0100e0a);
        panelBackground.setStroke(dp(1), 0x66eac88c);
        panelBackground.setCornerRadius(dp(18));
        panel.setBackground(panelBackground);

        name = new TextView(this);
        name.setTextColor(LauncherStyle.GOLD);
        name.setTextSize(15);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, 0, 0, dp(6));
        panel.addView(name);

        LinearLayout selectionRow = new LinearLayout(this);
        selectionRow.setGravity(Gravity.CENTER_VERTICAL);
        smaller = button("−", v -> resize(-SCALE_STEP));
        larger = button("+", v -> resize(SCALE_STEP));
        scale = new TextView(this);
        scale.setTextColor(0xffffffff);
        scale.setTextSize(15);
        scale.setGravity(Gravity.CENTER);
        scale.setMinWidth(dp(64));
        reset = button(getString(R.string.layout_reset), v -> {
            // Resets only the selected control's placement; the other controls keep their edits.
            if (selected != null) update(custom.with(selected, TouchLayout.Placement.DEFAULT));
        });
        selectionRow.addView(smaller);
        selectionRow.addView(scale);
        selectionRow.addView(larger);
        selectionRow.addView(reset);
        panel.addView(selectionRow);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.addView(button(getString(R.string.layout_reset_all),
                v -> update(new TouchLayout.Custom())));
        actionRow.addView(button(getString(android.R.string.cancel), v -> finish()));
        actionRow.addView(button(getString(R.string.layout_save), v -> {
            // A null extra tells the caller the layout matches the default.
            setResult(RESULT_OK, new Intent().putExtra(LAYOUT,
                    custom.isDefault() ? null : custom.toJson()));
            finish();
        }));
        panel.addView(actionRow);

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        root.addView(panel, panelParams);

        // Added after the panel, so it sits on top and sees touches first; an ACTION_DOWN that
        // hits no control returns false and falls through to the panel buttons beneath.
        preview = new Preview(this,
                getIntent().getIntExtra(SIZE, TouchLayout.DEFAULT_SIZE),
                getIntent().getIntExtra(OPACITY, TouchLayout.DEFAULT_OPACITY));
        // Haptics stay on when the caller does not pass the extra.
        preview.setHapticFeedbackEnabled(getIntent().getBooleanExtra(HAPTICS, true));
        root.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        hideSystemBars();
        showSelection();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stores in-progress edits so onCreate can restore them ahead of the intent's layout.
        out.putString(LAYOUT, custom.toJson());
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Swiping shows the bars only transiently; hiding again on each focus gain restores full
        // screen after dialogs or app switches.
        if (focused) hideSystemBars();
    }

    private void hideSystemBars() {
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        }
    }

    private int dp(float value) {
        return LauncherStyle.dp(this, value);
    }

    private TextView button(String label, View.OnClickListener listener) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextColor(0xffffffff);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(48));
        button.setPadding(dp(14), dp(8), dp(14), dp(8));
        button.setFocusable(true);
        button.setBackground(LauncherStyle.selectable(this, 14));
        button.setOnClickListener(listener);
        return button;
    }

    private String controlName(TouchLayout.Control control) {
        // A switch expression over the enum must cover every constant, so adding a Control needs a
        // matching label here.
        return switch (control) {
            case MOVE -> getString(R.string.layout_move);
            case NORTH -> getString(R.string.layout_north);
            case EAST -> getString(R.string.layout_east);
            case SOUTH -> getString(R.string.layout_south);
            case WEST -> getString(R.string.layout_west);
            case START -> getString(R.string.layout_start);
            case BACK -> getString(R.string.layout_back);
            case LEFT_SHOULDER -> getString(R.string.layout_left_shoulder);
            case LEFT_TRIGGER -> getString(R.string.layout_left_trigger);
            case RIGHT_SHOULDER -> getString(R.string.layout_right_shoulder);
            case RIGHT_TRIGGER -> getString(R.string.layout_right_trigger);
            case LEFT_STICK_BUTTON -> getString(R.string.layout_left_stick_button);
            case RIGHT_STICK_BUTTON -> getString(R.string.layout_right_stick_button);
            case DPAD -> getString(R.string.layout_dpad);
        };
    }

    private void update(TouchLayout.Custom next) {
        custom = next;
        preview.relayout();
        showSelection();
    }

    private void resize(float delta) {
        if (selected == null) return;
        TouchLayout.Placement current = custom.get(selected);
        // Rounding to tenths stops float drift from accumulating: 0.7f + 0.1f gives about 0.79999,
        // which becomes round(7.9999) = 8, then 0.8.
        float sizeScale = Math.round((current.scale + delta) * 10f) / 10f;
        update(custom.with(selected, new TouchLayout.Placement(
                current.x, current.y, sizeScale)));
    }

    private void showSelection() {
        boolean has = selected != null;
        name.setText(has ? controlName(selected) : getString(R.string.layout_hint));
        float sizeScale = has ? custom.get(selected).scale : 1f;
        scale.setText(has ? String.format(Locale.getDefault(),
                "%d%%", Math.round(sizeScale * 100)) : "");
        // The 60 to 160 percent range is kept only by disabling these buttons; the thresholds sit
        // just inside 0.6 and 1.6 so a rounded value such as 0.6f still disables minus.
        smaller.setEnabled(has && sizeScale > 0.601f);
        larger.setEnabled(has && sizeScale < 1.599f);
        // Short-circuiting skips custom.get when nothing is selected.
        reset.setEnabled(has && !custom.get(selected).isDefault());
        for (TextView button : new TextView[] {smaller, larger, reset}) {
            button.setAlpha(button.isEnabled() ? 1f : 0.35f);
        }
        // Redraws so the gold frame follows the new selection.
        preview.invalidate();
    }

    /**
     * Draws the current layout and lets the user drag controls; it reads and writes the activity's
     * custom and selected fields directly.
     */
    private final class Preview extends View {
        private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density = getResources().getDisplayMetrics().density;
        private final int sizePercent;
        private final float opacity;
        private final TouchPainter painter;
        private final DashPathEffect fine = new DashPathEffect(
                new float[] {4 * density, 4 * density}, 0);
        private final DashPathEffect dashed = new DashPathEffect(
                new float[] {6 * density, 5 * density}, 0);
        /**
         * Display cutout insets, handed to TouchLayout on each rebuild so controls avoid the
         * cutout.
         */
        private int insetLeft, insetTop, insetRight, insetBottom;
        private TouchLayout layout;
        private TouchLayout.Control dragged;
        /**
         * Placement of the dragged control at ACTION_DOWN; each move is computed from it plus the
         * total finger offset, not step by step.
         */
        private TouchLayout.Placement dragStart;
        private float downX, downY;

        Preview(Context context, int sizePercent, int opacityPercent) {
            super(context);
            this.sizePercent = sizePercent;
            // Clamps the percentage into 0 to 100 before converting: 150 becomes 1.0 and -5
            // becomes 0.
            opacity = Math.max(0, Math.min(opacityPercent, 100)) / 100f;
            painter = new TouchPainter(density);
            frame.setStyle(Paint.Style.STROKE);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(13 * density);
            text.setColor(0x99ffffff);

            // Keep the layout clear of display cutouts.
            setOnApplyWindowInsetsListener((view, insets) -> {
                Insets cut = insets.getInsets(WindowInsets.Type.displayCutout());
                insetLeft = cut.left; insetTop = cut.top;
                insetRight = cut.right; insetBottom = cut.bottom;
                relayout();
                return insets;
            });
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            relayout();
        }

        void relayout() {
            int width = getWidth();
            int height = getHeight();
            // Builds only once the view has a size and is landscape; otherwise the previous layout
            // stays, and before the first landscape pass layout is null, so touches and drawing
            // are skipped.
            if (width > 0 && height > 0 && width >= height) {
                layout = new TouchLayout(width, height, density, sizePercent,
                        insetLeft, insetTop, insetRight, insetBottom, true, custom);
                painter.setLayout(layout);
                invalidate();
            }
        }

        /**
         * Among the controls whose box contains the point, with 12dp of slop, picks the one with
         * the nearest centre, so overlapping boxes resolve to the closer control.
         */
        private TouchLayout.Control controlAt(float x, float y) {
            float slop = 12 * density;
            TouchLayout.Control best = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            for (TouchLayout.Control control : TouchLayout.Control.values()) {
                TouchLayout.Box box = layout.bounds(control);
                double distance = Math.hypot(x - box.centerX(), y - box.centerY());
                if (box.contains(x, y, slop) && distance < bestDistance) {
                    best = control;
                    bestDistance = distance;
                }
            }
            return best;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (layout == null) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    dragged = controlAt(event.getX(), event.getY());
                    // Declining the gesture here passes it to the panel underneath, and later
                    // events of this gesture are not delivered to this view.
                    if (dragged == null) return false;
                    selected = dragged;
                    dragStart = custom.get(dragged);
                    downX = event.getX();
                    downY = event.getY();
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    showSelection();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (dragged != null) {
                        // Divides the pixel offset by layout.unit to get placement units: with a
                        // unit of 40px, an 80px drag to the right adds 2 to x. The scale is kept
                        // from the drag start.
                        TouchLayout.Placement next = new TouchLayout.Placement(
                                dragStart.x + (event.getX() - downX) / layout.unit,
                                dragStart.y + (event.getY() - downY) / layout.unit,
                                dragStart.scale);
                        custom = custom.with(dragged, next);
                        relayout(); // Rebuild, then keep the placement the layout settled on.
                        // The layout may settle on a placement other than the one requested, so
                        // storing what it used keeps custom matching what is drawn.
                        custom = custom.with(dragged, layout.placement(dragged));
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    dragged = null;
                    // Ending a drag refreshes the panel and keeps the control selected for
                    // resizing.
                    showSelection();
                    return true;
                }
            }
            // Other actions, such as extra pointers, are consumed without effect.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (layout == null) return;

            // Label the camera area.
            text.setTextAlign(Paint.Align.CENTER);
            // Centres the label horizontally between splitX and the right edge, and vertically
            // midway between the right trigger's bottom and the top of the north button.
            canvas.drawText(getString(R.string.layout_camera),
                    layout.splitX + (getWidth() - layout.splitX) / 2f,
                    (layout.rightTrigger.bottom + layout.north.y - layout.north.radius) / 2f,
                    text);

            // Preview the movement stick and its spawn area.
            TouchLayout.Circle leftStick = layout.leftStick;
            frame.setPathEffect(fine);
            frame.setStrokeWidth(density);
            frame.setColor(0x33ffffff);
            // The dotted ring, larger than the stick by stickSpawn, marks the spawn area around
            // the movement stick.
            canvas.drawCircle(leftStick.x, leftStick.y,
                    leftStick.radius + layout.stickSpawn, frame);
            // Passing the centre as both base and knob position draws the stick at rest.
            painter.drawStick(canvas, leftStick.x, leftStick.y, leftStick.x, leftStick.y,
                    leftStick.radius, layout.knobRadius, false, opacity);
            painter.drawButtons(canvas, 0, -1, opacity, 1f);

            // Frames sit 3dp outside each control's box; the selected one is solid gold and 2dp
            // wide, the rest dashed and 1dp wide.
            float pad = 3 * density;
            for (TouchLayout.Control control : TouchLayout.Control.values()) {
                TouchLayout.Box box = layout.bounds(control);
                boolean active = control == selected;
                frame.setPathEffect(active ? null : dashed);
                frame.setStrokeWidth((active ? 2 : 1) * density);
                frame.setColor(active ? LauncherStyle.GOLD : 0x55ffffff);
                canvas.drawRoundRect(box.left - pad, box.top - pad,
                        box.right + pad, box.bottom + pad, 10 * density, 10 * density, frame);
            }
        }
    }
}

/*
 * Shows a small monospace frame-rate label in the top-left corner, kept clear of any display
 * cutout. Every half second it samples a caller-supplied count of presented frames through the
 * view's message queue. It then shows frames per second over the interval actually measured. start
 * records a baseline and schedules the first update, and stop removes the pending one.
 */
package org.zalbenix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowInsets;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.function.IntSupplier;

/** Overlay label showing the presented frame rate, refreshed every {@link #UPDATE_MS} ms. */
final class FpsOverlay implements Runnable {
	private static final long UPDATE_MS = 500;

	/**
	 * Expected to be a running total; the rate is the difference between two samples.
	 */
	private final IntSupplier presentedFrames;
	/**
	 * The caller adds view to a RelativeLayout with layoutParams.
	 */
	final TextView view;
	final RelativeLayout.LayoutParams layoutParams;
	private int lastFrames;
	private long lastTime;

	FpsOverlay(Context context, IntSupplier presentedFrames) {
		this.presentedFrames = presentedFrames;

		Resources resources = context.getResources();
		float density = resources.getDisplayMetrics().density;
		// 8dp from the top-left corner.
		int margin = Math.round(8 * density);

		view = new TextView(context);
		view.setTextColor(0xFFFFFFFF);
		view.setTextSize(14);
		view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		view.setPadding(
				Math.round(6 * density), Math.round(2 * density),
				Math.round(6 * density), Math.round(2 * density));
		var backdrop = new GradientDrawable();
		backdrop.setColor(0x99000000);
		backdrop.setCornerRadius(4 * density);
		view.setBackground(backdrop);
		view.setFocusable(false);
		// It's a live number, not prose: keep screen readers from announcing every update.
		view.setImportantForAccessibility(
				View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		view.setText(context.getString(
				R.string.fps_counter, 0));

		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.setMargins(margin, margin, 0, 0);
		// Margins are recomputed whenever insets arrive, adding the cutout inset to the 8dp
		// margin.
		view.setOnApplyWindowInsetsListener((target, insets) -> {
			// Keep clear of a display cutout.
			var cutout = insets.getInsets(WindowInsets.Type.displayCutout());
			layoutParams.setMargins(
					cutout.left + margin, cutout.top + margin, 0, 0);
			target.setLayoutParams(layoutParams);
			return insets;
		});
	}

	void start() {
		lastFrames = presentedFrames.getAsInt();
		lastTime = SystemClock.elapsedRealtime();
		view.postDelayed(this, UPDATE_MS);
	}

	void stop() {
		// Removes only the next scheduled run; calling start again resets the baseline.
		view.removeCallbacks(this);
	}

	@Override
	public void run() {
		// E.g. 31 new frames over 516 ms gives round(31 * 1000 / 516) = 60.
		int frames = presentedFrames.getAsInt();
		long now = SystemClock.elapsedRealtime();
		// The rate uses the measured interval, so a late callback doesn't skew it.
		if (now > lastTime)
			view.setText(view.getContext().getString(R.string.fps_counter,
					Math.round((frames - lastFrames) * 1000f / (now - lastTime))));
		// The baseline advances even when the label was not updated because the clock had not
		// moved.
		lastFrames = frames;
		lastTime = now;
		// Reschedules itself, so updates continue until stop.
		view.postDelayed(this, UPDATE_MS);
	}
}

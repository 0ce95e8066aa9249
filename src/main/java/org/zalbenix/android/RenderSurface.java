package org.zalbenix.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * The game's rendering surface: an [SDLSurface] whose holder is fixed-size at
 * the user's resolution setting, keeping the display's aspect ratio.
 * Pointer coordinates are mapped into surface space here.
 */
final class RenderSurface extends SDLSurface {
    private final Matrix viewToSurface = new Matrix();
    private int renderHeight;
    /** Runs once the surface has been recreated at a new fixed size. */
    private Runnable resized;

    /** The last surface size reported to the process. */
    private volatile int surfaceWidth;
    private volatile int surfaceHeight;

    /** The surface size is refitted on every layout change. */
    RenderSurface(Context context, int renderHeight) {
        super(context);
        this.renderHeight = renderHeight;
        Rect display = context.getSystemService(WindowManager.class)
                .getCurrentWindowMetrics().getBounds();
        fit(display.width(), display.height());
        // Each layout change refits the holder to the view's new size.
        addOnLayoutChangeListener((view, left, top, right, bottom,
                                   oldLeft, oldTop, oldRight, oldBottom)
                -> fit(right - left, bottom - top));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Take the size offered by the parent.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    /** The fixed surface size for [displayWidth] x [displayHeight], or null for an empty or portrait size. */
    private int[] surfaceSize(int displayWidth, int displayHeight) {
        // Empty or portrait sizes return null, and fit then leaves the holder's current fixed size
        // in place.
        if (displayWidth <= 0 || displayHeight <= 0 || displayWidth < displayHeight) {
            return null;
        }

        var size = RenderResolution.size(displayWidth, displayHeight, renderHeight);
        return size != null ? size : new int[]{displayWidth, displayHeight};
    }

    private void fit(int displayWidth, int displayHeight) {
        var size = surfaceSize(displayWidth, displayHeight);

        if (size != null) {
            getHolder().setFixedSize(size[0], size[1]);
        }
    }

    /**
     * Changes the scale while playing; if the surface size changes, the
     * surface is recreated at the new size and onAfterRecreate runs once that
     * has happened.
     */
    void setRenderHeight(int height, Runnable onAfterRecreate) {
        renderHeight = height;
        var size = surfaceSize(getWidth(), getHeight());
        // The callback is stored only when the size differs from the last reported one. Otherwise
        // onAfterRecreate is never run.
        if (size != null && (size[0] != surfaceWidth || size[1] != surfaceHeight)) {
            resized = onAfterRecreate;
            getHolder().setFixedSize(size[0], size[1]);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The new size reaches native code before onNativeResize, so the resize sees the current
        // dimensions.
        super.surfaceChanged(holder, format, width, height);
        surfaceWidth = width;
        surfaceHeight = height;
        if (!SDLActivity.mBrokenLibraries) {
            nativeSetSurfaceSize(width, height);
        }
        reportDisplaySize();
        if (!SDLActivity.mBrokenLibraries) {
            SDLActivity.onNativeResize();
        }
        // The callback is cleared before it runs, so it runs at most once, even if it changes the
        // size again.
        var callback = resized;
        resized = null;
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Reports the render surface size as the screen resolution, with a density
     * scaled by the surface's share of the display's shorter side.
     */
    void reportDisplaySize() {
        int width = surfaceWidth;
        int height = surfaceHeight;
        if (width <= 0 || height <= 0 || SDLActivity.mBrokenLibraries) {
            return;
        }

        var display = getContext().getSystemService(WindowManager.class)
                .getMaximumWindowMetrics().getBounds();
        float density = getResources().getDisplayMetrics().densityDpi / 160.0f;
        // A densityDpi of 480 gives a density of 3.0. A 720-pixel-tall surface on a display whose
        // shorter side is 1080 then reports 3.0 * 720 / 1080 = 2.0. The max(1, ...) avoids
        // dividing by zero.
        float ddpi = density * Math.min(width, height)
                / Math.max(1, Math.min(display.width(), display.height()));
        SDLActivity.nativeSetScreenResolution(width, height, width, height, ddpi, mDisplay.getRefreshRate());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        MotionEvent surfaceEvent = toSurface(event);
        try {
            return super.dispatchTouchEvent(surfaceEvent);
        } finally {
            // Only the copy made by toSurface is recycled; the caller's event is left alone.
            if (surfaceEvent != event) {
                surfaceEvent.recycle();
            }
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        MotionEvent surfaceEvent = toSurface(event);
        try {
            return super.dispatchGenericMotionEvent(surfaceEvent);
        } finally {
            if (surfaceEvent != event) {
                surfaceEvent.recycle();
            }
        }
    }

    /** Scales pointer events from view coordinates to surface pixels. */
    private MotionEvent toSurface(MotionEvent event) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int pixelWidth = surfaceWidth;
        int pixelHeight = surfaceHeight;
        // Non-pointer events, sizes not yet known, and an unscaled surface pass through unchanged.
        if (!event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)
                || viewWidth <= 0 || viewHeight <= 0
                || pixelWidth <= 0 || pixelHeight <= 0
                || (pixelWidth == viewWidth && pixelHeight == viewHeight)) {
            return event;
        }

        // Works on a copy so the caller's event keeps view coordinates.
        event = MotionEvent.obtain(event);
        // A 2400 x 1080 view over a 1600 x 720 surface scales by 2/3, so a touch at (1200, 540)
        // becomes (800, 360).
        viewToSurface.setScale((float) pixelWidth / viewWidth, (float) pixelHeight / viewHeight);
        event.transform(viewToSurface);
        return event;
    }

    private static native void nativeSetSurfaceSize(int width, int height);
}

package org.zalbenix.android;

/** The finger dragging the camera, with its movement since the last event. */
final class TouchSwipe {
    /** The owning pointer, or -1 while no finger swipes. */
    int pointer = -1;
    float deltaX, deltaY;
    float downX, downY;
    private float lastX, lastY;
    private long downTime;
    /** Farthest the finger has been from where it went down. */
    private float moved;

    void begin(int pointer, float x, float y, long time) {
        this.pointer = pointer;
        downX = lastX = x;
        downY = lastY = y;
        downTime = time;
        moved = 0;
        deltaX = deltaY = 0;
    }

    void move(float x, float y) {
        deltaX = x - lastX;
        deltaY = y - lastY;
        lastX = x;
        lastY = y;
        moved = Math.max(moved, (float) Math.hypot(x - downX, y - downY));
    }

    /** Whether the touch was short and stayed within {@code slop} of where it went down. */
    boolean isTap(long time, long maxMs, float slop) {
        return time - downTime <= maxMs && moved <= slop;
    }

    void end() {
        pointer = -1;
        deltaX = deltaY = 0;
    }
}

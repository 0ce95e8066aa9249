package org.zalbenix.android;

/**
 * One on-screen stick: the finger that owns it, where its base and knob are
 * drawn, and the axes they give.
 */
final class TouchStick {
    /** The owning pointer, or -1 while the stick is free. */
    int pointer = -1;
    /** Axes as {@link TouchInput#stick} gives them. */
    int x, y;
    float baseX, baseY, knobX, knobY;
    float downX, downY;
    private float originX, originY;
    private long downTime;
    /** Farthest the finger has been from where it went down. */
    private float moved;

    /**
     * The move stick: its base moves from the given centre toward the finger,
     * by up to {@code spawn}.
     */
    void begin(int pointer, float x, float y, long time, float baseX, float baseY, float spawn) {
        float dx = x - baseX, dy = y - baseY;
        float distance = (float) Math.hypot(dx, dy);
        float shift = distance > 0 ? Math.min(distance, spawn) / distance : 0;
        this.pointer = pointer;
        this.baseX = knobX = originX = baseX + dx * shift;
        this.baseY = knobY = originY = baseY + dy * shift;
        downX = x;
        downY = y;
        downTime = time;
        moved = 0;
        this.x = this.y = 0;
    }

    /** The aim stick: its base is under the finger. */
    void begin(int pointer, float x, float y, long time) {
        begin(pointer, x, y, time, x, y, 0);
    }

    /**
     * The knob follows the finger within {@code travel} of the base; a finger
     * beyond that drags the base, up to {@code drift} from where it began.
     */
    void move(float x, float y, float travel, float drift) {
        moved = Math.max(moved, (float) Math.hypot(x - downX, y - downY));
        float dx = x - baseX, dy = y - baseY;
        float distance = (float) Math.hypot(dx, dy);
        if (distance > travel) {
            float pull = (distance - travel) / distance;
            float offX = baseX + dx * pull - originX, offY = baseY + dy * pull - originY;
            float off = (float) Math.hypot(offX, offY);
            float keep = off > drift ? drift / off : 1;
            baseX = originX + offX * keep;
            baseY = originY + offY * keep;
            dx = x - baseX;
            dy = y - baseY;
            distance = (float) Math.hypot(dx, dy);
        }
        float reach = distance > travel ? travel / distance : 1;
        knobX = baseX + dx * reach;
        knobY = baseY + dy * reach;
        int[] axes = TouchInput.stick(knobX - baseX, knobY - baseY, travel);
        this.x = axes[0];
        this.y = axes[1];
    }

    /** Whether the touch was short and stayed within {@code slop} of where it went down. */
    boolean isTap(long time, long maxMs, float slop) {
        return time - downTime <= maxMs && moved <= slop;
    }

    void end() {
        pointer = -1;
        knobX = baseX;
        knobY = baseY;
        x = y = 0;
    }
}

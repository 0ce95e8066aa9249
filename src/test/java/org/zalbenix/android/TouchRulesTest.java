/*
 * Checks touch-control geometry and gesture arithmetic without an Android runner. TouchLayout
 * derives a unit from the requested scale and the free area, places and clamps controls, and maps
 * a point to a control code. TouchInput's stick, dpad and style turn offsets and status bits into
 * engine values. TouchStick and TouchSwipe each follow one pointer from begin through move to end
 * and decide whether a touch was a tap.
 */
package org.zalbenix.android;

import static org.junit.Assert.*;
import static org.zalbenix.android.TouchInput.*;

import org.junit.Test;
import org.zalbenix.android.TouchLayout.Control;
import org.zalbenix.android.TouchLayout.Custom;
import org.zalbenix.android.TouchLayout.Placement;

public class TouchRulesTest {
    /**
     * Scale 2 with a chosen size, top inset and right inset; phone uses the whole 1600x720 with no
     * insets and is also used by TouchLayoutJsonTest.
     */
    private static TouchLayout layout(int w, int h, int top, int right, Custom custom) {
        return new TouchLayout(w, h, 2f, 100, 0, top, right, 0, true, custom);
    }

    static TouchLayout phone(boolean map, Custom custom) {
        return new TouchLayout(1600, 720, 2f, 100, 0, 0, 0, 0, map, custom);
    }

    private static void hits(TouchLayout l, boolean clusters, int expected, float x, float y) {
        assertEquals(expected, l.hit(x, y, clusters));
    }

    @Test
    public void unitIsRequestedScaleCappedByHeightAndHalfWidthAndFlooredAtZero() {
        // With room to spare the unit is the requested 2. A 100 px top inset caps it at 556/310
        // and a width of 800 at 368/325. An inset larger than the screen gives 0, and custom
        // placements then give way to DEFAULT.
        assertEquals(2f, layout(1600, 720, 0, 0, null).unit, 0f);
        assertEquals(556f / 310f, layout(1600, 720, 100, 0, null).unit, 1e-6f);
        assertEquals(368f / 325f, layout(800, 720, 0, 0, null).unit, 1e-6f);
        TouchLayout none = layout(1600, 720, 1000, 0, new Custom().with(Control.SOUTH, new Placement(5, 5, 1.5f)));
        assertEquals(0f, none.unit, 0f);
        assertSame(Placement.DEFAULT, none.placement(Control.SOUTH));
    }

    @Test
    public void hitPrioritiesFaceFirstThenPillsButtonsBackOnlyWithMapDpadOnlyWithClusters() {
        TouchLayout l = phone(true, null);
        // Each control's centre returns its code; the dpad answers only when clusters is true.
        hits(l, true, 0, l.south.x, l.south.y);
        hits(l, true, 1, l.east.x, l.east.y);
        hits(l, true, 2, l.west.x, l.west.y);
        hits(l, true, 3, l.north.x, l.north.y);
        hits(l, true, 16, l.leftTrigger.centerX(), l.leftTrigger.centerY());
        hits(l, true, 17, l.rightTrigger.centerX(), l.rightTrigger.centerY());
        hits(l, true, 9, l.leftShoulder.centerX(), l.leftShoulder.centerY());
        hits(l, true, 10, l.rightShoulder.centerX(), l.rightShoulder.centerY());
        hits(l, true, 7, l.leftStickButton.x, l.leftStickButton.y);
        hits(l, true, 8, l.rightStickButton.x, l.rightStickButton.y);
        hits(l, true, 4, l.back.x, l.back.y);
        hits(l, true, 6, l.start.x, l.start.y);
        hits(l, true, TouchLayout.DPAD, l.dpad.centerX(), l.dpad.centerY());
        hits(l, false, -1, l.dpad.centerX(), l.dpad.centerY());
        // Where a trigger and a stick button overlap, the trigger wins at x 304 and the stick
        // button at 312. The trigger's reach ends between y 284 and 285.
        hits(l, true, 16, 304, 220);
        hits(l, true, 7, 312, 220);
        hits(l, true, 16, 202, 268 + 16);
        hits(l, true, -1, 202, 268 + 17);
        // A north button moved up by 93 is still hit at (1398, 220).
        hits(phone(true, new Custom().with(Control.NORTH, new Placement(0, -93, 1))), true, 3, 1398, 220);
        // Without map the back button is gone and start sits at the horizontal centre.
        TouchLayout noMap = phone(false, null);
        assertEquals(800f, noMap.start.x, 0f);
        hits(noMap, true, -1, l.back.x, l.back.y);
        hits(noMap, true, 6, 800, 72);
        // Around the dpad centre (544, 574), a point 27 px to the right is still neutral, while 28
        // px gives RIGHT.
        assertEquals(-1, l.dpadButton(544 + 27, 574));
        assertEquals(DPAD_RIGHT, l.dpadButton(544 + 28, 574));
        assertEquals(DPAD_UP, l.dpadButton(544, 574 - 40));
    }

    @Test
    public void faceButtonsWidenByFifteenPercentOfRadius() {
        TouchLayout l = phone(true, null);
        // Radius 58 widened by 15% is 66.7, so a point 66 px from the centre hits and one 67 px
        // away misses.
        assertEquals(58f, l.south.radius, 0f);
        assertEquals(0, l.face(l.south.x + 66, l.south.y));
        assertEquals(-1, l.face(l.south.x + 67, l.south.y));
        assertEquals(1, l.face(l.east.x, l.east.y - 66));
    }

    @Test
    public void customPlacementsAreClampedToTheScreenMarginAndStickToTheLeftHalf() {
        // With a 200 px right inset, south asked for x 1000 ends at 1510 and its stored x is
        // clamped to 156. move asked for x 1000 is held to 206, keeping the stick on the left
        // half. start asked for y -50 is reset to default.
        Custom custom = new Custom().with(Control.SOUTH, new Placement(1000, 0, 1))
                .with(Control.MOVE, new Placement(1000, 0, 1.5f)).with(Control.START, new Placement(0, -50, 1));
        TouchLayout l = layout(1600, 720, 0, 200, custom);
        assertEquals(1510f, l.south.x, 0f);
        assertEquals(156f, l.placement(Control.SOUTH).x, 0f);
        assertEquals(614f, l.leftStick.x, 0f);
        assertEquals(502f, l.leftStick.y, 0f);
        assertEquals(186f, l.leftStick.radius, 0f);
        Placement move = l.placement(Control.MOVE);
        assertEquals(206f, move.x, 0f);
        assertEquals(-8f, move.y, 0f);
        assertEquals(1.5f, move.scale, 0f);
        assertTrue(l.placement(Control.START).isDefault());
        assertEquals(72f, l.start.y, 0f);
        assertEquals(78f, l.knobRadius, 1e-4f);
        assertEquals(150f, l.stickTravel, 1e-4f);
        assertEquals(120f, l.stickSpawn, 1e-4f);
        assertEquals(48f, l.stickDrift, 0f);
        assertEquals(100f, l.lookTravel, 0f);
        assertEquals(124f, l.lookRadius, 0f);
        // The left stick zone reaches the stick radius plus the spawn distance past its centre:
        // 614 + 186 + 120 = 920 is in and 921 is out.
        assertTrue(l.inLeftStickZone(614 + 186 + 120, 502));
        assertFalse(l.inLeftStickZone(614 + 186 + 121, 502));
    }

    @Test
    public void placementFallsBackForNonFiniteAndClampsScale() {
        // Scale is clamped to 0.6–1.6, and any non-finite field makes the whole placement default.
        assertEquals(1.6f, new Placement(1, 2, 3).scale, 0f);
        assertEquals(0.6f, new Placement(1, 2, 0.1f).scale, 0f);
        Placement bad = new Placement(Float.NaN, Float.POSITIVE_INFINITY, Float.NaN);
        assertTrue(bad.isDefault());
    }

    @Test
    public void stickHasDeadZoneStretchesOntoEngineRangeAndCapsAtFullTravel() {
        // At travel 100, a distance up to 12 gives 0. Just past it the output jumps to about 8000,
        // then rises linearly to 32767 at full travel. A pull of 56 is halfway from 12 to 100,
        // giving 8000 + 24767/2 ≈ 20384, which is 0.622 of 32767.
        assertArrayEquals(new int[] {0, 0}, stick(0, 0, 100));
        assertArrayEquals(new int[] {0, 0}, stick(12, 0, 100));
        assertEquals(8000, stick(12.01f, 0, 100)[0], 5);
        int[] mid = stick(0, -56, 100);
        assertEquals(0, mid[0]);
        assertEquals(-0.622f, mid[1] / 32767f, 5e-4f);
        // A pull of full travel keeps its direction: (3, 4) over travel 5 gives 0.6 and 0.8 of
        // 32767. Longer pulls are capped there, and zero or negative travel gives 0.
        assertArrayEquals(new int[] {19660, 26214}, stick(3, 4, 5));
        assertArrayEquals(new int[] {19660, 26214}, stick(30, 40, 5));
        assertArrayEquals(new int[] {-19660, -26214}, stick(-3, -4, 5));
        assertArrayEquals(new int[] {0, 0}, stick(3, 4, 0));
        assertArrayEquals(new int[] {0, 0}, stick(3, 4, -1));
    }

    @Test
    public void dpadQuantisesToFourDirectionsWithVerticalWinningTies() {
        // A length under 5 gives no direction, while exactly 5 counts. The larger axis wins, the
        // vertical axis takes ties, and positive y points down.
        assertEquals(-1, dpad(3, 3.9f, 5));
        assertEquals(DPAD_DOWN, dpad(3, 4, 5));
        assertEquals(DPAD_RIGHT, dpad(9, -8, 5));
        assertEquals(DPAD_LEFT, dpad(-9, 8, 5));
        assertEquals(DPAD_UP, dpad(8, -9, 5));
        assertEquals(DPAD_DOWN, dpad(-7, 7, 5));
        assertEquals(DPAD_UP, dpad(7, -7, 5));
    }

    @Test
    public void styleIsTwoBitsFromBitThreeWithUnusedCodeAsXbox() {
        // Bits 3 and 4 pick the style: 1 is PlayStation, 2 is Switch, and the unused 3 falls back
        // to Xbox. Other bits, as in 8|7|32, do not matter.
        assertEquals(STYLE_XBOX, style(STATUS_READY | STATUS_MAP));
        assertEquals(STYLE_PLAYSTATION, style(8 | 7 | 32));
        assertEquals(STYLE_SWITCH, style(16));
        assertEquals(STYLE_XBOX, style(24));
    }

    private static void base(TouchStick s, float x, float y) {
        assertEquals(x, s.baseX, 1e-3f);
        assertEquals(y, s.baseY, 1e-3f);
    }

    @Test
    public void stickBaseSpawnsTowardFingerUpToLimitAndAimStickUnderFinger() {
        TouchStick s = new TouchStick();
        // With the finger 100 px from the anchor and a limit of 40, the base moves 40 toward it
        // and the knob starts on the base. A finger 20 away gets the base right under it, and
        // limit 0 keeps the base on the anchor. The four-argument begin puts base and knob under
        // the finger.
        s.begin(0, 200, 100, 0, 100, 100, 40);
        base(s, 140, 100);
        assertEquals(140f, s.knobX, 0f);
        s.begin(0, 120, 100, 0, 100, 100, 40);
        base(s, 120, 100);
        s.begin(0, 200, 100, 0, 100, 100, 0);
        base(s, 100, 100);
        s.begin(1, 300, 200, 0);
        base(s, 300, 200);
        assertEquals(1, s.pointer);
        assertEquals(200f, s.knobY, 0f);
    }

    @Test
    public void knobStaysWithinTravelAndBaseDriftIsLimited() {
        TouchStick s = new TouchStick();
        s.begin(0, 100, 100, 0, 100, 100, 40);
        // Travel 50, drift 24. A 30 px pull moves only the knob. Pulling to 160 overshoots travel
        // by 10, so the base follows by 10 and output is full. Pulling to 300 would need 150 of
        // drift, but the base stops 24 from its start, which leaves the knob 50 beyond it at 174.
        s.move(130, 100, 50, 24);
        base(s, 100, 100);
        assertEquals(130f, s.knobX, 0f);
        assertEquals(stick(30, 0, 50)[0], s.x);
        s.move(160, 100, 50, 24);
        base(s, 110, 100);
        assertEquals(160f, s.knobX, 1e-3f);
        assertEquals(32767, s.x);
        s.move(300, 100, 50, 24);
        base(s, 124, 100);
        assertEquals(174f, s.knobX, 1e-3f);
        // In any direction the base stays within the drift of its start and the knob within travel
        // of the base, so output length stays near 32767.
        s.move(124, 400, 50, 24);
        assertEquals(24f, Math.hypot(s.baseX - 100, s.baseY - 100), 1e-3);
        assertEquals(50f, Math.hypot(s.knobX - s.baseX, s.knobY - s.baseY), 1e-3);
        assertEquals(32767, Math.hypot(s.x, s.y), 2);
        // end releases the pointer, returns the knob to the base and zeroes the output.
        s.end();
        assertEquals(-1, s.pointer);
        assertEquals(s.baseX, s.knobX, 0f);
        assertEquals(s.baseY, s.knobY, 0f);
        assertEquals(0, s.x | s.y);
    }

    @Test
    public void tapNeedsShortTimeAndFarthestMoveWithinSlop() {
        TouchStick s = new TouchStick();
        TouchSwipe w = new TouchSwipe();
        // Started at 1000, moved 5 px away and back. A tap needs at most 250 ms and a farthest
        // distance within the slop, so coming back does not undo the 5 px.
        s.begin(2, 50, 50, 1000);
        w.begin(3, 50, 50, 1000);
        s.move(55, 50, 50, 24);
        w.move(55, 50);
        s.move(50, 50, 50, 24);
        w.move(50, 50);
        assertTrue(s.isTap(1250, 250, 5));
        assertTrue(w.isTap(1250, 250, 5));
        assertFalse(s.isTap(1251, 250, 5));
        assertFalse(w.isTap(1251, 250, 5));
        assertFalse(s.isTap(1100, 250, 4.9f));
        assertFalse(w.isTap(1100, 250, 4.9f));
    }

    @Test
    public void swipeDeltasAreSinceTheLastMove() {
        TouchSwipe w = new TouchSwipe();
        w.begin(0, 10, 10, 0);
        // Deltas cover only the latest move, not the whole gesture, and both begin and end zero
        // them.
        assertEquals(0f, w.deltaX + w.deltaY, 0f);
        w.move(15, 12);
        assertEquals(5f, w.deltaX, 0f);
        assertEquals(2f, w.deltaY, 0f);
        w.move(15, 20);
        assertEquals(0f, w.deltaX, 0f);
        assertEquals(8f, w.deltaY, 0f);
        w.end();
        assertEquals(-1, w.pointer);
        assertEquals(0f, w.deltaX + w.deltaY, 0f);
    }
}

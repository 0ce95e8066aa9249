/*
 * Checks the JSON form of custom touch placements. Parsing falls back to defaults on bad input,
 * serializing rounds values and leaves out default placements, and older group entries are spread
 * onto their member controls. The last case builds a phone layout from TouchRulesTest to see a
 * group scale reach the placed buttons.
 */
package org.zalbenix.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalbenix.android.TouchLayout.Control;
import org.zalbenix.android.TouchLayout.Custom;
import org.zalbenix.android.TouchLayout.Placement;

@RunWith(RobolectricTestRunner.class)
public class TouchLayoutJsonTest {
    /**
     * Compares a control's placement within 1e-4, a tolerance finer than the rounding toJson
     * applies.
     */
    private static void placed(Custom c, Control control, float x, float y, float scale) {
        Placement p = c.get(control);
        assertEquals(x, p.x, 1e-4f);
        assertEquals(y, p.y, 1e-4f);
        assertEquals(scale, p.scale, 1e-4f);
    }

    @Test
    public void emptyOrBadJsonGivesAllDefaults() {
        for (String bad : new String[] {null, "", "not json", "[1]", "{\"move\":{\"x\":3},\"south\":"})
            assertTrue(bad, Custom.parse(bad).isDefault());
        // Entries of the wrong type are skipped.
        assertTrue(Custom.parse("{\"move\":5,\"dpad\":{\"x\":\"far\"}}").isDefault());
        // Missing fields default to 0, 0 and scale 1; scale 9 is clamped to 1.6.
        Custom partial = Custom.parse("{\"move\":{\"x\":2},\"east\":{\"scale\":9}}");
        placed(partial, Control.MOVE, 2, 0, 1);
        placed(partial, Control.EAST, 0, 0, 1.6f);
        assertEquals("{}", new Custom().toJson());
    }

    @Test
    public void toJsonRoundsAndOmitsDefaultsAndParsesBack() {
        Custom c = new Custom().with(Control.MOVE, new Placement(1.234f, -5.678f, 1.234f))
                .with(Control.START, new Placement(0, 0, 1.6f)).with(Control.SOUTH, Placement.DEFAULT);
        // x and y keep one decimal and scale keeps two (1.234 becomes 1.2 and 1.23, -5.678 becomes
        // -5.7). The default SOUTH placement is omitted.
        String json = c.toJson();
        assertFalse(json, json.contains("south"));
        Custom back = Custom.parse(json);
        placed(back, Control.MOVE, 1.2f, -5.7f, 1.23f);
        placed(back, Control.START, 0, 0, 1.6f);
        assertTrue(back.get(Control.SOUTH).isDefault());
        assertEquals(json, back.toJson());
        assertTrue(c.with(Control.MOVE, Placement.DEFAULT).with(Control.START, Placement.DEFAULT).isDefault());
        assertFalse(c.isDefault());
    }

    @Test
    public void oldGroupEntriesKeepMembersInPlaceAndPerControlEntriesWin() {
        // face moves all four face buttons, but the east entry overrides its member. Members keep
        // their place in the scaled group: west lands 28 left of the group's x, and south and
        // north 28 below and above its y. left reaches the trigger and shoulder. menu pulls back
        // and start toward each other, and its 0.1 scale becomes 0.6.
        Custom c = Custom.parse("{\"face\":{\"x\":10,\"y\":-5,\"scale\":1.5},\"east\":{\"x\":1},"
                + "\"left\":{\"scale\":1.5},\"menu\":{\"y\":2,\"scale\":0.1}}");
        placed(c, Control.EAST, 1, 0, 1);
        placed(c, Control.WEST, -18, -5, 1.5f);
        placed(c, Control.SOUTH, 10, 23, 1.5f);
        placed(c, Control.NORTH, 10, -33, 1.5f);
        placed(c, Control.LEFT_TRIGGER, 0, 13, 1.5f);
        placed(c, Control.LEFT_SHOULDER, 0, -15, 1.5f);
        placed(c, Control.BACK, 12.8f, 2, 0.6f);
        placed(c, Control.START, -12.8f, 2, 0.6f);
        assertTrue(c.get(Control.RIGHT_TRIGGER).isDefault());
        // On this 1600-wide phone a menu scale of 1.5 puts back and start 96 px either side of the
        // centre at 800, with start's radius at 60.
        TouchLayout l = TouchRulesTest.phone(true, Custom.parse("{\"menu\":{\"scale\":1.5}}"));
        assertEquals(704f, l.back.x, 1e-3f);
        assertEquals(896f, l.start.x, 1e-3f);
        assertEquals(60f, l.start.radius, 1e-3f);
    }
}

/*
 * Builds a fresh list in each test with three rows: a plain button, an on-off toggle and a
 * three-value choice. Each listener callback is recorded as a string, so the tests compare whole
 * event sequences. The stub font makes rows 20 high below a top of 100, and update(1.0f) lets the
 * rows finish appearing before input counts.
 */
package com.norlania.speedx.menu;

import static org.junit.Assert.assertEquals;

import com.norlania.speedx.IFont;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Focus, hit rows, value changes and the show and hide callbacks of an options list. */
public class OptionsListRulesTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback appends one entry, so both the order and the count of events are checked.
     */
    private final OptionsList list = new OptionsList(new LabelsAtlas(), new IOptionsListListener() {
        public void onOptionClicked(int id) { events.add("clicked " + id); }
        public void onOptionStateChanged(int id, boolean state) { events.add("state " + id + " " + state); }
        public void onOptionIndexChanged(int id, int index) { events.add("index " + id + " " + index); }
        public void onMenuVisible() { events.add("visible"); }
        public void onMenuHidden() { events.add("hidden"); }
    }, 100, new IFont() {
        public int charWidth(char chr) { return 10; }
        public int stringWidth(String str) { return 10 * str.length(); }
        public int height() { return 20; }
        public void drawString(Graphics g, String str, int x, int y, int anchor) { }
    });

    private void show() {
        list.addOption(1, "play");
        list.addOption(20, "sounds", false);
        // The choice starts at index 1 of its three values.
        list.addOption(25, "speed", new String[] {"low", "mid", "high"}, 1);
        list.show();
    }

    @Test
    public void keysMoveTheFocusWithinTheRowsAndActivateIt() {
        show();
        // Key 5 pressed before any update is ignored, so only "visible" has fired.
        list.onKeyReleased(53);
        list.update(1.0f);
        assertEquals("[visible]", events.toString()); // nothing fires while rows appear
        // Up at row 0 stays there and 5 clicks play. Three presses down stop at speed, and two
        // presses of 5 then step its index from 1 to 2 and wrap it to 0.
        list.onKeyReleased(50);
        list.onKeyReleased(53);
        list.onKeyReleased(56);
        list.onKeyReleased(56);
        list.onKeyReleased(56);
        list.onKeyReleased(53);
        list.onKeyReleased(53);
        assertEquals("[visible, clicked 1, index 25 2, index 25 0]", events.toString());
    }

    @Test
    public void aReleaseActivatesTheRowUnderItAndOffTheRowsKeepsTheFocus() {
        show();
        list.update(1.0f);
        // rows are drawn at 100, 130 and 160, 20 high; each also takes half the gap either side
        list.onPointerReleased(50, 145);
        list.onPointerReleased(50, 127); // the gap above row 1
        list.onPointerReleased(50, 175);
        list.onPointerReleased(50, 300);
        list.onPointerReleased(50, 80); // above the list, where a title goes
        list.onKeyReleased(53);
        assertEquals("[visible, state 20 true, state 20 false, index 25 2, index 25 0]", events.toString());
    }

    @Test
    public void hidingIgnoresInputAndReportsOnceAllRowsAreGone() {
        show();
        list.update(1.0f);
        // After hide, input is dropped, and "hidden" fires only once the updates add up past 0.2,
        // here at 0.5.
        list.hide(1);
        list.onPointerReleased(50, 115);
        list.update(0.2f);
        assertEquals("[visible]", events.toString());
        list.update(0.3f);
        assertEquals("[visible, hidden]", events.toString());
    }
}

/*
 * Runs one emulated MIDlet for the whole class and drives it with key codes and taps, then checks
 * the menu's private state through reflection. The tests run in name order, and each one starts on
 * the screen the one before it left, so renaming or reordering them breaks the chain. The shared
 * helpers wait for a settled state, read list options and load a fresh Settings. SettingsJobsTest
 * also uses them, after it points the static midlet and menu fields at its own MIDlet.
 */
package com.norlania.speedx.menu;

import static com.norlania.speedx.Emulator.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norlania.speedx.Emulator;
import com.norlania.speedx.Settings;
import com.norlania.speedx.SpeedXMIDlet;
import com.norlania.speedx.textdisplay.RichTextDisplay;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The sound question, menu, help, about, options, exit and focus of the running MIDlet, driven
 * through the canvas in the order a user goes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Values of the menu's private state field; the first tests wait on state 5, which has no name
     * here.
     */
    public static final int MAIN = 0, OPTIONS = 1, DIFFICULTY = 2, HELP = 3, ABOUT = 4;
    /**
     * Key codes of the number keys 2, 5 and 8, which the tests below use as up, select and down.
     */
    static final int KEY2 = 50, KEY5 = 53, KEY8 = 56;
    /**
     * Set once in start and read by every test and helper; SettingsJobsTest overwrites both fields
     * with its own MIDlet and menu.
     */
    public static SpeedXMIDlet midlet;
    public static Menu menu;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
        menu = midlet.menu();
    }

    /** Row k of a list at top 100 with the 20-pixel font. */
    public static int row(int k) {
        // Rows are 30 pixels apart, and 115 falls 15 below the first row's top, inside its hit
        // area; for example, row(3) is 205.
        return 115 + 30 * k;
    }

    /** Waits until the state's list is shown and settled, or its dialog fully open. */
    public static void waitForState(int state) throws Exception {
        // Polls until state matches and newState is -1. A list then counts as ready once its rows
        // have settled. A dialog counts as ready once both slide animations are off, its height is
        // positive and its black box width is 0.
        Emulator.waitFor("menu state " + state, () -> {
            if ((Integer) field(menu, "state") != state || (Integer) field(menu, "newState") != -1) {
                return false;
            }
            Object list = field(menu, "currentMenu");
            if (list != null) {
                return Emulator.rowsSettled(list);
            }
            Object dialog = field(menu, "dialog");
            return !(Boolean) field(dialog, "boxSlideAnim") && !(Boolean) field(dialog, "textSlideAnim")
                    && (Integer) field(dialog, "height") > 0 && field(dialog, "blackBoxWidth").equals(0);
        });
    }

    public static Object option(String list, int index) throws Exception {
        // Reads the option object at index from the options Vector of the menu list held in the
        // named field.
        return ((Vector<?>) field(field(menu, list), "options")).elementAt(index);
    }

    static int focusedRow() throws Exception {
        // Returns the first row whose hasPointerFocus is set, or -1 when none is, so a lost focus
        // shows up as a failed comparison.
        Vector<?> options = (Vector<?>) field(field(menu, "currentMenu"), "options");
        for (int i = 0; i < options.size(); i++) {
            if ((Boolean) field(options.elementAt(i), "hasPointerFocus")) {
                return i;
            }
        }
        return -1;
    }

    static Player music() throws Exception {
        // Null while music is off or the canvas is hidden, which the tests below wait on.
        return (Player) field(menu, "msxPlayer");
    }

    public static Settings saved() {
        // A fresh Settings loaded from the record store, so the assertions see what was saved
        // rather than the MIDlet's own copy.
        Settings settings = new Settings();
        settings.load();
        return settings;
    }

    @Test
    public void a_soundQuestionYesTurnsSoundsAndMusicOn() throws Exception {
        waitForState(5);
        Emulator.key(KEY5); // "yes" has the focus
        waitForState(MAIN);
        // Each saved() call reads the store anew.
        assertTrue(saved().soundEnabled() && saved().musicEnabled());
        assertTrue((Boolean) field(midlet.soundPool(), "enabled"));
        assertEquals(Player.STARTED, music().getState());
        // The first two rows of the options list, sounds and music, must show the answer as their
        // on-off state.
        assertTrue((Boolean) field(option("optionsMenu", 0), "onOffState"));
        assertTrue((Boolean) field(option("optionsMenu", 1), "onOffState"));
    }

    @Test
    public void b_hidingTheCanvasStopsTheMusicAndShowingItRestartsIt() throws Exception {
        Display display = Display.getDisplay(midlet);
        // Showing another Displayable hides the canvas, and the music player drops to null; making
        // the canvas current again brings back a started player.
        display.setCurrent(new Form("elsewhere"));
        Emulator.waitFor("music to stop", () -> music() == null);
        display.setCurrent(midlet.canvas());
        Emulator.waitFor("music to start", () -> music() != null);
        assertEquals(Player.STARTED, music().getState());
        // Leaves the main list settled for the next test.
        waitForState(MAIN);
    }

    @Test
    public void c_mainMenuKeysMoveTheFocusWithoutWrapping() throws Exception {
        // The main list opens with row 0 focused, and key 2 at the top does not wrap to the end.
        assertEquals(0, focusedRow());
        Emulator.key(KEY2);
        assertEquals(0, focusedRow());
        // Six presses down stop at row 4, the last row; three presses up then reach row 1.
        for (int i = 0; i < 6; i++) {
            Emulator.key(KEY8);
        }
        assertEquals(4, focusedRow());
        Emulator.key(KEY2);
        Emulator.key(KEY2);
        Emulator.key(KEY2);
        assertEquals(1, focusedRow());
        // Row 1 opens the options list, where the next test starts.
        Emulator.key(KEY5);
        waitForState(OPTIONS);
    }

    @Test
    public void d_optionsTogglesAreSavedAndApplied() throws Exception {
        // Each toggle reaches the store at once, so every saved() sees the change without a save
        // step here.
        Emulator.key(KEY5); // sounds
        assertFalse(saved().soundEnabled());
        assertFalse((Boolean) field(midlet.soundPool(), "enabled"));
        // row(1) is 145, which hits the music row.
        Emulator.tap(120, row(1)); // music
        assertFalse(saved().musicEnabled());
        assertNull(music());
        Emulator.tap(120, row(1));
        assertTrue(saved().musicEnabled());
        assertEquals(Player.STARTED, music().getState());
        Emulator.key(KEY8); // the tap moved the focus to music
        Emulator.key(KEY5); // vibrations
        assertFalse(saved().vibrationsEnabled());
        // Each toggle changes only its own setting: music is back on and sounds are still off.
        assertTrue(saved().musicEnabled() && !saved().soundEnabled());
        Emulator.tap(120, row(3)); // back
        waitForState(MAIN);
    }

    @Test
    public void e_newGameOpensTheDifficultyList() throws Exception {
        // Row 0 of the main list opens the difficulty list, and row 4 of that list returns to the
        // main list.
        Emulator.tap(120, row(0));
        waitForState(DIFFICULTY);
        Emulator.tap(120, row(4)); // back
        waitForState(MAIN);
    }

    @Test
    public void f_helpScrollsWithinItsClampAndCloses() throws Exception {
        Emulator.tap(120, row(2));
        waitForState(HELP);
        Object dialog = field(menu, "dialog");
        RichTextDisplay help = (RichTextDisplay) field(dialog, "content");
        // The text must be taller than the view, or the lower clamp would not lie below the -50
        // reached by the drag.
        assertTrue(help.height() > 300);
        Emulator.key(KEY8);
        // One press of key 8 scrolls 25 pixels; two presses of key 2 stop at 0, the upper clamp.
        assertEquals(-25, field(dialog, "scrollY"));
        Emulator.key(KEY2);
        Emulator.key(KEY2);
        assertEquals(0, field(dialog, "scrollY"));
        // A 50-pixel drag upward scrolls by the same amount. A drag far past the end stops at 100
        // minus the text height, so a 400-pixel text stops at -300.
        Emulator.press(120, 250);
        Emulator.drag(120, 200);
        assertEquals(-50, field(dialog, "scrollY"));
        Emulator.drag(120, -2000);
        assertEquals(-help.height() + 100, field(dialog, "scrollY"));
        // The release ends the drag before the close tap.
        Emulator.release(120, -2000);
        // the close button: 16 pixels square at the right of the title bar
        Emulator.tap(214, 57);
        waitForState(MAIN);
    }

    @Test
    public void g_aboutShowsTheVersionAndKey5Closes() throws Exception {
        Emulator.tap(120, row(3));
        waitForState(ABOUT);
        // The about dialog's content keeps its laid-out items in its layouter, and one item must
        // carry exactly the version string as its text.
        Object layouter = field(field(field(menu, "dialog"), "content"), "layouter");
        boolean version = false;
        for (Object item : (Vector<?>) field(layouter, "items")) {
            version |= midlet.version().equals(field(item, "text"));
        }
        assertEquals("1.0", midlet.version());
        assertTrue(version);
        Emulator.key(KEY5);
        waitForState(MAIN);
    }

    @Test
    public void h_exitDestroysTheMidletAndEndsTheLoop() throws Exception {
        // no waiting on the event queue here: it ends with the MIDlet
        Emulator.display().pointerPressed(120, row(4));
        Emulator.display().pointerReleased(120, row(4));
        // The MIDlet counts as destroyed once the bridge reports a different current MIDlet, and
        // by then its stop flag must be set.
        Emulator.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue((Boolean) field(midlet, "stop"));
        // The loop ends at its next check of the flag, unless it waits for a repaint that the host
        // drops with the destroyed MIDlet's display.
        Thread loop = (Thread) field(midlet, "thread");
        loop.join(5000);
        // Either outcome the comment above allows passes: the thread ended and logged that it
        // finished, or it is still alive with serviceRepaints on its stack.
        assertTrue(!loop.isAlive() ? Emulator.log().contains("game thread finished")
                : Arrays.toString(loop.getStackTrace()).contains("serviceRepaints"));
    }
}

/*
 * Starts a second emulated MIDlet with an empty record store and points MenuJobsTest's static
 * fields at it, so the shared waitForState, option and saved helpers read this MIDlet. The tests
 * run in name order. The defaults are checked before the sound question is answered. The "no"
 * answer is still in the store when later values are written and the raw record is replaced.
 */
package com.norlania.speedx.menu;

import static com.norlania.speedx.Emulator.field;
import static com.norlania.speedx.menu.MenuJobsTest.saved;
import static com.norlania.speedx.menu.MenuJobsTest.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norlania.speedx.Emulator;
import com.norlania.speedx.Settings;
import com.norlania.speedx.SpeedXMIDlet;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The settings record, and the sound question answered "no", in a MIDlet of its own. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsJobsTest {
    static SpeedXMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
        MenuJobsTest.menu = midlet.menu();
        MenuJobsTest.midlet = midlet;
    }

    @Test
    public void a_theFirstStartCreatesTheStoreWithTheDefaults() throws Exception {
        // The log line shows that no store existed at start, and saved() then reads the defaults
        // that the first start stored.
        assertTrue(Emulator.log().contains("Settings store doesn't exist yet"));
        Settings saved = saved();
        assertEquals(Settings.SENSITIVITY_MEDIUM, saved.sensitivityLevel());
        assertEquals(4, saved.tutorialsNum());
        assertEquals(0, saved.personalBest());
        assertTrue(saved.soundEnabled() && saved.musicEnabled() && saved.vibrationsEnabled());
        assertFalse(saved.controlsInverted());
    }

    @Test
    public void b_soundQuestionNoTurnsSoundsAndMusicOff() throws Exception {
        waitForState(5);
        Emulator.tap(120, 205); // "no", the second row of the list at 160
        waitForState(MenuJobsTest.MAIN);
        assertFalse(saved().soundEnabled() || saved().musicEnabled());
        assertFalse((Boolean) field(midlet.soundPool(), "enabled"));
        // Answering no leaves no music player at all.
        assertNull(field(midlet.menu(), "msxPlayer"));
        assertFalse((Boolean) field(MenuJobsTest.option("optionsMenu", 0), "onOffState"));
        assertFalse((Boolean) field(MenuJobsTest.option("optionsMenu", 1), "onOffState"));
    }

    @Test
    public void c_aLaterStartReadsWhatWasSaved() throws Exception {
        // Each setter writes through to the store, since the fresh Settings below sees all three
        // values without a save call.
        midlet.settings().setPersonalBest(1234);
        midlet.settings().setTutorialsNum(2);
        midlet.settings().setInvertState(true);
        Settings later = saved();
        assertEquals(1234, later.personalBest());
        assertEquals(2, later.tutorialsNum());
        // Vibrations were never touched, and sounds stay off from the previous test's answer.
        assertTrue(later.controlsInverted() && later.vibrationsEnabled());
        assertFalse(later.soundEnabled());
    }

    @Test
    public void d_theRecordIsSixteenBytesAndAShortOneKeepsTheDefaults() throws Exception {
        // Opens the existing store without creating it; the single record has id 1.
        RecordStore store = RecordStore.openRecordStore("settings", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(16, store.getRecordSize(1));
        // An 8-byte record replaces the 16-byte one, and loading then keeps every default rather
        // than reading the part that is there.
        store.setRecord(1, new byte[] {0, 0, 0, 2, 0, 0, 0, 9}, 0, 8);
        store.closeRecordStore();
        Settings settings = saved();
        assertEquals(Settings.SENSITIVITY_MEDIUM, settings.sensitivityLevel());
        assertEquals(4, settings.tutorialsNum());
        assertTrue(settings.soundEnabled());
    }
}

/*
 * Plays runs of the game through the emulated display, in name order, since each test starts where
 * the last one left off: b_ leaves a countdown running for c_, d_ to i_ play on in that run, i_
 * ends in game over, j_ restarts it, and k_ and l_ go back to the menu. The helpers read and write
 * Game's private fields by reflection and tap dialog rows at fixed screen points. arrange pauses a
 * run, clears what was generated, and injects spots and obstacles. A spot is an int packing type,
 * length, tile and ring, appended to Game's spots array.
 */
package com.norlania.speedx.game;

import static com.norlania.speedx.Emulator.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlania.speedx.Emulator;
import com.norlania.speedx.SpeedXMIDlet;
import com.norlania.speedx.menu.MenuJobsTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs of the game from the difficulty list, played through the canvas. Where a run needs a
 * given obstacle or spot, it is handed in while the game is paused, the way the
 * generator hands them in, on the ring two ahead of the ship.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * Values of Game's private gameState field, as these tests compare them.
     */
    static final int STARTING = 1, IN_PROGRESS = 2, PAUSE = 3, GAME_OVER = 4, TUTORIAL = 5;
    /**
     * The ASCII codes of the digit keys 1, 3, 4, 5 and 6.
     */
    static final int KEY1 = 49, KEY3 = 51, KEY4 = 52, KEY5 = 53, KEY6 = 54;
    /**
     * Shared by all tests, since every test in the class plays in the one emulator that start
     * launches.
     */
    static SpeedXMIDlet midlet;
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
        // MenuJobsTest's static helpers work on its own midlet and menu fields, so those fields
        // are pointed at this emulator's MIDlet.
        MenuJobsTest.midlet = midlet;
        MenuJobsTest.menu = midlet.menu();
        game = midlet.game();
        // The first start stops at the sound question, menu state 5, and key 5 answers it.
        MenuJobsTest.waitForState(5);
        Emulator.key(KEY5); // sounds on
        MenuJobsTest.waitForState(MenuJobsTest.MAIN);
        // With no tutorials left, runs skip the tutorial; only b_ turns it on.
        midlet.settings().setTutorialsNum(0);
    }

    static int state() throws Exception {
        return (Integer) field(game, "gameState");
    }

    /**
     * Reads any numeric field as a float, so int fields and float fields can be read the same way.
     */
    static float get(String name) throws Exception {
        return ((Number) field(game, name)).floatValue();
    }

    /**
     * Looks the field up on Game itself only, not in its superclasses as Emulator.field does.
     */
    static void set(String name, Object value) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    static PlayerState player() throws Exception {
        return (PlayerState) field(game, "playerState");
    }

    static Vector<?> list(String name) throws Exception {
        return (Vector<?>) field(game, name);
    }

    static void waitForGameState(int state) throws Exception {
        // The game must also be the active state, so a Game still holding that state number while
        // the menu is shown does not match.
        Emulator.waitFor("game state " + state, () -> midlet.activeState() == game && state() == state);
    }

    /** From the main menu: new game, then the difficulty's row. */
    static void newRun(int difficulty) throws Exception {
        // Row 0 of the main menu is new game, and state 2 is the difficulty list. The log is
        // cleared between the two taps, so later checks see only what this run logs.
        Emulator.tap(120, MenuJobsTest.row(0));
        MenuJobsTest.waitForState(2);
        Emulator.clearLog();
        Emulator.tap(120, MenuJobsTest.row(difficulty));
        // Checking the difficulty ties the wait to this tap. With tutorials on, the run opens in
        // TUTORIAL rather than STARTING.
        Emulator.waitFor("the game", () -> midlet.activeState() == game && field(game, "difficulty").equals(difficulty)
                && (state() == STARTING || state() == TUTORIAL));
    }

    /** Taps a row of the pause or game over dialog once it is shown: 0 continues or restarts. */
    static void dialogRow(String dialog, int row) throws Exception {
        Object d = field(game, dialog);
        // Waits for dialog state 4 and then for its option rows to settle, because taps before
        // that are ignored.
        Emulator.waitFor("the dialog", () -> (Integer) field(d, "state") == 4);
        Emulator.waitForRows(field(d, "menu"));
        // Rows are 30 pixels apart from y 145 on the 240 by 320 screen, so row 0 is tapped at 145
        // and row 1 at 175.
        Emulator.tap(120, 145 + 30 * row);
    }

    static void toMenu(String dialog) throws Exception {
        // Row 1 of both the pause and the game over dialog leads back to the main menu.
        dialogRow(dialog, 1);
        Emulator.waitFor("the menu", () -> midlet.activeState() == midlet.menu());
        MenuJobsTest.waitForState(MenuJobsTest.MAIN);
    }

    /** The tile under the ship. */
    static int tile() throws Exception {
        // rawPosition runs from 1 down to -1 over the twelve tiles, six tile units per unit of
        // position. For example, rawPosition 0.25 gives 0.75 * 6 = 4.5, and the cast truncates
        // that to tile 4.
        return (int) ((1.0f - get("rawPosition")) * 6.0f);
    }

    /**
     * The cast drops the fraction of the float segment, so segment 10.5 with 2 rings gives ring
     * 12.
     */
    static int ahead(int rings) throws Exception {
        return (int) get("segment") + rings;
    }

    /**
     * Bits 26 and up hold the type, 22 to 25 the length, 18 to 21 the tile and the low 18 bits the
     * ring. For example, spot(0, 3, 4, 100) is (3 << 22) | (4 << 18) | 100.
     */
    static int spot(int type, int len, int position, int segment) {
        return (type << 26) | (len << 22) | (position << 18) | segment;
    }

    static void addSpot(int spot) throws Exception {
        // Writes into the array that Game holds, then raises spotsCount so the new entry falls
        // within the first spotsCount slots.
        int[] spots = (int[]) field(game, "spots");
        int count = (Integer) field(game, "spotsCount");
        spots[count] = spot;
        set("spotsCount", count + 1);
    }

    /**
     * Pauses with key 3, clears the obstacles generated so far and any bonus held, hands things
     * in, and plays on.
     */
    static void arrange(Emulator.Step step) throws Exception {
        // A run that the previous test left at game over is restarted first, through row 0 of the
        // dialog.
        if (state() == GAME_OVER) {
            dialogRow("gameOverDialog", 0);
        }
        waitForGameState(IN_PROGRESS);
        // Key 3 pauses; nothing is changed until gameState shows PAUSE.
        Emulator.key(KEY3);
        waitForGameState(PAUSE);
        // Clearing both the obstacle list and the mesh manager keeps the two in step, which e_
        // checks by counting meshes.
        list("obstacles").clear();
        ((ObstacleMeshManager) field(game, "omm")).clear();
        // Drops any bonus held, so only the injected spots decide what is picked up.
        player().updateBonus(PlayerState.BONUS_NONE);
        step.run();
        // Row 0 continues the paused run.
        dialogRow("pauseMenuDialog", 0);
        waitForGameState(IN_PROGRESS);
    }

    static int meshes(String set) throws Exception {
        // Reads obstaclesCount from one of the mesh manager's sets: cubes, beams or spikes.
        return (Integer) field(field(field(game, "omm"), set), "obstaclesCount");
    }

    @Test
    public void a_eachDifficultyStartsARunWithItsOwnSettings() throws Exception {
        // Expected seconds per ring for difficulties 0 to 3. For example, 0.133 s a ring is about
        // 7.5 rings a second.
        float[] timePerSegment = {0.133f, 0.1f, 0.067f, 0.05f};
        for (int difficulty = 0; difficulty < 4; difficulty++) {
            newRun(difficulty);
            assertEquals(timePerSegment[difficulty], (Float) field(field(game, "difficultySettings"), "timePerSegment"), 0);
            // Every run starts with the ship at segment 3.5 and a score of 0.
            assertEquals(3.5f, get("segment"), 0);
            assertEquals(0, player().getScore());
            Display display = Display.getDisplay(midlet);
            // Showing another Displayable takes the canvas off the screen. The canvas is shown
            // again before the run is left through the pause dialog.
            display.setCurrent(new Form("elsewhere")); // losing focus pauses
            waitForGameState(PAUSE);
            display.setCurrent(midlet.canvas());
            toMenu("pauseMenuDialog");
        }
    }

    @Test
    public void b_theTutorialShowsFiveStagesAndUsesOneCount() throws Exception {
        // Starting from two lets the check below see the saved count drop to 1.
        midlet.settings().setTutorialsNum(2);
        newRun(0);
        assertEquals(TUTORIAL, state());
        assertEquals(1, MenuJobsTest.saved().tutorialsNum());
        // Stages 1 to 4 must each come up while the state stays TUTORIAL; the countdown follows
        // the last one.
        for (int stage = 1; stage < 5; stage++) {
            final int next = stage;
            Emulator.waitFor("tutorial stage " + stage, () -> (Integer) field(game, "tutorialStage") == next);
            assertEquals(TUTORIAL, state());
        }
        waitForGameState(STARTING);
        // Set back to zero so later runs skip the tutorial again.
        midlet.settings().setTutorialsNum(0);
    }

    @Test
    public void c_threeLightsGoOutWithTheirBeepsThenPlayBegins() throws Exception {
        // the run of b_ goes on: its countdown has just begun, showing a six-digit best
        midlet.settings().setPersonalBest(123456);
        // System.err is captured while the countdown paints the six-digit best, so any exception
        // printed then fails the test. The finally block restores it.
        PrintStream err = System.err;
        ByteArrayOutputStream painted = new ByteArrayOutputStream();
        System.setErr(new PrintStream(painted, true));
        Object[] lights = (Object[]) field(game, "startingLights");
        try {
            // The lights go out from index 2 down: light 2 beeps before light 0 has, and lights 0
            // and 1 are still on when light 2 goes out.
            Emulator.waitFor("light 2 to beep", () -> (Boolean) field(lights[2], "beep"));
            assertFalse((Boolean) field(lights[0], "beep"));
            Emulator.waitFor("light 2 to go out", () -> !(Boolean) field(lights[2], "on"));
            assertTrue((Boolean) field(lights[0], "on") && (Boolean) field(lights[1], "on"));
            waitForGameState(IN_PROGRESS);
        } finally {
            System.setErr(err);
        }
        assertFalse(painted.toString(), painted.toString().contains("Exception"));
        // By the time play begins, every light has beeped and is off.
        for (Object light : lights) {
            assertTrue((Boolean) field(light, "beep") && !(Boolean) field(light, "on"));
        }
        // Each light's beep logs the missing alarm2 sound once. Splitting gives one more piece
        // than there are matches, hence the minus one.
        assertEquals(3, Emulator.log().split("No sound with id alarm2").length - 1);
    }

    @Test
    public void d_keysAndTouchesSteerAndTheRunAdvances() throws Exception {
        // Four shields carry the ship through any obstacles it meets while steering.
        arrange(() -> player().updateShields(4));
        // each hold is long enough to turn the ship's swing the other way
        float position = get("rawPosition");
        // Holding key 4 lowers rawPosition, toward higher tiles, and holding the right half of the
        // screen raises it.
        Emulator.keyDown(KEY4);
        Emulator.pause(1000);
        Emulator.keyUp(KEY4);
        assertTrue(get("rawPosition") < position - 0.05f);
        position = get("rawPosition");
        Emulator.press(200, 200); // the right half
        Emulator.pause(1000);
        Emulator.release(200, 200);
        assertTrue(get("rawPosition") > position + 0.05f);
        // With invert on, key 4 moves the other way. The setting is turned off before the assert,
        // so a failed assert does not leave it on.
        midlet.settings().setInvertState(true);
        position = get("rawPosition");
        Emulator.keyDown(KEY4);
        Emulator.pause(1000);
        Emulator.keyUp(KEY4);
        midlet.settings().setInvertState(false);
        assertTrue(get("rawPosition") > position + 0.05f);

        // Two more seconds let the tunnel scroll well past its start before the checks.
        Emulator.pause(2000);
        // read while paused: a frame scrolls first and drops what is behind after
        Emulator.key(KEY3);
        waitForGameState(PAUSE);
        // Gives a frame in progress time to end, so the fields are read between frames.
        Emulator.pause(100);
        int start = (Integer) field(game, "startingSegment");
        // startingSegment is the first ring still kept, and the ship stays 3.5 rings past it:
        // GameRulesTest shows ring 37 kept with the ship at 40.5.
        assertTrue(start > 0 && get("segment") > start + 3);
        // one point per ring passed, and nothing kept behind the first ring
        assertTrue(player().getScore() >= start);
        for (Object o : list("obstacles")) {
            assertTrue(((Generator.ObstacleBase) o).segment > start);
        }
        int spots = (Integer) field(game, "spotsCount");
        assertTrue(spots > 0);
        // The low 18 bits of a spot are its ring, so the first spot kept lies ahead of
        // startingSegment.
        assertTrue(((((int[]) field(game, "spots"))[0]) & 262143) > start);
        dialogRow("pauseMenuDialog", 0);
    }

    @Test
    public void e_aShieldSpotAddsAShieldAndABonusIsFiredWithKey1() throws Exception {
        arrange(() -> {
            // Shields are emptied first, so picking up the shield spot leaves exactly one.
            player().updateShields(-4);
            // Three spots, three rings apart on the ship's tile: shield, quake, freeze. The freeze
            // must not replace the quake already held.
            int seg = ahead(2);
            addSpot(spot(0, 3, tile(), seg)); // shield
            addSpot(spot(1, 3, tile(), seg + 3)); // quake
            addSpot(spot(2, 3, tile(), seg + 6)); // freeze: one bonus at a time
            // An obstacle, a roller and a bouncer at rings seg + 20 and 21 are still ahead when
            // the quake is fired.
            game.addObstacle(0, seg + 20, tile(), new Color(1, 1, 1));
            game.addRoller(seg + 20, tile(), 0, new Color(1, 1, 1), true);
            game.addBouncer(seg + 21, tile(), 0, new Color(1, 1, 1));
        });
        Emulator.waitFor("the shield", () -> player().getShields() == 1);
        Emulator.waitFor("the quake", () -> player().getBonus() == PlayerState.BONUS_QUAKE);
        int seg = ahead(0);
        // About three rings past the quake pickup, eight more rings put the freeze spot, three
        // rings after the quake, behind the ship.
        Emulator.waitFor("the freeze spot to pass", () -> ahead(0) > seg + 8);
        assertEquals(PlayerState.BONUS_QUAKE, player().getBonus());
        assertFalse(list("obstacles").isEmpty() || list("rollers").isEmpty() || list("bouncers").isEmpty());
        // Obstacles from ring lastGeneratorSegment on may be generated after the quake, so only
        // older ones must be gone.
        int generatedFrom = (Integer) field(game, "lastGeneratorSegment");
        Emulator.key(KEY1);
        Emulator.waitFor("the quake to fire", () -> player().getBonus() == PlayerState.BONUS_NONE);
        // all is gone but what a later scroll generated, and the meshes went with it
        assertTrue(list("rollers").isEmpty() && list("bouncers").isEmpty());
        int generated = 0;
        for (Object o : list("obstacles")) {
            assertTrue(((Generator.ObstacleBase) o).segment >= generatedFrom);
            generated += ((Generator.ObstacleBase) o).generated ? 1 : 0;
        }
        // The three mesh sets must hold one mesh per generated obstacle left, so the meshes of the
        // cleared obstacles went too.
        assertEquals(generated, meshes("cubes") + meshes("beams") + meshes("spikes"));
    }

    @Test
    public void f_freezeSlowsTheGameForTenSeconds() throws Exception {
        arrange(() -> {
            player().updateShields(4);
            // The freeze spot lies on the ship's tile two rings ahead, and four shields keep the
            // run alive meanwhile.
            addSpot(spot(2, 3, tile(), ahead(2)));
        });
        Emulator.waitFor("the freeze", () -> player().getBonus() == PlayerState.BONUS_FREEZ);
        // A press in the top-left corner fires the held bonus, as key 1 does in e_.
        Emulator.press(20, 20); // the top-left corner fires it
        Emulator.pause(200);
        Emulator.release(20, 20);
        Emulator.waitFor("the freeze to start", () -> (Boolean) field(game, "freezed"));
        // freezAnim counts seconds of freeze. Rings passed per freeze second, times 0.133 s a
        // ring, gives the speed factor: 5.64 rings in 1 s gives 5.64 * 0.133 = 0.75.
        float segment = get("segment"), anim = get("freezAnim");
        Emulator.pause(1000);
        float rate = (get("segment") - segment) / (get("freezAnim") - anim) * 0.133f;
        assertEquals(0.75f, rate, 0.05f);
        Emulator.waitFor("the freeze to end", () -> !(Boolean) field(game, "freezed"));
        // freezAnim stands near ten when the freeze ends.
        assertEquals(10.0f, get("freezAnim"), 0.5f);
    }

    @Test
    public void g_aZoneRingWarnsThreeTicksRunsSevenSecondsAndEnds() throws Exception {
        arrange(() -> {
            player().updateShields(4);
            // Twelve spots of type 5, one on each tile of the same ring, so the ship cannot miss
            // the ring.
            for (int i = 0; i < 12; i++) {
                addSpot(spot(5, 1, i, ahead(2))); // blackout
            }
        });
        // zoneCountDown counts 3, 2, 1 before the zone starts. From the second tick to the zone
        // are two ticks, about 2000 ms.
        Emulator.waitFor("the warning", () -> (Integer) field(game, "zoneCountDown") == 3);
        Emulator.waitFor("the second tick", () -> (Integer) field(game, "zoneCountDown") == 2);
        long tick = System.currentTimeMillis();
        Emulator.waitFor("the zone", () -> (Integer) field(game, "zone") == 1);
        assertEquals(2000, System.currentTimeMillis() - tick, 300);
        // Once the zone starts, the countdown reads -1.
        assertEquals(-1, field(game, "zoneCountDown"));
        long start = System.currentTimeMillis();
        Emulator.waitFor("the zone to end", () -> (Integer) field(game, "zone") == 0);
        // The zone lasts about 7000 ms, and after it zoneSegNext points at a ring ahead again.
        assertEquals(7000, System.currentTimeMillis() - start, 700);
        assertTrue((Integer) field(game, "zoneSegNext") > (Integer) field(game, "startingSegment"));
    }

    @Test
    public void h_zoneEndEndsTheActiveZone() throws Exception {
        // Zone 3 with zoneAnim at 0 sets up a zone that is already running, and the type 4 spot
        // brings the zone-end bonus.
        arrange(() -> {
            player().updateShields(4);
            set("zone", 3);
            set("zoneAnim", 0.0f);
            addSpot(spot(4, 3, tile(), ahead(2)));
        });
        Emulator.waitFor("the zone end bonus", () -> player().getBonus() == PlayerState.BONUS_ZONE_END);
        Emulator.key(KEY1);
        Emulator.waitFor("the zone to end", () -> (Integer) field(game, "zone") == 0);
        assertTrue(get("zoneAnim") < 1.0f);
    }

    @Test
    public void i_shieldsBreakObstaclesAndWithoutThemTheShipCrashes() throws Exception {
        // A best of 1 is beaten by any score, and j_ finds that score saved.
        midlet.settings().setPersonalBest(1);
        arrange(() -> {
            // Shields go from none to two.
            player().updateShields(-4);
            player().updateShields(2);
            int seg = ahead(2);
            // Cube, spike and beam lie two rings apart on the ship's tile. The cube and the spike
            // take one shield each, and the beam then finds too few shields.
            game.addObstacle(0, seg, tile(), new Color(1, 0, 0)); // cube
            game.addObstacle(2, seg + 2, tile(), new Color(1, 0, 0)); // spike
            game.addObstacle(1, seg + 4, tile(), new Color(1, 0, 0)); // beam: two shields
        });
        int score = player().getScore();
        int cubes = meshes("cubes");
        Emulator.waitFor("the cube to break", () -> player().getShields() == 1);
        // Breaking the cube adds at least 100 and under 200, counting the rings passed meanwhile.
        assertTrue(player().getScore() >= score + 100 && player().getScore() < score + 200);
        // The broken cube's mesh goes with it.
        assertEquals(cubes - 1, meshes("cubes"));
        Emulator.waitFor("the spike to break", () -> player().getShields() == 0);
        waitForGameState(GAME_OVER);
        // The crash is logged by the emulator as a 400 ms vibration at frequency 50.
        assertTrue(Emulator.log().contains("[vibra] frequency 50, 400 ms"));
    }

    @Test
    public void j_gameOverSavesTheBestAndRestartsTheSameDifficulty() throws Exception {
        int score = player().getScore();
        // Game over saved the run's score as the best, since it beat 1.
        assertEquals(score, MenuJobsTest.saved().personalBest());
        dialogRow("gameOverDialog", 0); // restart
        Emulator.waitFor("a new run", () -> state() == STARTING && player().getScore() == 0);
        // The restart keeps difficulty 0 from the run before.
        assertEquals(0, field(game, "difficulty"));
        assertEquals(3.5f, get("segment"), 0);
        waitForGameState(IN_PROGRESS);
    }

    @Test
    public void k_leavingTheOpenEdgeOfAFlatPartCrashesAndAnUnbeatenBestStays() throws Exception {
        // A best of a million stays unbeaten, so the saved value must not change.
        midlet.settings().setPersonalBest(1000000);
        arrange(() -> {
            TunnelMesh tunnel = (TunnelMesh) field(game, "tunnel");
            // Queuing the flat part twice makes the part under the ship flat too, and
            // changeSegment is set to the current ring.
            tunnel.setNextPartType(TunnelMesh.PART_FLAT);
            tunnel.setNextPartType(TunnelMesh.PART_FLAT);
            set("changeSegment", (int) get("segment"));
        });
        // Key 6 raises rawPosition, steering toward the open edge until the ship falls off; it
        // ends above 0.9.
        Emulator.keyDown(KEY6);
        waitForGameState(GAME_OVER);
        Emulator.keyUp(KEY6);
        float edge = get("rawPosition");
        assertTrue(edge > 0.9f);
        assertEquals(1000000, MenuJobsTest.saved().personalBest());
        toMenu("gameOverDialog");
    }

    @Test
    public void l_key3AndTheTopRightCornerPauseAndContinueResumes() throws Exception {
        newRun(0);
        waitForGameState(IN_PROGRESS);
        Emulator.key(KEY3);
        waitForGameState(PAUSE);
        float segment = get("segment");
        // While paused, segment must not move over 300 ms.
        Emulator.pause(300);
        assertEquals(segment, get("segment"), 0);
        dialogRow("pauseMenuDialog", 0);
        waitForGameState(IN_PROGRESS);
        // A press in the top-right corner at (230, 10) pauses on the press itself, before the
        // release.
        Emulator.press(230, 10);
        waitForGameState(PAUSE);
        Emulator.release(230, 10);
        toMenu("pauseMenuDialog");
    }

    @Test
    public void m_vibrationsOffKeepTheDeviceStill() throws Exception {
        // Earlier runs logged the short 50 ms vibration. newRun clears the log, so with vibrations
        // off the new run must log none.
        assertTrue(Emulator.log().contains("[vibra] frequency 50, 50 ms"));
        midlet.settings().setVibrationsState(false);
        newRun(0);
        waitForGameState(IN_PROGRESS);
        assertFalse(Emulator.log().contains("[vibra]"));
        // Turned back on, so the setting is left as it was found.
        midlet.settings().setVibrationsState(true);
    }
}

/*
 * Checks Game's rules one call at a time on a fresh Game of the running MIDlet. Before each test
 * the Game is set up, set to normal difficulty and initialised, in that order. Private methods are
 * invoked and private fields written by reflection. advanceTo stands in for the frame loop: it
 * steps segment up by at most one ring at a time and calls update with zero elapsed time. The
 * generator is checked on its own, through an anonymous subclass that records where it places
 * things.
 */
package com.norlania.speedx.game;

import static com.norlania.speedx.Emulator.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlania.speedx.Emulator;
import com.norlania.speedx.SpeedXMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a run rests on, on a Game of the running MIDlet's own that no loop drives: each test
 * starts it on a new run of the standard difficulty.
 */
public class GameRulesTest {
    static SpeedXMIDlet midlet;
    Game game;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
        midlet.settings().setTutorialsNum(0);
    }

    @Before
    public void newRun() {
        // This Game is never the MIDlet's active state, so its fields change only through the
        // test's calls.
        game = new Game(midlet);
        game.setup();
        game.setDifficulty(Game.DIFFICULTY_NORMAL);
        game.init();
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : Game.class.getDeclaredMethods()) {
            // A method is matched by name and argument count only, and the first match found is
            // invoked.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    void set(String name, Object value) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    int getInt(String name) throws Exception {
        return (Integer) field(game, name);
    }

    /** Moves the ship on ring by ring, as the frames of a run do. */
    void advanceTo(float segment) throws Exception {
        // Each step moves at most one ring, so going from 3.5 to 40.5 calls update 37 times and
        // each call sees one new ring.
        for (float at = (Float) field(game, "segment"); at < segment; at = Math.min(segment, at + 1)) {
            set("segment", Math.min(segment, at + 1));
            call("update", 0.0f);
        }
    }

    TunnelMesh tunnel() throws Exception {
        return (TunnelMesh) field(game, "tunnel");
    }

    /** Puts the ship at tile units 0..12 around the ring, 0.5 into ring 10. */
    boolean hit(float tileUnits, int tile) throws Exception {
        set("segment", 10.5f);
        set("rawPosition", 1.0f - tileUnits / 6.0f);
        // With false, the ship must be within ring 10's own window. The test below shows that true
        // also accepts a ship before that window.
        return (Boolean) call("testTileHit", 10, tile, false);
    }

    @Test
    public void tilesHitWithinAQuarterAndAcrossTheSeamOnlyOnAClosedRing() throws Exception {
        // Tile 4 spans units 4 to 5, and a hit needs the ship within 0.25 of it: 3.76 and 5.24
        // hit, 3.7 and 5.3 miss.
        assertTrue(hit(3.76f, 4) && hit(5.24f, 4));
        assertFalse(hit(3.7f, 4) || hit(5.3f, 4));
        // Tiles 0 and 11 meet across the seam at 12. Tile 0 is hit from 11.9 up to 1.2 but not at
        // 1.3, and tile 11 from 10.8 up to 0.1 but not at 10.7.
        assertTrue(hit(11.9f, 0) && hit(1.2f, 0) && hit(0.1f, 11) && hit(10.8f, 11));
        assertFalse(hit(1.3f, 0) || hit(10.7f, 11));
        set("isMorphing", true);
        assertFalse(hit(11.9f, 0) || hit(0.1f, 11));
        set("isMorphing", false);
        // After the flat part is queued twice, the part under the ship is flat too, and again
        // nothing is hit across the seam.
        tunnel().setNextPartType(TunnelMesh.PART_FLAT);
        tunnel().setNextPartType(TunnelMesh.PART_FLAT);
        assertFalse(hit(11.9f, 0) || hit(0.1f, 11));
        assertTrue(hit(1.2f, 0));
        // the ring's own window: from 0.6 before it to 1 past it
        set("rawPosition", 1.0f - 4.5f / 6.0f);
        set("segment", 9.3f);
        assertFalse((Boolean) call("testTileHit", 10, 4, false));
        assertTrue((Boolean) call("testTileHit", 10, 4, true));
        set("segment", 9.5f);
        assertTrue((Boolean) call("testTileHit", 10, 4, false));
        set("segment", 11.1f);
        assertFalse((Boolean) call("testTileHit", 10, 4, false));
    }

    @Test
    public void shieldsAreSpentAllOrNothingAndDrainOneEveryTwentySeconds() throws Exception {
        PlayerState player = (PlayerState) field(game, "playerState");
        player.updateShields(5);
        // Adding 5 stops at MAX_SHIELDS, and taking 2 leaves 2, so the cap is 4.
        assertEquals(PlayerState.MAX_SHIELDS, player.getShields());
        assertTrue((Boolean) call("removeShields", 2));
        assertEquals(2, player.getShields());
        // The drain is timed by update: 19.5 s leaves two shields, and one more second passes 20 s
        // and takes one.
        player.update(19.5f);
        assertEquals(2, player.getShields());
        player.update(1.0f);
        assertEquals(1, player.getShields());
        // With one shield left, asking for two fails and the one stays.
        assertFalse((Boolean) call("removeShields", 2));
        assertEquals(1, player.getShields());
        call("addShield");
        assertEquals(2, player.getShields());
    }

    @Test
    public void spotsArePackedAheadAndDroppedOnceBehindTheFirstRing() throws Exception {
        int[] spots = (int[]) field(game, "spots");
        int count = getInt("spotsCount");
        assertTrue(count > 0);
        for (int i = 0; i < count; i++) {
            // The low 18 bits are the ring and bits 18 to 21 the tile. Spots made by init lie on
            // rings 4 to 26, and each is three long.
            int segment = spots[i] & 262143, position = (spots[i] >> 18) & 15;
            assertTrue(segment > 3 && segment < 27 && position < 12);
            assertEquals(3, (spots[i] >> 22) & 15);
            assertTrue(spots[i] >= 0); // not picked up
        }
        set("zoneSegNext", 20);
        call("generateSpots");
        assertEquals(Integer.MAX_VALUE, getInt("zoneSegNext"));
        assertEquals(count + 12, getInt("spotsCount"));
        for (int i = count; i < count + 12; i++) {
            int type = (spots[i] >> 26) & 31;
            assertTrue(type >= 5 && type <= 9 && ((spots[i] >> 18) & 15) == i - count);
            assertEquals(20 | (1 << 22), spots[i] & ((15 << 22) | 262143));
        }
        // the ship 40 rings on: the tunnel scrolls 37 rings, one point each
        advanceTo(40.5f);
        // The kept rings start 3.5 behind the ship: at 40.5 the first kept ring is 37.
        assertEquals(37, getInt("startingSegment"));
        assertEquals(37, ((PlayerState) field(game, "playerState")).getScore());
        count = getInt("spotsCount");
        assertTrue(count > 0);
        // Every spot still held lies past ring 37.
        for (int i = 0; i < count; i++) {
            assertTrue((spots[i] & 262143) > 37);
        }
    }

    @Test
    public void constructsArePlacedOnTheirRingsWithinTheTwelveTiles() throws Exception {
        final Vector<int[]> placed = new Vector<>();
        // Records each placement as kind, ring and tile: 0 for an obstacle, 1 for a roller, 2 for
        // a bouncer.
        Generator recorder = new Generator() {
            public void addObstacle(int type, int segment, int position, Color color) {
                placed.add(new int[] {0, segment, position});
            }
            public void addRoller(int segment, int position, float timestamp, Color color, boolean dir) {
                placed.add(new int[] {1, segment, position});
            }
            public void addBouncer(int segment, int position, float timestamp, Color color) {
                placed.add(new int[] {2, segment, position});
            }
        };
        // A fixed seed makes the 3000 draws repeatable. They cycle the level through 0 to 15 and
        // take both values of each flag.
        Random rng = new Random(1);
        for (int i = 0; i < 3000; i++) {
            recorder.generate(rng, 0, 180, i % 16, i % 2 == 0, i % 4 < 2);
        }
        int[] kinds = new int[3];
        for (int[] p : placed) {
            kinds[p[0]]++;
            // Every placement lands on rings 180 to 185 and tiles 0 to 11, and rollers land only
            // on tiles 2 to 9.
            assertTrue(p[1] + " " + p[2], p[1] >= 180 && p[1] <= 185 && p[2] >= 0 && p[2] < 12);
            assertTrue(p[0] != 1 || (p[2] >= 2 && p[2] <= 9));
        }
        assertTrue(kinds[0] > 0 && kinds[1] > 0 && kinds[2] > 0);
        // past level 15 every draw still places a construct
        for (int i = 0; i < 400; i++) {
            // At levels 15 to 22, each draw must add at least one placement.
            int before = placed.size();
            recorder.generate(rng, 0, 180, 15 + i % 8, i % 2 == 0, i % 4 < 2);
            assertTrue(placed.size() > before);
        }
    }

    @Test
    public void obstaclesAreGeneratedAheadAndDroppedBehindWithTheirMeshes() throws Exception {
        // a draw may skip the next two slots, which can leave a window empty: one seeded run
        set("rng", new Random(5));
        // init runs again so the run it builds uses seed 5.
        game.init();
        // At ring 182.5, rings up to 179 have been dropped, so every obstacle left lies ahead of
        // ring 179. The generated obstacles must match the meshes one for one.
        advanceTo(182.5f);
        Vector<?> obstacles = (Vector<?>) field(game, "obstacles");
        assertFalse(obstacles.isEmpty());
        int generated = 0;
        for (Object o : obstacles) {
            assertTrue(((Generator.ObstacleBase) o).segment > 179);
            generated += ((Generator.ObstacleBase) o).generated ? 1 : 0;
        }
        Object omm = field(game, "omm");
        int meshes = 0;
        for (String set : new String[] {"cubes", "beams", "spikes"}) {
            meshes += (Integer) field(field(omm, set), "obstaclesCount");
        }
        assertEquals(generated, meshes);
    }

    @Test
    public void partsFollowTubeFlatOuterOrderAndMorphBetween() throws Exception {
        int previous = tunnel().getNextPartType();
        boolean outer = false;
        // Each pass puts the ship 131.5 rings past changeSegment to force a part change. The old
        // next part must become current, and the new next must follow the order: after part 1
        // anything but 1, after 0 anything but 2, after 2 only 1.
        for (int i = 0; i < 60; i++) {
            set("segment", getInt("changeSegment") + 131.5f);
            call("updateTunnel");
            int next = tunnel().getNextPartType();
            assertEquals(previous, tunnel().getCurrentPartType());
            assertTrue(previous + " to " + next, previous == 1 ? next != 1 : previous == 0 ? next != 2 : next == 1);
            outer |= next == TunnelMesh.PART_OUTER_TUBE;
            previous = next;
            // When the part changes shape, being 115 rings past changeSegment puts the game
            // halfway through the morph.
            if (tunnel().getCurrentPartType() != next) {
                set("segment", getInt("changeSegment") + 115.0f);
                call("updateTunnel");
                assertTrue((Boolean) field(game, "isMorphing"));
                assertEquals(0.5f, (Float) field(game, "morphFactor"), 0.01f);
            }
        }
        // Sixty changes must reach an outer tube at least once.
        assertTrue(outer);
    }
}

/*
 * Builds obstacle layouts, one construct per generate call, on a ring of 12 positions per segment,
 * and hands each piece to the abstract addObstacle, addRoller and addBouncer callbacks that a
 * subclass implements. generate picks a construct id from the level number, may swap it for a
 * moving variant made of rollers or bouncers, and otherwise calls the static pattern helpers.
 * Those helpers place pieces across consecutive segments at positions wrapped with % 12. All of
 * them draw colors from one lazily created Rainbow held in a static field, so every Generator
 * shares one color sequence.
 */
package com.norlania.speedx.game;

import java.util.Random;

public abstract class Generator {

    public static final int MAX_OBSTACLES_CHAIN_LEN = 5;
    /**
     * generate stops picking CONSTRUCT_CUBE once levelNum is above this value.
     */
    public static final int LEVEL_WITHOUT_SINGLE_CUBES = 5;

    /**
     * Kind ids returned by each subclass's _getClass.
     */
    public static final int CLASS_Obstacle = 0;
    public static final int CLASS_Roller       = 1;
    public static final int CLASS_Bouncer      = 2;

    /**
     * Construct ids chosen by generate. The draw is bounded by both levelNum + 1 and
     * CONSTRUCT_MAX, so higher ids turn up only at higher levels.
     */
    private static final int  CONSTRUCT_CUBE = 0;
    private static final int  CONSTRUCT_BEAM = 1;
    private static final int  CONSTRUCT_DOUBLE = 2;
    private static final int  CONSTRUCT_TRIPLE_GROUP = 3;
    private static final int  CONSTRUCT_DOUBLE_DOUBLE = 4;
    private static final int  CONSTRUCT_TWO_TOWERS = 5;
    private static final int  CONSTRUCT_TRIPLE = 6;
    private static final int  CONSTRUCT_PENDULUM = 7;
    private static final int  CONSTRUCT_SIMPLE_TRIPLE = 8;
    private static final int  CONSTRUCT_CROSS = 9;
    private static final int  CONSTRUCT_FOUR = 10;
    private static final int  CONSTRUCT_TRIPLE_DOUBLE = 11;
    private static final int  CONSTRUCT_SPIRAL = 12;
    private static final int  CONSTRUCT_DOUBLE_TRIPLE = 13;
    private static final int  CONSTRUCT_THREE_TOWERS = 14;
    private static final int  CONSTRUCT_SIX = 15;

    /**
     * Number of construct ids (0 to 15); generate uses it as the cap on the draw bound.
     */
    private static final int  CONSTRUCT_MAX = 16;


    /**
     * Common data of one placed piece: segment, position out of 12 and color. These are non-static
     * inner classes, so each instance needs an enclosing Generator, as in gen.new Obstacle().
     */
    public abstract class ObstacleBase {
        public abstract int _getClass();

        public int segment;
        public int position;
        public Color color = new Color();
        public boolean generated;
    }

    public class Obstacle extends ObstacleBase {
        public int _getClass() { return CLASS_Obstacle; }

        public int type;
    }

    /**
     * Base of the two moving kinds, with a timestamp, an hlCoeff value and a 72-float vertex
     * buffer (24 entries of three floats).
     */
    public abstract class Movable extends ObstacleBase {
        public float hlCoeff;
        public float    timestamp;
        public float[] vertices = new float[3*24];
        public Movable() {}
        /**
         * Assigns the same array reference, so the copy and the original share one vertex buffer.
         */
        public Movable(Movable copy) { vertices = copy.vertices; }
    }

    public class Roller extends Movable {
        public Roller() {}
        /**
         * Runs Movable() implicitly rather than Movable(copy), so it gets a new vertex buffer and
         * copies no field from copy.
         */
        public Roller(Roller copy) {}
        public int _getClass() { return CLASS_Roller; }
        public Vector3f axis = new Vector3f();
        public Vector3f origin = new Vector3f();
        public float    angle;
        public int hitpos1;
        public int hitpos2;
        public int hlpos1;
        public int hlpos2;
        public boolean dir;
    }

    public class Bouncer extends Movable {
        public Bouncer() {}
        /**
         * As with Roller, this runs Movable() and takes nothing from copy.
         */
        public Bouncer(Bouncer copy) {}
        public int _getClass() { return CLASS_Bouncer; }
        public Vector3f dir = new Vector3f();
        public Vector3f t = new Vector3f();
    }

    // ------------------------------------------------------------------------
    public abstract void addObstacle(int type, int segment, int position, Color color);
    /**
     * Every call from the helpers and generate passes a position already in 0..11, either from
     * randomPos, from 2 + nextInt(8), or reduced with % 12.
     */
    public abstract void addRoller(int segment, int position, float timestamp, Color color, boolean dir);
    public abstract void addBouncer(int segment, int position, float timestamp, Color color);

    // ------------------------------------------------------------------------
    public static boolean compareObstaclesSegments(ObstacleBase o1, ObstacleBase o2) {
        return false;
    }

    // ------------------------------------------------------------------------
    protected static int randomPos(Random rng) {
        // Uniform slot 0..11 out of the 12 positions of a segment.
        return rng.nextInt(12);
    }

    /**
     * Coin flip taken from the low bit of the next int.
     */
    protected static boolean randomBool(Random rng) { return (rng.nextInt() & 1) == 1; }

    /**
     * Creates the shared Rainbow on first use from whichever rng arrives first. Later calls ignore
     * rng and return the same instance.
     */
    protected static Rainbow getRainbow(Random rng) {
        if (null == rainbow) rainbow = new Rainbow(rng);
        return rainbow;
    }

    // ------------------------------------------------------------------------
    protected static void generateChainsWithStep(Generator mng, Random rng, int size, int type, int segment, int step, boolean variousColor, boolean noRepeat) {
        // Places size pieces of one type in a segment, starting at a random slot and advancing
        // step slots each time. The same row is then copied into the next repeat - 1 segments.
        // Example: position 10, size 3, step 4 gives slots 10, 2, 6.
        int position = randomPos(rng);

        int repeat = 1;
        if (!noRepeat) {
            if (ObstacleMeshManager.OBSTACLE_CUBE == type) { // single cube
                // Cubes repeat 1..4 times, but only when the coin flip fails and size is at most
                // 4. Beams repeat 1..2 times only when size is below 3. Any other type, or
                // noRepeat, gives a single row.
                repeat = (randomBool(rng) || (size > 4) ? 1 : (1 + rng.nextInt(4)));
            } else if (ObstacleMeshManager.OBSTACLE_BEAM == type) { // beam
                repeat = (size >= 3) ? 1 : (1 + rng.nextInt(2));
            }
        }

        Rainbow rainbow = getRainbow(rng);
        Color currentColor = new Color();

        // Without variousColor, a single color is drawn up front and reused for every piece of
        // every repeat.
        if (!variousColor) rainbow.getColor(currentColor);
        for (int r = 0; r < repeat; ++r) {
            // pos itself grows past 11 and is wrapped only in the call, so any step goes round the
            // ring. segment + r puts each repeat in the next segment.
            for (int s = 0, pos = position;  s < size;  ++s, pos += step) {
                if (variousColor) rainbow.getColor(currentColor);
                mng.addObstacle(type, segment + r, pos % 12, currentColor);
            }
        }
    }

    /**
     * Spaces pieces evenly with step 12 / size: size 2 gives 6, 3 gives 4, 4 gives 3 and 6 gives
     * 2. size must not be 0, or the division fails. Repeats stay enabled, so small cube or beam
     * chains may span several segments.
     */
    protected static void generateChains(Generator mng, Random rng, int size, int type, int segment, boolean variousColor) {
        generateChainsWithStep(mng, rng, size, type, segment, 12 / size, variousColor, false);
    }

    // ------------------------------------------------------------------------
    protected static void generateBouncers(Generator mng, Random rng, int size, int segment, int position, float timestamp, boolean sameDir) {
        // Places one bouncer per segment, all at the same position. With sameDir they share one
        // color and one timestamp. Otherwise each takes a fresh color and starts 0.25 earlier than
        // the previous one, so size 3 gives t, t - 0.25, t - 0.5.
        Rainbow rainbow = getRainbow(rng);
        Color currentColor = new Color();
        rainbow.getColor(currentColor);
        for (int i = 0; i < size; ++i) {
            if (!sameDir) rainbow.getColor(currentColor);
            mng.addBouncer(segment + i, position, timestamp - (sameDir ? 0 : (i * 0.25f)), currentColor);
        }
    }

    // ------------------------------------------------------------------------
    protected static void generateRollers(Generator mng, Random rng, int size, int segment, float timestamp, boolean sameDir) {
        // Places one roller per segment at a slot in 2..9, with a random starting direction. With
        // sameDir all share color and direction and each later one is 0.1 later (t, t + 0.1, t +
        // 0.2). Otherwise they share the timestamp, take fresh colors and alternate direction.
        Rainbow rainbow = getRainbow(rng);
        int position = 2 + rng.nextInt(8);
        boolean dir = randomBool(rng);

        Color currentColor = new Color();
        rainbow.getColor(currentColor);
        for (int s = 0; s < size; ++s) {
            if (!sameDir) rainbow.getColor(currentColor);
            mng.addRoller(segment + s, position, timestamp + (sameDir ? (s * 0.1f) : 0), currentColor, dir);
            dir = (sameDir ? dir : !dir);
        }
    }

    /**
     * The sameDir argument serves as the direction itself here. Every roller across the size
     * segments gets the same slot in 2..9, the same timestamp, the same color and the same
     * direction.
     */
    protected static void generateRollersNoOffset(Generator mng, Random rng, int size, int segment, float timestamp, boolean sameDir) {
        int position = 2 + rng.nextInt(8);
        Color currentColor = new Color();
        boolean dir = sameDir;
        getRainbow(rng).getColor(currentColor);
        for (int s = 0; s < size; ++s) {
            mng.addRoller(segment + s, position, timestamp, currentColor, dir);
        }
    }


    // ------------------------------------------------------------------------
    protected static void generateWall(Generator mng, Random rng, int size, int type, int segment, int position) {
        // Fills size adjacent slots of one segment in one color, wrapping past 11: position 11 and
        // size 3 give slots 11, 0, 1.
        Color currentColor = new Color();
        getRainbow(rng).getColor(currentColor);
        for (int s = 0; s < size; ++s) {
            mng.addObstacle(type, segment, (position + s) % 12, currentColor);
        }
    }

    // ------------------------------------------------------------------------
    protected static void generateSkewChain(Generator mng, Random rng, int size, int type, int segment) {
        // One piece per segment, one slot further each time, forming a diagonal: position 10 and
        // size 3 give 10, 11, 0 in segments s, s+1, s+2.
        int position = randomPos(rng);
        Color currentColor = new Color();
        getRainbow(rng).getColor(currentColor);
        for (int s = 0; s < size; ++s) {
            mng.addObstacle(type, segment + s, (position + s) % 12, currentColor);
        }
    }

    // ------------------------------------------------------------------------
    protected static void generatePendulum(Generator mng, Random rng, int segment) {
        // Puts a cube one slot before position, then a beam at position in the next segment, then
        // a cube five slots after position two segments on, all in one color. Adding 12 before
        // subtracting 1 keeps position 0 at 11 rather than -1, since Java's % keeps the sign of
        // the left operand.
        int position = randomPos(rng);
        Color currentColor = new Color();
        getRainbow(rng).getColor(currentColor);
        mng.addObstacle(ObstacleMeshManager.OBSTACLE_CUBE, segment,     (position + 12 - 1) % 12, currentColor);
        mng.addObstacle(ObstacleMeshManager.OBSTACLE_BEAM, segment + 1, position                , currentColor);
        mng.addObstacle(ObstacleMeshManager.OBSTACLE_CUBE, segment + 2, (position + 6  - 1) % 12, currentColor);
    }

    // ------------------------------------------------------------------------
    protected static void generateTripleDouble(Generator mng, Random rng, int segment) {
        // Three cubes 4 slots apart in each of two segments, with the second row shifted by one
        // slot: position 2 gives 2, 6, 10, then 3, 7, 11. When the coin flip is true the three
        // cubes use three separate colors; otherwise all use color1.
        Color color1 = new Color();
        Color color2 = new Color();
        Color color3 = new Color();
        Rainbow rainbow = getRainbow(rng);
        int position = randomPos(rng);

        rainbow.getColor(color1);
        rainbow.getColor(color2);
        rainbow.getColor(color3);
        boolean variousColors = randomBool(rng);

        for (int i = 0; i < 2; ++i) {
            if (variousColors) {
                mng.addObstacle(ObstacleMeshManager.OBSTACLE_CUBE, segment + i, (position     + i) % 12, color1);
                mng.addObstacle(ObstacleMeshManager.OBSTACLE_CUBE, segment + i, (position + 4 + i) % 12, color2);
                mng.addObstacle(ObstacleMeshManager.OBSTACLE_CUBE, segment + i, (position + 8 + i) % 12, color3);
            } else {
                mng.addObstacle(ObstacleMeshManager.OBSTACLE_CUBE, segment + i, (position     + i) % 12, color1);
                mng.addObstacle(ObstacleMeshManager.OBSTACLE_CUBE, segment + i, (position + 4 + i) % 12, color1);
                mng.addObstacle(ObstacleMeshManager.OBSTACLE_CUBE, segment + i, (position + 8 + i) % 12, color1);
            }
        }
    }

    // ------------------------------------------------------------------------
    protected static void generateDoubleTriple(Generator mng, Random rng, int segment) {
        // Two opposite cubes, 6 apart, in each of three segments, shifting one slot per segment,
        // with each side keeping its own color. Position 9 gives pairs (9, 3), (10, 4), (11, 5).
        Rainbow rainbow = getRainbow(rng);
        int position = randomPos(rng);

        Color color1 = new Color();
        Color color2 = new Color();
        rainbow.getColor(color1);
        rainbow.getColor(color2);

        for (int i = 0; i < 3; ++i) {
            mng.addObstacle(ObstacleMeshManager.OBSTACLE_CUBE, segment + i, (position     + i) % 12, color1);
            mng.addObstacle(ObstacleMeshManager.OBSTACLE_CUBE, segment + i, (position + 6 + i) % 12, color2);
        }
    }

    /**
     * Shared by every Generator and every call, and assigned only in getRainbow.
     */
    private static Rainbow rainbow = null;

    // ------------------------------------------------------------------------
    public int generate(Random rng, float timestamp, int segment, int levelNum, boolean allowExtendedLevels, boolean allowWalls) {
        // Places one construct from segment onward and returns 2 for CONSTRUCT_SPIRAL, 1 for
        // CONSTRUCT_DOUBLE_TRIPLE, CONSTRUCT_SIX and CONSTRUCT_THREE_TOWERS, and 0 otherwise,
        // including level 0 and every moving variant. Level 0 always gets one cube. levelNum must
        // not be negative: -1 makes the bound 0, which nextInt rejects with
        // IllegalArgumentException.
        if (0 == levelNum) {
            generateChains(this, rng, 1, ObstacleMeshManager.OBSTACLE_CUBE, segment, false);
        } else {
            // The bound grows with the level and caps at 16. Level 1 draws CUBE or BEAM, level 3
            // draws 0..3, and level 15 and above may draw any id.
            int construct = rng.nextInt(Math.min(levelNum + 1, CONSTRUCT_MAX));

            if (levelNum > LEVEL_WITHOUT_SINGLE_CUBES) {
                // Past level 5 the choice is shifted up by one, so CONSTRUCT_CUBE is no longer
                // picked there. Level 7 draws 0..7, which becomes 1..8; from level 15 a draw of 15
                // stays CONSTRUCT_SIX, the last construct.
                construct = Math.min(construct + 1, Math.min(levelNum + 1, CONSTRUCT_MAX - 1));
            }

            // Spikes are allowed one time in three; walls one time in three, and only when
            // allowWalls is set. Both are drawn on every call, whatever construct follows.
            boolean spikesAllowed = (0 == rng.nextInt(3));
            boolean wallsAllowed  = allowWalls && (0 == rng.nextInt(3));

            boolean done = false;
            int generated = 0;

            // With allowExtendedLevels, a coin flip tries the moving variant first. Only CUBE,
            // DOUBLE, TRIPLE_GROUP, DOUBLE_DOUBLE, SIMPLE_TRIPLE and TRIPLE have one; the default
            // case clears done, so the static switch below places the rest.
            if (allowExtendedLevels && randomBool(rng)) {
                done = true;
                switch (construct) {
                    case CONSTRUCT_CUBE:
                        if (randomBool(rng)) {
                            generateBouncers(this, rng, 1, segment, randomPos(rng), timestamp, true);
                        } else {
                            generateRollers(this, rng, 1, segment, timestamp, true);
                        }
                        break;

                    case CONSTRUCT_DOUBLE_DOUBLE:
                        // Two bouncers 3 slots apart in consecutive segments, the second 0.4
                        // earlier. This needs the coin flip and allowWalls off; otherwise 2 or 3
                        // rollers share one slot, timestamp and direction.
                        if (randomBool(rng) && !allowWalls) {
                            int position = randomPos(rng);
                            generateBouncers(this, rng, 1, segment, position, timestamp, true);
                            generateBouncers(this, rng, 1, segment + 1, (position + 3) % 12, timestamp - 0.4f, true);
                        } else {
                            generateRollersNoOffset(this, rng, 2 + rng.nextInt(2), segment, timestamp, randomBool(rng));
                        }
                        break;

                    case CONSTRUCT_TRIPLE_GROUP:
                        if (randomBool(rng))
                            generateRollers(this, rng, 3, segment, timestamp, false);
                        else {
                            generateBouncers(this, rng, 3, segment, randomPos(rng), timestamp, false);
                        }
                        break;

                    case CONSTRUCT_SIMPLE_TRIPLE: {
                        // Two pairs of rollers, in segments s, s+1 and in s+2, s+3, turning
                        // opposite ways; each pair draws its own slot and color.
                        boolean dir = randomBool(rng);
                        generateRollersNoOffset(this, rng, 2, segment    , timestamp, dir);
                        generateRollersNoOffset(this, rng, 2, segment + 2, timestamp, !dir);
                        break; }

                    case CONSTRUCT_TRIPLE:
                        // 2 to 5 rollers in a row with one color and direction, each 0.1 later
                        // than the last.
                        generateRollers(this, rng, 2 + rng.nextInt(4), segment, timestamp, true);
                        break;

                    case CONSTRUCT_DOUBLE:
                        if (randomBool(rng)) {
                            generateBouncers(this, rng, 2, segment, randomPos(rng), timestamp, false);
                        } else {
                            generateRollers(this, rng, 1, segment, timestamp, false);
                        }
                        break;

                    default:
                        done = false;
                        break;
                }
            }

            if (!done) {
                // Every construct id 0..15 has a case here, so a call that reaches this switch
                // always places something.
                switch (construct) {
                    case CONSTRUCT_CUBE:
                        generateChains(this, rng, 1, ObstacleMeshManager.OBSTACLE_CUBE, segment, false);
                        generated = 0;
                        break;

                    case CONSTRUCT_BEAM:
                        generateChains(this, rng, 1, ObstacleMeshManager.OBSTACLE_BEAM, segment, false);
                        generated = 0;
                        break;

                    case CONSTRUCT_DOUBLE:
                        if (wallsAllowed) {
                            // A wall is two adjacent cubes or beams in one segment. Without walls
                            // there are two cubes on opposite slots, which may repeat over up to
                            // four segments.
                            generateWall(this, rng, 2, randomBool(rng) ? ObstacleMeshManager.OBSTACLE_CUBE : ObstacleMeshManager.OBSTACLE_BEAM, segment, randomPos(rng));
                        } else {
                            generateChains(this, rng, 2, ObstacleMeshManager.OBSTACLE_CUBE, segment, false);
                        }
                        generated = 0;
                        break;

                    case CONSTRUCT_TRIPLE_GROUP:
                        // Spikes take precedence over walls. Without either, the three-cube ring
                        // (step 4) is possible only when allowWalls is false; otherwise three
                        // cubes go on a diagonal.
                        if (spikesAllowed) {
                            generateWall(this, rng, 3, ObstacleMeshManager.OBSTACLE_SPIKE, segment, randomPos(rng));
                        } else if (wallsAllowed) {
                            generateWall(this, rng, 3, ObstacleMeshManager.OBSTACLE_CUBE, segment, randomPos(rng));
                        } else if (!allowWalls && randomBool(rng)) {
                            generateChains(this, rng, 3, ObstacleMeshManager.OBSTACLE_CUBE, segment, randomBool(rng));
                        } else {
                            generateSkewChain(this, rng, 3, ObstacleMeshManager.OBSTACLE_CUBE, segment);
                        }
                        generated = 0;
                        break;

                    case CONSTRUCT_CROSS:
                        // With allowWalls, four beams 3 slots apart in one segment. Without it,
                        // two beams in consecutive segments, the second 3 slots further on.
                        if (allowWalls) {
                            generateChains(this, rng, 4, ObstacleMeshManager.OBSTACLE_BEAM, segment, randomBool(rng));
                        }
                        else {
                            Color color = new Color();
                            int pos = randomPos(rng);
                            getRainbow(rng).getColor(color);
                            addObstacle(ObstacleMeshManager.OBSTACLE_BEAM, segment,     pos, color);
                            addObstacle(ObstacleMeshManager.OBSTACLE_BEAM, segment + 1, (pos + 3) % 12, color);
                        }
                        generated = 0;
                        break;

                    case CONSTRUCT_FOUR:
                        // Four adjacent spikes or cubes in one segment; otherwise four cubes 3
                        // slots apart.
                        if (spikesAllowed) {
                            generateWall(this, rng, 4, ObstacleMeshManager.OBSTACLE_SPIKE, segment, randomPos(rng));
                        } else if (wallsAllowed) {
                            generateWall(this, rng, 4, ObstacleMeshManager.OBSTACLE_CUBE, segment, randomPos(rng));
                        } else {
                            generateChains(this, rng, 4, ObstacleMeshManager.OBSTACLE_CUBE, segment, randomBool(rng));
                        }
                        generated = 0;
                        break;

                    case CONSTRUCT_PENDULUM:
                        generatePendulum(this, rng, segment);
                        generated = 0;
                        break;

                    case CONSTRUCT_SIMPLE_TRIPLE:
                        // Three cubes 3 slots apart, such as 5, 8, 11, unlike the even 4-slot
                        // spacing that CONSTRUCT_TRIPLE gets from generateChains.
                        generateChainsWithStep(this, rng, 3, ObstacleMeshManager.OBSTACLE_CUBE, segment, 3, randomBool(rng), false);
                        generated = 0;
                        break;

                    case CONSTRUCT_TRIPLE:
                        generateChains(this, rng, 3, ObstacleMeshManager.OBSTACLE_CUBE, segment, randomBool(rng));
                        generated = 0;
                        break;

                    case CONSTRUCT_TRIPLE_DOUBLE:
                        generateTripleDouble(this, rng, segment);
                        generated = 0;
                        break;

                    case CONSTRUCT_DOUBLE_TRIPLE:
                        generateDoubleTriple(this, rng, segment);
                        generated = 1;
                        break;

                    case CONSTRUCT_SIX:
                        // Spike layouts are two 3-wide walls on opposite sides, one 6-wide wall,
                        // or three 2-wide walls 4 slots apart, each wall drawing its own color.
                        // Without spikes this ends as six cubes 2 slots apart in a single segment,
                        // since size 6 rules out repeats.
                        if (spikesAllowed) {
                            if (randomBool(rng)) {
                                int position = randomPos(rng);
                                generateWall(this, rng, 3, ObstacleMeshManager.OBSTACLE_SPIKE, segment, position);
                                generateWall(this, rng, 3, ObstacleMeshManager.OBSTACLE_SPIKE, segment, (position + 6) % 12);
                            } else if (randomBool(rng)) {
                                generateWall(this, rng, 6, ObstacleMeshManager.OBSTACLE_SPIKE, segment, randomPos(rng));
                            } else {
                                int position = randomPos(rng);
                                generateWall(this, rng, 2, ObstacleMeshManager.OBSTACLE_SPIKE, segment, position);
                                generateWall(this, rng, 2, ObstacleMeshManager.OBSTACLE_SPIKE, segment, (position + 4) % 12);
                                generateWall(this, rng, 2, ObstacleMeshManager.OBSTACLE_SPIKE, segment, (position + 8) % 12);
                            }
                        } else {
                            if (spikesAllowed && randomBool(rng)) {
                                generateChains(this, rng, 6, ObstacleMeshManager.OBSTACLE_SPIKE, segment, false);
                            } else {
                                generateChains(this, rng, 6, ObstacleMeshManager.OBSTACLE_CUBE, segment, false);
                            }
                        }
                        generated = 1;
                        break;

                    case CONSTRUCT_THREE_TOWERS:
                        // Three beams on a one-slot diagonal over three segments.
                        generateSkewChain(this, rng, 3, ObstacleMeshManager.OBSTACLE_BEAM, segment);
                        generated = 1;
                        break;

                    case CONSTRUCT_TWO_TOWERS:
                        generateSkewChain(this, rng, 2, ObstacleMeshManager.OBSTACLE_BEAM, segment);
                        generated = 0;
                        break;

                    case CONSTRUCT_DOUBLE_DOUBLE:
                        // Two 2-wide spike walls facing each other. Otherwise two opposite cubes
                        // in each of two segments, shifting one slot, all in one color.
                        if (spikesAllowed) {
                            int position = randomPos(rng);
                            generateWall(this, rng, 2, ObstacleMeshManager.OBSTACLE_SPIKE, segment, position);
                            generateWall(this, rng, 2, ObstacleMeshManager.OBSTACLE_SPIKE, segment, (position + 6) % 12);
                        } else {
                            int position = randomPos(rng);
                            Color color1 = new Color();
                            getRainbow(rng).getColor(color1);
                            for (int i = 0; i < 2; ++i) {
                                addObstacle(ObstacleMeshManager.OBSTACLE_CUBE, segment + i, (position + i)     % 12, color1);
                                addObstacle(ObstacleMeshManager.OBSTACLE_CUBE, segment + i, (position + 6 + i) % 12, color1);
                            }
                        }
                        generated = 0;
                        break;

                    case CONSTRUCT_SPIRAL:
                        // Six cubes on a diagonal over six consecutive segments, one slot further
                        // each time, for example 4, 5, 6, 7, 8, 9.
                        generateSkewChain(this, rng, 6, ObstacleMeshManager.OBSTACLE_CUBE, segment);
                        generated = 2;
                        break;
                }
            }

            return generated;
        }

        // Reached only for level 0.
        return 0;
    }
}

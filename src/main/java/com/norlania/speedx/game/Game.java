/*
 * Runs the in-race game state. Each onUpdate turns touch or key input into an inclination that
 * steers the ship around a ring of twelve tiles and advances the segment counter with time. update
 * then scrolls the tunnel mesh, generates obstacles and pickup spots ahead and recolors the
 * tunnel, after which collisionTest moves the state between tutorial, countdown, racing, pause and
 * game over. onRepaint draws the scene from a camera built on the tunnel surface, then tints,
 * flashes, HUD and dialogs through a parallel camera. All content is placed by absolute segment,
 * while tunnel rings are counted from startingSegment. setup must run before onEnter or init,
 * because it creates the tunnel, mesh manager, random source and static quad buffers.
 */
package com.norlania.speedx.game;

import com.norlania.speedx.Debug;
import com.norlania.speedx.IGameState;
import com.norlania.speedx.SpeedXMIDlet;
import com.norlania.speedx.TexturePool;
import com.norlania.speedx.Utils;
import com.norlania.speedx.game.dialogs.GameOverDialog;
import com.norlania.speedx.game.dialogs.PauseMenuDialog;
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Implements the IGameState callbacks. onEnter resets a run, onUpdate and onRepaint advance and
 * draw it, and the pointer, key and focus handlers feed input. The public add methods register
 * obstacles, rollers and bouncers by absolute segment and tile, in the same frame the rest of the
 * class uses.
 */
public class Game extends Generator implements IGameState {
	/**
	 * Game states. init picks TUTORIAL or STARTING, and the countdown leads to IN_PROGRESS. From
	 * there a crash gives GAME_OVER, while the pause corner, key 3 or focus loss give PAUSE.
	 */
	private static final int GAMESTATE_STARTING = 1;
	private static final int GAMESTATE_IN_PROGRESS = 2;
	private static final int GAMESTATE_PAUSE = 3;
	private static final int GAMESTATE_GAME_OVER = 4;
	private static final int GAMESTATE_TUTORIAL = 5;
	
	/**
	 * Zone effects stored in zone and targetZone; the values also index ZONE_NAMES.
	 */
	private static final int ZONE_NONE = 0;
	private static final int ZONE_BLACKOUT = 1;
	private static final int ZONE_GRAVITY = 2;
	private static final int ZONE_HUE_SHIFT = 3;
	private static final int ZONE_NEBULA = 4;
	private static final int ZONE_PLASMA = 5;
	
	/**
	 * Spot types stored in bits 26 to 30 of each packed spot: 0 to 4 are pickups and 5 to 9 are
	 * zone triggers, bounded by FIRST_ZONE_SPOT_TYPE and LAST_ZONE_SPOT_TYPE.
	 */
	private static final int SPOT_TYPE_SHIELD = 0;
	private static final int SPOT_TYPE_QUAKE = 1;
	private static final int SPOT_TYPE_FREEZ = 2;
	private static final int SPOT_TYPE_TORPEDO = 3;
	private static final int SPOT_TYPE_ZONE_END = 4;
	private static final int SPOT_TYPE_BLACKOUT = 5;
	private static final int SPOT_TYPE_HUE_SHIFT = 6;
	private static final int SPOT_TYPE_NEBULA = 7;
	private static final int SPOT_TYPE_PLASMA = 8;
	private static final int SPOT_TYPE_GRAVITY = 9;
	
	/**
	 * Packed spot layout: bits 0 to 17 hold the absolute segment, 18 to 21 the tile, 22 to 25 the
	 * length in segments, 26 to 30 the type, and bit 31 marks a collected spot. For example, a
	 * shield of length 3 on tile 5 at segment 40 packs as (3 << 22) | (5 << 18) | 40.
	 */
	private static final int SPOT_SEGMENT_MASK = 262143;
	private static final int SPOT_POSITION_MASK = 15;
	private static final int SPOT_LEN_MASK = 15;
	private static final int SPOT_TYPE_MASK = 31;
	
	private static final int SPOT_POSITION_SHIFT = 18;
	private static final int SPOT_LEN_SHIFT = 22;
	private static final int SPOT_TYPE_SHIFT = 26;
	/**
	 * Set when a spot is collected. collisionTest and renderSpotsIf skip spots carrying it, and
	 * removeAll drops the spot once its segment is at or behind startingSegment.
	 */
	private static final int SPOT_USED_FLAG = 0x80000000;

	private static final int FIRST_ZONE_SPOT_TYPE = SPOT_TYPE_BLACKOUT;
	private static final int LAST_ZONE_SPOT_TYPE = SPOT_TYPE_GRAVITY;
	
	/**
	 * Length in segments given to each regular pickup spot by generateSpots; zone trigger spots
	 * use length 1.
	 */
	private static final int SHIELD_SPOT_LEN = 3;
	
	/**
	 * Difficulty indices passed to setDifficulty. They index DIFFICULTIES, so their order must
	 * match that table.
	 */
	public static final int DIFFICULTY_CASUAL = 0;
	public static final int DIFFICULTY_EASY = 1;
	public static final int DIFFICULTY_NORMAL = 2;
	public static final int DIFFICULTY_HARD = 3;
	public static final int DIFFICULTY_PURE = 4;
	
	/**
	 * Each tunnel part keeps its shape for PART_TYPE_LENGTH segments, then morphs into the next
	 * part over PART_MORPH_LENGTH segments, so one cycle spans 130 segments.
	 */
	private final static int PART_TYPE_LENGTH = 100;
	private final static int PART_MORPH_LENGTH = 30;
	/**
	 * The player starts half-way through ring 3, and update keeps the tunnel's first ring three
	 * whole rings behind the player.
	 */
	private final static float INITIAL_SEGMENT = 3.5f;
	private final static int INITIAL_SEGMENT_INT = 3;
	/**
	 * Lateral speed scale. rawPosition spans -1 to 1 for the full ring of 12 tiles, so at the 0.7
	 * inclination limit the ship moves 0.7 * 0.75 = 0.525 units, about 3.2 tiles, per second.
	 */
	private final static float TURN_FACTOR = 0.75f;
	/**
	 * Rate at which effectiveRoll follows the target roll; onUpdate clamps ROLL_FACTOR * delta to
	 * 0..1 and uses it as the lerp weight.
	 */
	private final static float ROLL_FACTOR = 5.0f;
	/**
	 * Distance the eye and the look-at point are raised along the tunnel normal.
	 */
	private final static float EYE_ELEVATION = 0.25f;
	/**
	 * Zone trigger rings are placed 200 or more segments ahead. A picked zone starts after
	 * ZONE_COUNTDOWN_COUNT warning ticks of one second each, then lasts until zoneAnim passes
	 * ZONE_DURATION.
	 */
	private final static int ZONE_GEN_INTERVAL_SEGMENTS = 200;
	private final static float ZONE_DURATION = 7.0f;
	private final static int ZONE_COUNTDOWN_COUNT = 3;
	
	/**
	 * Countdown light state; onUpdate fills it in the STARTING state and onRepaint draws it.
	 */
	private class StartLight {
		public float coeff; // zoom of the light, 0..1
		public boolean on;
		/**
		 * Set once this light has beeped, so each light beeps once per run; init clears it.
		 */
		public boolean beep;
	}

	/**
	 * Per-difficulty tuning. Fields are seconds per segment, roller angular velocity in degrees
	 * per second, and bouncer half period in seconds. The pure flag limits pickups to shields and
	 * zones to blackout, and it passes false as the generator's non-morph flag.
	 */
	private class DifficultySettings {
		
		float timePerSegment;
		float rollersAngularVelocity;
		float bouncersVelocityCoeff;
		float plasmaEmittersCount;
		boolean pure;
		
		public DifficultySettings(float _timePerSegment, float _rollersAngularVelocity, float _bouncersVelocityCoeff, float _plasmaEmittersCount, boolean _pure) {
			timePerSegment = _timePerSegment;
			rollersAngularVelocity = _rollersAngularVelocity;
			bouncersVelocityCoeff = _bouncersVelocityCoeff;
			plasmaEmittersCount = _plasmaEmittersCount;
			pure = _pure;
		}
	}
	
	/**
	 * Zone icon texture names indexed by the ZONE_ constants; renderInGameHUD selects the same
	 * names through its switch.
	 */
	private final static String[] ZONE_NAMES = { "none", "blackout", "gravity_well", "hue_shift", "dark_nebula", "plasma_cloud" };
	
	private final static FlashData FLASH_SHIELD =  new FlashData(1.0f, 0.7f, 0.2f, 0.75f, 0.3f, true);
	private final static FlashData FLASH_EXPLOSION =  new FlashData(1.0f, 0.7f, 0.2f, 0.75f, 0.3f, true);
	private final static FlashData FLASH_STARTING_GAME =  new FlashData(1.0f, 0.7f, 0.2f, 0.75f, 0.3f, true);
	private final static FlashData FLASH_CRASH = new FlashData(1.0f, 0.7f, 0.2f, 0.75f, 0.3f, true);
	private final static FlashData FLASH_ZONE = new FlashData(1.0f, 0.7f, 0.2f, 0.75f, 0.3f, true);
	private final static FlashData FLASH_QUAKE = new FlashData(1.0f, 0.7f, 0.2f, 0.75f, 0.3f, true);
	private final static FlashData FLASH_FREEZ = new FlashData(1.0f, 0.7f, 0.2f, 0.75f, 0.3f, true);
	private final static FlashData FLASH_FREEZ_END = new FlashData(1.0f, 0.7f, 0.2f, 0.75f, 0.3f, true);
	private final static FlashData FLASH_PLASMA = new FlashData(1.0f, 0.7f, 0.2f, 0.75f, 0.3f, true);
	
	/**
	 * Flat-part bands start showing BANDS_RENDERING_ADVANCE segments before a morph into a flat
	 * part. They fade in or out over BANDS_RENDERING_BLEND segments.
	 */
	private final static int BANDS_RENDERING_ADVANCE = 20;
	private final static int BANDS_RENDERING_BLEND = 5;
	
	/**
	 * Crossing the ring edge during a morph is survived only while the tube is nearly closed. That
	 * means morphFactor of at least 0.98 when leaving a flat part, and at most 0.02 when entering
	 * one.
	 */
	private final static float MORPH_CONNECTING_MARGIN = 0.02f;
	
	private final static int EMITTERS_COUNT = 8;
	
	private final static float SHIP_WIDTH = 0.25f;
	private final static float SHIP_LENGTH = 0.60f;
	
	/**
	 * Color blended onto an obstacle's trace strip as the player lines up with it; it is also the
	 * color of roller and bouncer explosions.
	 */
	private final static Color OBSTACLE_TRACE_HL_COLOR = new Color(1.0f, 0.2f, 0.2f);
	private final static Color BASE_TRACK_COLOR = new Color(1.0f, 1.0f, 1.0f);
	
	/**
	 * A trace strip runs OBSTACLE_TRACE_LEN segments in front of its obstacle and fades in over
	 * the first OBSTACLE_TRACE_BLEND of them. Its highlight ramps from 0 at 15 segments before the
	 * obstacle to full at 5 segments before.
	 */
	private final static int OBSTACLE_TRACE_LEN = 25;
	private final static int OBSTACLE_TRACE_BLEND = 10;
	private final static int OBSTACLE_TRACE_HL_LEN = 10;
	private final static int OBSTACLE_TRACE_HL_OFFSET = 5;
	/**
	 * Largest bouncer displacement used by update and testHit; the bounce swings between 0 and
	 * this value minus one segment length.
	 */
	private static final float BOUNCERS_OFFSET_MAX = 1.9318516f;
	
	/**
	 * Indexed by tunnel part type. A roller's roll ends at this angle minus 90 degrees, giving 60,
	 * 90 or 120 degrees.
	 */
	private static final float[] PART_INNER_ANGLE = { 150.0f, 180.0f, 210.0f };
	
	/**
	 * Indexed by the DIFFICULTY_ constants. For example, normal advances one segment every 0.067
	 * s, about 15 segments per second, and turns rollers at 220 degrees per second.
	 */
	private final DifficultySettings[] DIFFICULTIES = {
			new DifficultySettings(0.133f, 150.0f, 1.2f, 10.0f, false), // casual
			new DifficultySettings(0.1f, 180.0f, 1.0f, 8.0f, false), // easy
			new DifficultySettings(0.067f, 220.0f, 0.85f, 6.0f, false), // normal
			new DifficultySettings(0.05f, 250.0f, 0.75f, 5.0f, false), // hard
			new DifficultySettings(0.08f, 0.0f, 0.0f, 8.0f, true), // pure
	};
	
	private static final float PAUSE_BUTTON_SIZE = 30.0f;
	/**
	 * Side of the square touch areas in the two top corners: top-right pauses and top-left fires
	 * the held bonus.
	 */
	private static final float PAUSE_BUTTON_TOUCH_SIZE = 80.0f;
	
	/**
	 * Obstacles are tried on each segment divisible by the frequency, which drops by one per 300
	 * segments from 12 to a floor of 8. Spots use three times that spacing, and each 150 segments
	 * raises the level passed to generate.
	 */
	private static final int GENERATOR_FREQ = 12;
	private static final int GENERATOR_FREQ_MIN = 8;
	private static final int SEGMENTS_PER_LEVEL = 150;
	
	/**
	 * Spot type plus the two colors its spots pulse between in renderSpotsList.
	 */
	private class SpotEntry {
		public int type;
		public Color c1;
		public Color c2;
		
		public SpotEntry(int type, float r1, float g1, float b1, float a1, float r2, float g2, float b2, float a2) {
			this.type = type;
			
			this.c1 = new Color(r1, g1, b1, a1);
			this.c2 = new Color(r2, g2, b2, a2);
		}
	};
	
	/**
	 * Pickup spots, drawn with the animated spot textures, one render pass per entry.
	 */
	private final SpotEntry[] SPOTENTRY_BONUSES = new SpotEntry[] {
			// SHIELD
			new SpotEntry(SPOT_TYPE_SHIELD, 1.0f, 0.7f, 0.2f, 0.6f, 1.0f, 0.7f, 0.2f, 1.0f),
			// QUAKE
			new SpotEntry(SPOT_TYPE_QUAKE, 1.0f, 0.0f, 0.2f, 0.6f, 1.0f, 0.0f, 0.2f, 1.0f),
			// FREEZ
			new SpotEntry(SPOT_TYPE_FREEZ, 0.3f, 0.3f, 1.0f, 0.6f, 0.3f, 0.2f, 1.0f, 1.0f),
			// TORPEDO
			new SpotEntry(SPOT_TYPE_TORPEDO, 0.8f, 0.1f, 0.9f, 0.6f, 0.7f, 0.2f, 0.9f, 1.0f),
			// ZONE END
			new SpotEntry(SPOT_TYPE_ZONE_END, 0.2f, 1.0f, 0.0f, 0.6f, 0.3f, 0.8f, 0.0f, 1.0f),
	};

	/**
	 * Zone trigger spots, drawn with the bar texture only while no zone is active.
	 */
	private final SpotEntry[] SPOTENTRY_ZONES = new SpotEntry[] {
			// BLACKOUT
			new SpotEntry(SPOT_TYPE_BLACKOUT, 1.0f, 0.5f, 0.5f, 0.9f, 0.8f, 0.0f, 0.0f, 0.6f),
			// HUE_SHIFT
			new SpotEntry(SPOT_TYPE_HUE_SHIFT, 0.2f, 1.0f, 0.3f, 0.9f, 0.1f, 0.6f, 0.3f, 0.6f),
			// DARK_NEBULA
			new SpotEntry(SPOT_TYPE_NEBULA, 0.1f, 0.2f, 1.0f, 0.9f, 0.3f, 0.4f, 1.0f, 0.6f),
			// PLASMA
			new SpotEntry(SPOT_TYPE_PLASMA, 0.8f, 0.8f, 1.0f, 0.9f, 0.5f, 0.5f, 1.0f, 0.6f),
			// GRAVITY
			new SpotEntry(SPOT_TYPE_GRAVITY, 1.0f, 0.7f, 1.0f, 0.9f, 0.5f, 0.0f, 0.5f, 0.6f),
	};
	
	/**
	 * Crop rectangles for drawTex as x, y, width and height in texels. The negative height runs V
	 * downward from y, matching drawTex's default full-texture crop.
	 */
	static final int[] HL_CROP_LEFT = new int[] { 0, 64, 30, -64 };
	static final int[] HL_CROP_CENTER = new int[] { 30, 64, 4, -64 };
	static final int[] HL_CROP_RIGHT = new int[] { 34, 64, 30, -64 };
	
	/**
	 * A quake removes every obstacle, roller and bouncer, but starts explosions for at most this
	 * many of them.
	 */
	static final int MAX_EXPLOSIONS_IN_QUAKE = 15;
	/**
	 * Freeze lasts this many seconds of freezAnim, which advances with unscaled delta.
	 */
	static final float FREEZ_DURATION = 10.0f;
	
	/**
	 * Screen offsets from the center for each tutorial image; the array length sets how many
	 * tutorial stages play.
	 */
	static final Vector2f[] TUTORIAL_DISPLACEMENTS = new Vector2f[] {
			new Vector2f(-50.0f, 60.0f), new Vector2f(50.0f, 60.0f),
			new Vector2f(-50.0f, 0.0f), new Vector2f(50.0f, 0.0f), new Vector2f(0.0f, 60.0f) };
	
	/**
	 * Draws the player HUD, the pause icon and, during a zone countdown, the warning banner with
	 * the target zone icon, all with alpha scaled by fadeOutAlpha. The pause icon also fades in
	 * over the first 0.25 s of mainAnim.
	 */
	private void renderInGameHUD(Graphics3D g, float fadeOutAlpha) {
		Debug.trace("render hud");
        playerState.renderHUD(g, width, height, fadeOutAlpha);
        
        if (zoneCountDown > 0) {
			
			hudColor.r = 1.0f;
			hudColor.g = 0.2f;
			hudColor.b = 0.2f;
			hudColor.a = 0.8f * fadeOutAlpha;
			
			drawQuad2d(g, hudColor, width / 2 - 128, height / 2 - 16, 256, 32, "warning");

			// draw target texture
			
			String texId = "";
			// Maps the target zone to its icon name, using the same names as ZONE_NAMES.
			switch (targetZone) {
			case ZONE_NONE: 
				texId = "none"; 
				break;
			case ZONE_BLACKOUT: 
				texId = "blackout"; 
				break;
			case ZONE_HUE_SHIFT: 
				texId = "hue_shift"; 
				break;
			case ZONE_NEBULA: 
				texId = "dark_nebula"; 
				break;
			case ZONE_PLASMA: 
				texId = "plasma_cloud"; 
				break;
			case ZONE_GRAVITY: 
				texId = "gravity_well"; 
				break;
			}

			Texture2D tex = midlet.texturePool().getTexture(texId);
			// The icon keeps its own image size and is centered 32 pixels above the middle of the
			// screen, where the banner sits.
			if (tex != null) {
				float w = tex.getImage().getWidth();
				float h = tex.getImage().getHeight();
				
				drawQuad2d(g, hudColor, width / 2 - w / 2, height / 2 - h / 2 - 32, w, h, texId);
			}
		}
		
		hudColor.r = 1.0f;
		hudColor.g = 1.0f;
		hudColor.b = 1.0f;
		hudColor.a = 0.8f * Math.min(1.0f, mainAnim * 4) * fadeOutAlpha;
		
		drawQuad2d(g, hudColor, width - 33, height - 33, 32, 32, "pause");
	}

	/**
	 * Scratch arrays for drawTex, overwritten on every call.
	 */
	static float[] coords = new float[12];
	static float[] texCoords = new float[8];

	/**
	 * Draws tex as a screen-space quad at x, y of size w by h, sampling the crop rectangle {x, y,
	 * width, height} given in texels of a texWidth by texHeight texture. A null crop selects the
	 * whole texture with V flipped. It shares the static quad buffers with drawQuad2d and
	 * blendFullScreenQuad, so setup must have run first.
	 */
	public static void drawTex(Graphics3D g, float x, float y, float w, float h,
			int texWidth, int texHeight, int[] crop, Texture2D tex, Color color) {

		float width = texWidth;
		float height = texHeight;

		if (crop == null) {
			crop = new int[] { 0, texHeight, texWidth, -texHeight };
		}

		// Corner order is top-left, bottom-left, bottom-right, top-right; the 0, 1, 3, 2 strip in
		// quadIndexBuffer turns these into two triangles covering the quad.
		coords[0] = x;
		coords[1] = y;
		coords[2] = 0;
		coords[3] = x;
		coords[4] = y + h;
		coords[5] = 0;
		coords[6] = x + w;
		coords[7] = y + h;
		coords[8] = 0;
		coords[9] = x + w;
		coords[10] = y;
		coords[11] = 0;

		// Each corner's UV is its crop corner divided by the texture size. For example, a crop x
		// of 30 on a 64-texel-wide texture gives 0.469. A negative crop height makes the bottom
		// corners sample above the top ones.
		texCoords[0] = crop[0] / width;
		texCoords[1] = crop[1] / height;
		texCoords[2] = crop[0] / width;
		texCoords[3] = (crop[1] + crop[3]) / height;
		texCoords[4] = (crop[0] + crop[2]) / width;
		texCoords[5] = (crop[1] + crop[3]) / height;
		texCoords[6] = (crop[0] + crop[2]) / width;
		texCoords[7] = crop[1] / height;

		quadPos[0] = (short)coords[0];
		quadPos[1] = (short)(height - coords[1]);
		quadPos[2] = 1;
		quadPos[3] = (short)coords[3];
		quadPos[4] = (short)(height - coords[4]);
		quadPos[5] = 1;
		quadPos[6] = (short)coords[6];
		quadPos[7] = (short)(height - coords[7]);
		quadPos[8] = 1;
		quadPos[9] = (short)coords[9];
		quadPos[10] = (short)(height - coords[10]);
		quadPos[11] = 1;

		// UVs become 8.8 fixed point: 0.469 is stored as 120, and setTexCoords scales the value
		// back by 1/256.
		quadUv[0] = (short) (texCoords[0] * 256.0f);
		quadUv[1] = (short) (texCoords[1] * 256.0f);
		quadUv[2] = (short) (texCoords[2] * 256.0f);
		quadUv[3] = (short) (texCoords[3] * 256.0f);
		quadUv[4] = (short) (texCoords[4] * 256.0f);
		quadUv[5] = (short) (texCoords[5] * 256.0f);
		quadUv[6] = (short) (texCoords[6] * 256.0f);
		quadUv[7] = (short) (texCoords[7] * 256.0f);

		quadPosArray.set(0, 4, quadPos);
		quadUvArray.set(0, 4, quadUv);

		quadBuffer.setPositions(quadPosArray, 1.0f, null);
		quadBuffer.setTexCoords(0, quadUvArray, 1.0f / 256.0f, null);

		// With a null color the texture is drawn unmodulated, using opaque white as the vertex
		// color.
		if (color != null) {
			quadBuffer.setDefaultColor(color.toInt());
		} else {
			quadBuffer.setDefaultColor(0xffffffff);
		}

		// now we use crop...
		appearance2D.setTexture(0, tex);
		g.render(quadBuffer, quadIndexBuffer, appearance2D, null);
	}
	
	/**
	 * Plays the sound, then vibrates for time milliseconds when time is nonzero and vibration is
	 * enabled in settings. Any exception from the vibration call is swallowed, so sound and
	 * gameplay carry on.
	 */
	private void playSoundAndVibrate(String id, int time) {
		midlet.soundPool().play(id);
		try {
			if (0 != time && midlet.settings().vibrationsEnabled()) {
				DeviceControl.startVibra(50, time);
			}
		} catch (Exception ex) {
			// probably no vibra available
		}
	}
	
	/**
	 * Restarts the flash from zero with the given data. A new flash replaces one still running,
	 * and onUpdate clears it after flash.duration seconds.
	 */
	private void scheduleFlash(FlashData flashData) {
		flashAnim = 0.0f;
		flash = flashData;
	}
	
	/**
	 * Per obstacle type, the count of obstacles collisionTest has passed without a hit. That count
	 * is the index of a hit obstacle within its type when omm explodes it.
	 */
	private int[] obstacleNdx = new int[3];
	
	/**
	 * Runs for each racing frame after update. It first collects spots on the player's tile, then
	 * tests static obstacles, then rollers and bouncers. A hit spends shields when enough are
	 * held, two for a beam and one for anything else, and destroys the obstacle for points;
	 * otherwise it is a crash. Returns true when any crash occurred.
	 */
	private boolean collisionTest(float now) {
		// first pickup bonuses, zones and shields
		int count = spotsCount;
		for (int i = 0; i < count; ++ i) {
			int currentSpot = spots[i];
			
			// Unpacks segment, tile, length and type using the SPOT_ masks and shifts.
			if (0 == (currentSpot & SPOT_USED_FLAG)) {
				int spotSeg = currentSpot & SPOT_SEGMENT_MASK;
				int spotPos = (currentSpot >> SPOT_POSITION_SHIFT) & SPOT_POSITION_MASK;
				int spotLen = (currentSpot >> SPOT_LEN_SHIFT) & SPOT_LEN_MASK;
				int spotType = (currentSpot >> SPOT_TYPE_SHIFT) & SPOT_TYPE_MASK;
				
				// A spot is live while the player's whole segment lies in its range, so a length-3
				// spot at segment 40 counts for segments 40 to 42. Only the tile is then compared,
				// since the ring test is skipped.
				if (((int)segment >= spotSeg) && ((int)segment < spotSeg + spotLen)) {
					// check for collision
					if (testTileHit(spotSeg, spotPos, true)) {
						// SPOT PICKED UP :)
						spots[i] |= SPOT_USED_FLAG;
						
						// Pickups go to the single bonus slot, zone types start a zone countdown,
						// and shield or any other type adds a shield.
						switch (spotType) {
						case SPOT_TYPE_QUAKE: addBonus(PlayerState.BONUS_QUAKE); break;
						case SPOT_TYPE_FREEZ: addBonus(PlayerState.BONUS_FREEZ); break;
						case SPOT_TYPE_TORPEDO: addBonus(PlayerState.BONUS_TORPEDO); break;
						case SPOT_TYPE_ZONE_END: addBonus(PlayerState.BONUS_ZONE_END); break;
						case SPOT_TYPE_BLACKOUT: enterZone(ZONE_BLACKOUT); break;
						case SPOT_TYPE_HUE_SHIFT: enterZone(ZONE_HUE_SHIFT); break;
						case SPOT_TYPE_NEBULA: enterZone(ZONE_NEBULA); break;
						case SPOT_TYPE_PLASMA: enterZone(ZONE_PLASMA); break;
						case SPOT_TYPE_GRAVITY: enterZone(ZONE_GRAVITY); break;
						case SPOT_TYPE_SHIELD:
						default: addShield(); break;
						}
					}
				}
			}
		}
		
		Debug.error("ccheck collision with tile emiters");

		// second then check collision with obstacles
		boolean crashed = false;
		
		// Resets the per-type pass counters for this test.
		for (int i = 0; i < obstacleNdx.length; ++ i) {
			obstacleNdx[i] = 0;
		}
		
		int obstaclesNum = obstacles.size();
		// The index advances only when the obstacle stays in the list. A destroyed obstacle is
		// removed in place, so the next one slides into index i.
		for (int i = 0; i < obstaclesNum; ) {
			Obstacle o = (Obstacle)obstacles.elementAt(i);

			boolean hit = false;
			hit = testTileHit(o.segment, o.position, false);
			// A beam also blocks the opposite tile, for example tile 9 for a beam on tile 3. This
			// holds in a steady inner tube, early in a morph away from one (morphFactor at most
			// 0.2), or late in a morph into one (at least 0.8).
			if (!hit && ObstacleMeshManager.OBSTACLE_BEAM == o.type) {
				// wall also covers the opposite tile when the part type is 0
				if (!isMorphing)
				{
					if (TunnelMesh.PART_INNER_TUBE == tunnel.getCurrentPartType()) {
						hit = testTileHit(o.segment, (o.position + 6) % 12, false);
					}
				}
				else
				{
					// while morphing the morph factor decides whether the opposite tile is there
					if (TunnelMesh.PART_INNER_TUBE == tunnel.getCurrentPartType()) {
						if (morphFactor <= 0.2f) {
							hit = testTileHit(o.segment, (o.position + 6) % 12, false);
						}
					} else {
						if (TunnelMesh.PART_INNER_TUBE == tunnel.getNextPartType() && morphFactor >= 0.8f) {
							hit = testTileHit(o.segment, (o.position + 6) % 12, false);
						}
					}
				}
			}

			if (hit) {
				// Beams cost two shields and others one; removeShields takes nothing unless the
				// whole cost is held.
				if (removeShields((o.type == ObstacleMeshManager.OBSTACLE_BEAM) ? 2 : 1)) {
					// just destroy
					omm.explode(o.type, now, eye, o.color, obstacleNdx[o.type]);
					// Scores 300 for a beam and 100 for any other obstacle.
					playerState.updateScore((o.type == ObstacleMeshManager.OBSTACLE_BEAM) ? 300 : 100);
					scheduleFlash(FLASH_EXPLOSION);

					playSoundAndVibrate("breakobs", 50);

					// remove from list
					obstacles.removeElementAt(i);
					obstaclesNum = obstacles.size();
				} else {
					// crashed
					crashed = true;
					// A crash leaves the obstacle in the list, and the loop continues with the
					// next one.
					++ i;
				}
			} else {
				i ++;
				obstacleNdx[o.type] ++;
			}
		} 
		
		// hit obstacles
		crashed = crashed || testCollisionWithMovable(now, rollers);
		// Rollers, then bouncers, are tested only while no crash has been found, because || skips
		// each call once crashed is true.
		crashed = crashed || testCollisionWithMovable(now, bouncers);
		
		return crashed;
	}
	
	/**
	 * Tests a list of rollers or bouncers against the player's tile. With a shield, a hit destroys
	 * the mover for 200 points with a cube explosion built from its current vertices; without one,
	 * it is a crash and scanning stops. Elements of any other class never hit.
	 */
	private boolean testCollisionWithMovable(float now, Vector list) {
		boolean crashed = false;
		
		int num = list.size();
		for (int i = 0; !crashed && i < num;) {
			ObstacleBase obstacle = (ObstacleBase)list.elementAt(i);
			
			boolean hit = false;
			int clazz = obstacle._getClass();
			// fast test
			if (clazz == CLASS_Roller) {
				hit = testHit((Roller)obstacle);
			} else if (clazz == CLASS_Bouncer) {
				hit = testHit((Bouncer)obstacle);
			}
			
			if (hit) {
				if (removeShields(1)) {
					// just destroy
					if (clazz == CLASS_Roller) {
						omm.addExplosion(ObstacleMeshManager.OBSTACLE_CUBE, now, eye, OBSTACLE_TRACE_HL_COLOR, ((Roller)obstacle).vertices);
					} else if (clazz == CLASS_Bouncer) {
						omm.addExplosion(ObstacleMeshManager.OBSTACLE_CUBE, now, eye, OBSTACLE_TRACE_HL_COLOR, ((Bouncer)obstacle).vertices);
					}

					list.removeElementAt(i);
					num = list.size();
					playerState.updateScore(200);
					scheduleFlash(FLASH_EXPLOSION);

					playSoundAndVibrate("breakobs", 50);
				} else {
					// crashed
					crashed = true;
				}
			} else {
				++ i;
			}
		}
		
		return crashed;
	}
	
	/**
	 * A roller blocks up to two tiles, hitpos1 and hitpos2, where -1 means none; update sets both
	 * each frame.
	 */
	private boolean testHit(Roller r) {
		boolean hit = false;
		if (r.hitpos1 >= 0) {
			hit = hit || testTileHit(r.segment, r.hitpos1, false);
		}
		if (r.hitpos2 >= 0) {
			hit = hit || testTileHit(r.segment, r.hitpos2, false);
		}
		return hit;
	}
	
	/**
	 * Near its rest position, offset under three quarters of a segment length, a bouncer blocks
	 * its own tile. Near its far end it blocks the opposite tile, which exists only in the inner
	 * tube. In between it blocks nothing.
	 */
	private boolean testHit(Bouncer b) {
		float len = b.t.length();
		
		boolean hit = false;
		if (len < 0.75f * TunnelMesh.SEGMENT_LEN)
		{
			hit = hit || testTileHit(b.segment, b.position, false);
		}
		
		if (TunnelMesh.PART_INNER_TUBE == tunnel.getCurrentPartType() && len > BOUNCERS_OFFSET_MAX - 0.75f * TunnelMesh.SEGMENT_LEN) {
			hit = hit || testTileHit(b.segment, (b.position + 6) % 12, false);
		}
		
		return hit;
	}
	
	/**
	 * Tests whether the player overlaps tile tilePosition in ring tileSegment. Unless skipped, the
	 * ring test accepts segment values from tileSegment - 0.6 to tileSegment + 1.0. Laterally,
	 * rawPosition maps to currentPos in 0..12 tile units, and a hit reaches 0.25 past each tile
	 * edge. For example, rawPosition 0 gives currentPos 6, which hits tile 6 (5.75 to 7.25) and
	 * also tile 5.
	 */
	private boolean testTileHit(int tileSegment, int tilePosition, boolean skipSegmentTest) {
		// test comming segment
		float currentPos = (1.0f - rawPosition) * 6.0f;
		
		boolean hit = false;
		
		// hit test margin...
		if (!skipSegmentTest && (segment < tileSegment - 0.6f || segment > tileSegment + 1.0f)) {
			// no chance to hit
			hit = false;
		} else {
			// Tiles 0 and 11 meet across the wrap at currentPos 12 and 0. Each also covers the far
			// side of that seam, but only in a closed tube that is not morphing, since on a flat
			// part the seam is the open edge.
			if (0 == tilePosition) {
				if (currentPos >= 11.75f) {
					// check overhead
					hit = (!isMorphing && TunnelMesh.PART_FLAT != tunnel.getCurrentPartType());
				} else if (currentPos <= 0.25f + 1.0f) {
					hit = true;
				}
			} else if (11 == tilePosition) {
				if (currentPos >= tilePosition - 0.25f) {
					hit = true;
				} else if (currentPos < 0.25f) {
					// hit only if we are not connecting base segments
					hit = !isMorphing && TunnelMesh.PART_FLAT != tunnel.getCurrentPartType();
				}
			}
			else {
				if (currentPos >= tilePosition - 0.25f && currentPos <= tilePosition + 1 + 0.25f) {
					hit = true;
				}
			}
		}
		
		return hit;
	}
	
	/**
	 * Stores the MIDlet in a static field shared with the static drawing helpers.
	 */
	public Game(SpeedXMIDlet midlet) {
		Game.midlet = midlet;
	}
	
	/**
	 * Reseeds the shared random source from the clock so each run differs, then resets the run;
	 * rng must already exist from setup.
	 */
	public void onEnter() {		
		rng.setSeed(System.currentTimeMillis());
		init();
	}

	public void onLeave() {
	}

	/**
	 * Advances one frame by delta seconds. It applies input, animates the current state and, while
	 * racing, moves the ship, calls update to scroll and generate, and tests collisions.
	 * currentPosition keeps rawPosition from the start of the frame, so a crash at the ring edge
	 * can put it back.
	 */
	public void onUpdate(float delta) {
		float currentPosition = rawPosition;

		boolean crashed = false;

		stateChangeAnim += delta;
		startingAnim += delta;

		// A held touch during the race is read again on each call. The top-right corner pauses,
		// the top-left corner fires a held bonus, and elsewhere the left or right half of the
		// screen steers.
		if (touchDown) {
			if (GAMESTATE_IN_PROGRESS == gameState) {
				if (touchX > width - PAUSE_BUTTON_TOUCH_SIZE && touchY < PAUSE_BUTTON_TOUCH_SIZE) {
					gameState = GAMESTATE_PAUSE;
					stateChangeAnim = 0.0f;
					pauseMenuDialog.open();
				} 
				else if (touchX < PAUSE_BUTTON_TOUCH_SIZE && touchY < PAUSE_BUTTON_TOUCH_SIZE) {
					// bonus pad
					if (PlayerState.BONUS_NONE != playerState.getBonus()) {
						bonusActivated = true;
					}
				}
				else {
					if (touchX < width / 2) {
						leftPressed = true;
						rightPressed = false;
					} else if (touchX > width / 2) {
						rightPressed = true;
						leftPressed = false;
					}
				}
			}
		}

		// Steering changes inclination by 1.9 per second, clamped to ±0.7. With nothing pressed it
		// shrinks by the factor 1 - 0.999 * delta, about 3% per frame at 30 frames per second.
		if (leftPressed) {
			inclination -= (1.9f * delta);
			inclination = Math.max(-0.7f, inclination);
		} else if (rightPressed) {
			inclination += (1.9f * delta);
			inclination = Math.min(0.7f, inclination);
		} else {
			inclination *= (1.0f - 0.999f * delta);
		}

		// Touch steering flags are cleared after use so the next frame decides again from the
		// touch position. Key steering keeps its flags until the key is released.
		if (touchDown) {
			rightPressed = false;
			leftPressed = false;
		}

		float currentInclination = inclination;

		// The flash runs on real time in every state and ends once its duration passes.
		if (null != flash) {
			flashAnim += delta;
			if (flashAnim > flash.duration) {
				flash = null;
			}
		}

		if (GAMESTATE_PAUSE == gameState) {
			pauseMenuDialog.update(delta);
		}
		if (GAMESTATE_GAME_OVER == gameState) {
			gameOverDialog.update(delta);
		}
		// Each tutorial stage fades in over 0.5 s, stays for 1.5 s and fades out over 0.5 s. After
		// the last stage the countdown starts with its timers reset.
		if (GAMESTATE_TUTORIAL == gameState) {
			float appearTime = 0.5f;
			float disappearTime = 0.5f;
			float visibleTime = 1.5f;
			float totalTime = appearTime + visibleTime + disappearTime;

			if (tutorialStageTimer > totalTime) {
				++ tutorialStage;
				if (tutorialStage == TUTORIAL_DISPLACEMENTS.length) 
				{
					gameState = GAMESTATE_STARTING;
					startingAnim = 0.0f;
					mainAnim = 0.0f;
				}

				tutorialStageTimer = 0.0f;
			} else if (tutorialStageTimer < appearTime) {
				tutorialAlpha = tutorialStageTimer / appearTime;
			} else if (tutorialStageTimer > appearTime + visibleTime) {
				tutorialAlpha = 1.0f - ((tutorialStageTimer - appearTime - visibleTime) / disappearTime);
			} else {
				tutorialAlpha = 1.0f;
			}

			tutorialStageTimer += delta;
		}

		if (GAMESTATE_IN_PROGRESS == gameState) {
			// Freeze runs world animation at 75% speed, while freezAnim counts real time toward
			// FREEZ_DURATION.
			if (freezed) {
				freezAnim += delta;
			}

			float modDelta = delta * (freezed ? 0.75f : 1.0f);

			// move ship, tunnel and poller...
			mainAnim += modDelta;

			spotsAnim += modDelta;

			// An active zone ages at world speed. During the warning countdown zoneAnim runs on
			// real time, and handleZones uses it as a one-second tick.
			if (ZONE_NONE != zone) {
				zoneAnim += modDelta;
			} else if (ZONE_NONE != targetZone) {
				zoneAnim += delta;
			}

			// move particles
			Debug.error("update particles");

			// update inclination
			currentInclination = (midlet.settings().controlsInverted()) ? -currentInclination : currentInclination;

			// calculate gravity acceleration
			gravity = 0.0f;
			// The gravity well's push is a sum of two sines with random phases from enterZone. The
			// 0.25 scale keeps it within ±1, and it fades linearly to zero during the zone's last
			// second. Steering receives 0.4 times this push.
			if (ZONE_GRAVITY == zone) {
				// if gravity well
				gravity = (float) (2.5 * Math.sin(2.5 * zoneAnim + zoneCoeff1) + 1.5 * Math.sin(1.5 * zoneAnim + Math.PI / 4 + zoneCoeff2));
				
				gravity *= 100.0f / 400.0f;
				
				float gravityCoeff = 1.0f;
				if (ZONE_DURATION - zoneAnim < 1.0f) {
					gravityCoeff = Math.max(0.0f, ZONE_DURATION - zoneAnim);
				}
				gravity *= gravityCoeff;

				currentInclination += 0.4f * gravity;
			}

			// Position integrates inclination; crossing ±1 wraps to the other side of the ring, so
			// 1.05 becomes -0.95.
			rawPosition += currentInclination * delta * TURN_FACTOR;

			boolean bandCrossed = Math.abs(rawPosition) > 1.0f;
			if (rawPosition > 1.0f) {
				rawPosition = -2.0f + rawPosition;
			} else if (rawPosition < -1.0f) {
				rawPosition = 2.0f + rawPosition;
			}

			// On a flat part the wrap is the open edge, so crossing it crashes; during a morph the
			// crossing is survived only within MORPH_CONNECTING_MARGIN of a closed tube. A crash
			// restores the position from the start of the frame.
			if (bandCrossed) {
				boolean bandCrash = false;
				if (!isMorphing) {
					bandCrash = (TunnelMesh.PART_FLAT == tunnel.getCurrentPartType());
				} else {
					// morph
					if (TunnelMesh.PART_FLAT == tunnel.getCurrentPartType()) {
						bandCrash = morphFactor < (1.0f - MORPH_CONNECTING_MARGIN);
					} else {
						bandCrash = morphFactor > MORPH_CONNECTING_MARGIN;
					}
				}

				if (bandCrash) {
					rawPosition = currentPosition;
					crashed = true;
				}
			}

			// update segment position
			segment = INITIAL_SEGMENT + mainAnim / difficultySettings.timePerSegment;

			// calculate roll...
			float currentRoll = currentInclination * (float) Math.PI / 25;

			// The roll target follows the steering input. effectiveRoll moves toward it with
			// weight ROLL_FACTOR * delta clamped to 1, about 0.17 per frame at 30 frames per
			// second. segment comes from mainAnim, so 1.34 s on normal gives 3.5 + 20 = 23.5.
			float factor = Math.max(0.0f, Math.min(1.0f, ROLL_FACTOR * delta));
			effectiveRoll = Utils.lerp(effectiveRoll, currentRoll, factor);
		} else if (GAMESTATE_STARTING == gameState) {
			// Light i's timer is startingAnim - 3 + i, and the light shows while that timer is at
			// most 0.5 s past zero, growing from zero zoom. Red goes out at 1.5 s, orange at 2.5 s
			// and green at 3.5 s. Each beeps once when its zoom passes 0.1, 0.05 s past zero, and
			// when none is lit the race starts.
			float countdown = startingAnim - 3.0f;
			int lightsOnCount = startingLights.length;
			float beepDelay = 1.0f;
			float lightOnTime = 0.5f;
			for (int i = 0; i < startingLights.length; ++i, countdown += beepDelay) {
				float coeff = Math.max(0.0f, countdown / lightOnTime);
				if (coeff <= 1.0f) {
					// set light on and blend
					startingLights[i].on = true;
					startingLights[i].coeff = coeff;
				} else {
					startingLights[i].on = false;
					--lightsOnCount;
				}

				// play sound
				if (coeff > 0.1f && !startingLights[i].beep) {
					startingLights[i].beep = true;
					playSoundAndVibrate("alarm2", 50);
				}
			}

			Debug.error("Calibrate data");

			if (0 == lightsOnCount) {
				zeroPoint = 0.0f;

				gameState = GAMESTATE_IN_PROGRESS;
			}
		} else if (GAMESTATE_GAME_OVER == gameState) {
			mainAnim += delta;
		}

		// The player HUD animates in every state except pause.
		if (GAMESTATE_PAUSE != gameState) {
			playerState.update(delta);
		}

		// updates geometry here
		update(mainAnim);

		// Collisions are tested only when the ring edge has not already crashed the ship in this
		// frame.
		if (GAMESTATE_IN_PROGRESS == gameState) {
			if (!crashed) {
				crashed = collisionTest(mainAnim);
				if (crashed) {
					// revert one segment back to be sure that we will not get crash twice (if current segment is bugged - ex. don't have any hitpoints)
					mainAnim = ((float)Math.floor(segment) - INITIAL_SEGMENT - 0.2f) * difficultySettings.timePerSegment;
					// The rewind puts the player 0.2 segments before the start of the current
					// ring, so segment 20.8 becomes 19.8, with mainAnim and segment kept
					// consistent.
					segment = INITIAL_SEGMENT + mainAnim / difficultySettings.timePerSegment;
				}
			}

			if (crashed) {
				// A crash stores a new personal best before the game-over dialog opens.
				int best = midlet.settings().personalBest();
				int current = playerState.getScore();
				if (current > best) {
					midlet.settings().setPersonalBest(current);
				}

				gameState = GAMESTATE_GAME_OVER;
				
				gameOverDialog.open();
				
				stateChangeAnim = 0.0f;
				scheduleFlash(FLASH_CRASH);

				Debug.error("open gameover menu");

				playSoundAndVibrate("nuke", 400);
			}
		}

		// omm animates against mainAnim in every state; mainAnim does not advance while paused.
		omm.update(mainAnim);
	}

	/**
	 * Draws one frame. Graphics3D must be bound before rendering and released afterward, and the
	 * finally block releases it even if rendering throws. The 3D scene comes first with the
	 * perspective camera. The parallel camera then draws tints, flashes, HUD, dialogs and the
	 * countdown over it without depth testing.
	 */
	public void onRepaint(Graphics a_g) {
		Graphics3D g3d = Graphics3D.getInstance();

		try {
			g3d.bindTarget(a_g);
			g3d.clear(background);

			// The float width and height keep the fraction in the aspect ratio. In the gravity
			// well the field of view narrows and the ratio shifts with gravity, never below half
			// its normal value.
			float aspectRatio = width/height;
			
			if (ZONE_GRAVITY == zone) {
				float grav = gravity;
				if (grav < -aspectRatio / 2.0f) {
					grav = -aspectRatio / 2.0f;
				}
				camera.setPerspective(60.0f, grav + aspectRatio, 0.05f, 100.0f);
			} else {
				camera.setPerspective(70.0f, aspectRatio, 0.05f, 100.0f);
			}

			renderGeometry(g3d);

			g3d.setCamera(parallelCamera, parallelCameraTransform);
			// Freeze tints the screen blue. The plasma zone instead pulses a tint between 0 and
			// 0.3 alpha with sin(4 * zoneAnim).
			if (freezed) {
				blendFullScreenQuad(g3d, true, 0.3f, 0.3f, 1.0f, 0.2f);
			} else if (ZONE_PLASMA == zone) {
				float coeff = (float) (0.15f + 0.15f * Math.sin(4.0f * zoneAnim));
				blendFullScreenQuad(g3d, true, 0.5f, 0.5f, 1.0f, coeff);
			}

			if (null != flash) {
				float coeff = flashAnim / flash.duration;
				blendFullScreenQuad(g3d, flash.additive, flash.r, flash.g, flash.b,
						(int)(flash.a * (1.0f - coeff)));
			}

			if (restarting) {
				blendFullScreenQuad(g3d, false, 0.0f, 0.0f, 0.0f, startingAnim);
			}

			// Outside the countdown, race and tutorial states, the HUD fades out over 0.25 s of
			// stateChangeAnim. It is skipped once invisible or while exiting.
			if (!(GAMESTATE_STARTING == gameState || GAMESTATE_IN_PROGRESS == gameState || GAMESTATE_TUTORIAL == gameState)) {
				if (!exiting) {
					float coeff = 1.0f - 4.0f * stateChangeAnim;
					if (coeff > 0.0f) {
						renderInGameHUD(g3d, coeff);
					}
				}
			} else {
				renderInGameHUD(g3d, 1.0f);
			}

			if (GAMESTATE_PAUSE == gameState) {
				pauseMenuDialog.render(g3d);
			} else if (GAMESTATE_GAME_OVER == gameState) {
				gameOverDialog.render(g3d);
			} else if (GAMESTATE_TUTORIAL == gameState) {
				// tutorial

				hudColor.r = hudColor.g = hudColor.b = 1.0f;
				hudColor.a = tutorialAlpha;

				drawQuad2d(g3d, hudColor, (width - 128) / 2 + TUTORIAL_DISPLACEMENTS[tutorialStage].x, 
						(height - 64) / 2 + TUTORIAL_DISPLACEMENTS[tutorialStage].y, 128, 64, "tutorial_" + (tutorialStage + 1));
			}

			// Each light is one sixth of the screen height wide, and the three lights are laid
			// right to left, centered on the screen, with green rightmost. A lit light zooms up to
			// double size around its own center as its coefficient grows.
			if (GAMESTATE_STARTING == gameState) {
				float size = height / 6.0f;
				float xpos = (width + size * 3) / 2;
				float ypos = height - size * 3;

				for (int i = 0; i < startingLights.length; ++i, xpos -= size) {
					if (startingLights[i].on) {
						float coeff = startingLights[i].coeff;

						float zoomed = size * (1 + coeff);
						float off = (zoomed - size) / 2;

						Color c = START_LIGHTS_COLORS[i];

						drawQuad2d(g3d, c, xpos - off - size, ypos - off, zoomed, zoomed, "start_light");
					}
				}

				// draw personal best
				hudColor.r = 202f / 255f;
				hudColor.g = 124f / 255f;
				hudColor.b = 18f / 255f;
				hudColor.a = 1.0f;

				drawQuad2d(g3d, hudColor, (width - 215.0f) / 2.0f, (height - 32 ) / 2 - 50.0f, 256, 32, "personal_best");

				// best score box
				midlet.labelsAtlas().drawInteger(g3d, midlet.settings().personalBest(), (width - 215.0f) / 2.0f + (270.0f - 113.0f), (height - 32 ) / 2 + 5.0f + 50.0f,
						0xffca7c12);
			}
		} finally {
			g3d.releaseTarget();
		}
	}
	
	/**
	 * Dialogs take pointer input in their states. During the race only the touch position is
	 * recorded, and onUpdate interprets it.
	 */
	public void onPointerPressed(int x, int y) {
		if (GAMESTATE_PAUSE == gameState) {
			pauseMenuDialog.onPointerPressed(x, y);
		} else if (GAMESTATE_GAME_OVER == gameState) {
			gameOverDialog.onPointerPressed(x, y);
		} else if (GAMESTATE_IN_PROGRESS == gameState) {
			touchDown = true;
			touchX = x;
			touchY = y;
		}
	}
	
	public void onPointerDragged(int x, int y) {
		if (GAMESTATE_PAUSE == gameState) {
			pauseMenuDialog.onPointerDragged(x, y);
		} else if (GAMESTATE_GAME_OVER == gameState) {
			gameOverDialog.onPointerDragged(x, y);
		} else if (GAMESTATE_IN_PROGRESS == gameState) {
			touchDown = true;
			touchX = x;
			touchY = y;
		}
	}
	
	/**
	 * Releasing always ends the touch, whatever the state, so steering stops even if the state
	 * changed while the pointer was held.
	 */
	public void onPointerReleased(int x, int y) {
		touchDown = false;
		
		if (GAMESTATE_PAUSE == gameState) {
			pauseMenuDialog.onPointerReleased(x, y);
		} else if (GAMESTATE_GAME_OVER == gameState) {
			gameOverDialog.onPointerReleased(x, y);
		}
	}
	
	/**
	 * During the race, keys 4 and 6 steer from press until release.
	 */
	public void onKeyPressed(int code) {
		if (GAMESTATE_PAUSE == gameState) {
			pauseMenuDialog.onKeyPressed(code);
		} else if (GAMESTATE_GAME_OVER == gameState) {
			gameOverDialog.onKeyPressed(code);
		} else if (GAMESTATE_IN_PROGRESS == gameState) {
			if (code == Canvas.KEY_NUM4) {
				leftPressed = true;
			} else if (code == Canvas.KEY_NUM6) {
				rightPressed = true;
			}
		}
	}
	
	/**
	 * Key 3 pauses and key 1 fires a held bonus, both acting on release.
	 */
	public void onKeyReleased(int code) {
		if (GAMESTATE_PAUSE == gameState) {
			pauseMenuDialog.onKeyReleased(code);
		} else if (GAMESTATE_GAME_OVER == gameState) {
			gameOverDialog.onKeyReleased(code);
		} else if (GAMESTATE_IN_PROGRESS == gameState) {
			if (code == Canvas.KEY_NUM4) {
				leftPressed = false;
			} else if (code == Canvas.KEY_NUM6) {
				rightPressed = false;
			} else if (code == Canvas.KEY_NUM3) {
				gameState = GAMESTATE_PAUSE;
				stateChangeAnim = 0.0f;
				pauseMenuDialog.open();
			} else if (code == Canvas.KEY_NUM1) {
				// bonus
				if (PlayerState.BONUS_NONE != playerState.getBonus()) {
					bonusActivated = true;
				}
			}
		}
	}
	
	/**
	 * Losing focus pauses any state except game over, including the tutorial and the countdown.
	 */
	public void onFocusChanged(boolean focused) {
		if (!focused && (GAMESTATE_GAME_OVER != gameState)) { 
			gameState = GAMESTATE_PAUSE;
			stateChangeAnim = 0.0f;
			pauseMenuDialog.open();
		}
	}
	
	/**
	 * One-time construction of rendering state, the tunnel, the obstacle mesh manager, the
	 * dialogs, and the shared quad and mover buffers. The screen size is read here, so width and
	 * height keep the canvas size from this call.
	 */
	public void setup() {
		TunnelMesh.initializeLookups();

		// setup lighting table
		hueShiftFrom = new Color[12];
		hueShiftTo = new Color[hueShiftFrom.length];
		hueShift = new Color[hueShiftFrom.length];
		hueShiftCycle = new float[hueShiftFrom.length];

		for (int i = 0; i < hueShiftFrom.length; ++i) {
			hueShiftFrom[i] = new Color();
			hueShiftTo[i] = new Color();
			hueShift[i] = new Color();
		}

		width = midlet.canvas().getWidth();
		height = midlet.canvas().getHeight();

		for (int i = 0; i < startingLights.length; ++i) {
			startingLights[i] = new StartLight();
		}

		// Clears color and depth to black at the start of each repaint.
		background = new Background();
		background.setColor(0x00000000);
		background.setDepthClearEnable(true);
		background.setColorClearEnable(true);

		// Opaque, depth-tested appearance shared by the tunnel, bands, obstacles and movers.
		// renderGeometry swaps its texture between passes and switches its blending for the bands.
		appearance = new Appearance();
		PolygonMode pm = new PolygonMode();
		pm.setCulling(PolygonMode.CULL_NONE);
		pm.setShading(PolygonMode.SHADE_FLAT);
		appearance.setPolygonMode(pm);

		compMode = new CompositingMode();
		compMode.setColorWriteEnable(true);
		compMode.setBlending(CompositingMode.REPLACE);
		compMode.setDepthTestEnable(true);
		compMode.setDepthWriteEnable(true);
		appearance.setCompositingMode(compMode);

		// Spots use front-face culling and their own compositing mode, whose depth offset
		// renderSpots sets.
		spotAppearance = new Appearance();

		spotPolyMode = new PolygonMode();
		spotPolyMode.setCulling(PolygonMode.CULL_FRONT);
		spotPolyMode.setShading(PolygonMode.SHADE_FLAT);
		spotAppearance.setPolygonMode(spotPolyMode);
		spotCompMode = new CompositingMode();
		spotCompMode.setColorWriteEnable(true);
		spotCompMode.setBlending(CompositingMode.REPLACE);
		spotCompMode.setDepthTestEnable(true);
		spotCompMode.setDepthWriteEnable(true);
		spotAppearance.setCompositingMode(spotCompMode);

		// Linear black fog from 35% to 70% of the tunnel length hides the far end of the mesh.
		fog = new Fog();
		fog.setColor(0x00000000);
		fog.setMode(Fog.LINEAR);
		fog.setLinear(TunnelMesh.SEGMENT_LEN * TunnelMesh.SEGMENTS * 0.35f,
				TunnelMesh.SEGMENT_LEN * TunnelMesh.SEGMENTS * 0.7f);
		appearance.setFog(fog);
		spotAppearance.setFog(fog);

		// create appearance for 2D rendering
		appearance2D = new Appearance();

		// 2D quads use no culling, alpha blending, and neither depth test nor depth write, so they
		// layer over the scene in call order.
		pm = new PolygonMode();
		pm.setCulling(PolygonMode.CULL_NONE);
		appearance2D.setPolygonMode(pm);

		compMode = new CompositingMode();
		compMode.setColorWriteEnable(true);
		compMode.setBlending(CompositingMode.ALPHA);
		compMode.setDepthTestEnable(false);
		compMode.setDepthWriteEnable(false);
		appearance2D.setCompositingMode(compMode);

		// Full-screen tints use additive or alpha blending, chosen by blendFullScreenQuad's
		// additive flag.
		additiveQuadAppearance = new Appearance();
		CompositingMode cm = new CompositingMode();
		cm.setColorWriteEnable(true);
		cm.setBlending(CompositingMode.ALPHA_ADD);
		cm.setDepthTestEnable(false);
		cm.setDepthWriteEnable(false);
		additiveQuadAppearance.setCompositingMode(cm);
		additiveQuadAppearance.setPolygonMode(pm);

		mixQuadAppearance = new Appearance();
		cm = new CompositingMode();
		cm.setColorWriteEnable(true);
		cm.setBlending(CompositingMode.ALPHA);
		cm.setDepthTestEnable(false);
		cm.setDepthWriteEnable(false);
		mixQuadAppearance.setCompositingMode(cm);
		mixQuadAppearance.setPolygonMode(pm);

		// Random source shared with the tunnel and the mesh manager; onEnter reseeds it for each
		// run.
		rng = new Random();
		playerState = new PlayerState();
		tunnel = new TunnelMesh(rng);

		omm = new ObstacleMeshManager(rng);

		TexturePool tp = midlet.texturePool();
		spotTexs[0] = tp.getTexture("spot1");
		spotTexs[1] = tp.getTexture("spot2");
		spotTexs[2] = tp.getTexture("spot3");
		spotTexs[3] = tp.getTexture("spot4");

		// Parallel camera for 2D drawing, with a view height equal to the screen height in pixels,
		// placed at the screen center. The helpers write y as height - y to match this transform.
		parallelCamera = new Camera();
		parallelCamera.setParallel(height, width / height, 0.05f, 80.0f);
		parallelCameraTransform = new Transform();
		parallelCameraTransform.postTranslate(width / 2, height / 2, 0);
		parallelCameraTransform.postScale(1.0f, -1.0f, -1.0f);
		// Shared by drawQuad2d, drawTex and blendFullScreenQuad: 4 vertices with 3 short position
		// components and 2 short UV components, drawn as one 0, 1, 3, 2 strip.
		quadBuffer = new VertexBuffer();
		quadPosArray = new VertexArray(4, 3, 2);
		quadUvArray = new VertexArray(4, 2, 2);
		quadPos = new short[4 * 3];
		quadUv = new short[4 * 2];
		quadIndexBuffer = new TriangleStripArray(new int[] { 0, 1, 3, 2 },
				new int[] { 4 });

		playerState.setLabelsAtlas(midlet.labelsAtlas());
		playerState.setTexturePool(midlet.texturePool());
		
		gameOverDialog = new GameOverDialog(midlet);
		pauseMenuDialog = new PauseMenuDialog(midlet);
		
		// create movable buffer for rollers and bouncers
		
		int[] movableIndices = new int[6 * 2 * 3];
		// Mover meshes are cubes of 6 faces with 4 vertices each. Each face is split into two
		// separate 3-index strips, 12 triangles in all.
		int[] movableIndicesLen = new int[6 * 2];
		

		// Positions are 16-bit values scaled by 1/64 when drawn, and UVs are bytes of 0 or 1.
		movableVertexBuffer = new VertexBuffer();
		movablePosVertexArray = new VertexArray(6 * 4, 3, 2);
		movableUvVertexArray = new VertexArray(6 * 4, 2, 1);
		movablePosBuffer = new short[3 * 6 * 4];

		byte[] movableUvBuffer = new byte[2 * 6 * 4];

		// Each face maps its four corners to UVs (0,0), (1,0), (0,1) and (1,1).
		int pos = 0;
		for (int i = 0; i < 6; ++i) {
			movableUvBuffer[pos++] = 0; // 0.0
			movableUvBuffer[pos++] = 0;

			movableUvBuffer[pos++] = 1; // 1.0
			movableUvBuffer[pos++] = 0;

			movableUvBuffer[pos++] = 0; // 0.0
			movableUvBuffer[pos++] = 1;

			movableUvBuffer[pos++] = 1; // 1.0
			movableUvBuffer[pos++] = 1;
		}

		movableUvVertexArray.set(0, 6 * 4, movableUvBuffer);

		int pos1 = 0;
		int lenPos = 0;
		// Each face yields triangles 0, 1, 2 and 1, 2, 3 of its own four vertices.
		for (int i = 0; i < 6; ++i) {
			int base = i * 4;

			movableIndices[pos1++] = base + 0;
			movableIndices[pos1++] = base + 1;
			movableIndices[pos1++] = base + 2;
			movableIndicesLen[lenPos++] = 3;

			movableIndices[pos1++] = base + 1;
			movableIndices[pos1++] = base + 2;
			movableIndices[pos1++] = base + 3;
			movableIndicesLen[lenPos++] = 3;
		}

		movableIndexBuffer = new TriangleStripArray(movableIndices,
				movableIndicesLen);
	}
	
	/**
	 * Returns to racing with every timer left as it was.
	 */
	public void _continue() {
		gameState = GAMESTATE_IN_PROGRESS;
	}
	
	/**
	 * Takes effect at the next init.
	 */
	public void setDifficulty(int diff) {
		difficulty = diff;
	}
	
	/**
	 * Starts a new run of the set difficulty: everything is reset, the tunnel rebuilt and the first
	 * obstacles and spots generated ahead of the player. The run opens with the tutorial while
	 * tutorials remain, each run using one, and otherwise with the countdown.
	 */
	public void init() {
		// The difficulty chosen with setDifficulty is applied here, at the start of a run.
		difficultySettings = DIFFICULTIES[difficulty];
		playerState.reset();

		// Timers, player coordinates and input start from zero, with the player at ring 3.5.
		startingAnim = mainAnim = stateChangeAnim = 0.0f;
		segment = INITIAL_SEGMENT;
		startingSegment = 0;
		rawPosition = inclination = effectiveRoll = gravity = 0.0f;
		leftPressed = rightPressed = touchDown = bonusActivated = false;

		// No morph is running, and the first part cycle is counted from segment 0.
		isMorphing = wasOuterPart = false;
		morphFactor = flatBandsAlpha = 0.0f;
		changeSegment = changeSegmentNoFlat = 0;

		flash = null;
		freezed = false;
		freezAnim = 0.0f;
		// No zone or countdown is active, and the first zone trigger is scheduled 200 segments in.
		zone = targetZone = ZONE_NONE;
		zoneCountDown = -1;
		zoneAnim = 0.0f;
		zoneSegNext = startingSegment + ZONE_GEN_INTERVAL_SEGMENTS;
		rollerShake = false;
		timestampStomp = rollerStillTime = 0.0f;

		for (int i = 0; i < startingLights.length; ++i) {
			startingLights[i].on = startingLights[i].beep = false;
			startingLights[i].coeff = 0.0f;
		}

		// All generated content is dropped, and omm is reset so its meshes match the emptied
		// lists.
		obstacles.removeAllElements();
		rollers.removeAllElements();
		bouncers.removeAllElements();
		spotsCount = 0;
		spotsAnim = 0.0f;
		omm.reset();

		// The tunnel must be rebuilt before generation, because meshes are built from its tile
		// vertices.
		tunnel.initialize();
		// Generation starts on the first ring ahead of the player's.
		obstacleGeneratorLock = 0;
		lastGeneratorSegment = nextSpotGen = INITIAL_SEGMENT_INT + 1;
		// Generation at time 0 fills the whole visible tunnel with obstacles and spots before the
		// run starts.
		generateAll(0.0f);

		int tutorials = midlet.settings().tutorialsNum();
		if (tutorials > 0) {
			midlet.settings().setTutorialsNum(tutorials - 1);
			tutorialStage = 0;
			tutorialStageTimer = tutorialAlpha = 0.0f;
			gameState = GAMESTATE_TUTORIAL;
		} else {
			gameState = GAMESTATE_STARTING;
		}
	}
	
	private Transform hudTransform = new Transform();
	/**
	 * Scratch color reused by the HUD and overlay drawing.
	 */
	private Color hudColor = new Color(); 
	
	/**
	 * Draws the named pool texture stretched over a w by h screen rectangle at x, y, modulated by
	 * color, or opaque white when color is null. Corners run top-left, top-right, bottom-right,
	 * bottom-left, and UVs cover the full texture in 8.8 fixed point, with 256 meaning 1.0.
	 * Positions are truncated to whole pixels, and the static buffers require setup to have run.
	 */
	public static void drawQuad2d(Graphics3D g, Color color, float x, float y, float w, float h, String texName) {
		quadPos[0] = (short)x;
		quadPos[1] = (short)(height - y);
		quadPos[2] = 1;
		quadPos[3] = (short)(x + w);
		quadPos[4] = (short)(height - y);
		quadPos[5] = 1;
		quadPos[6] = (short)(x + w);
		quadPos[7] = (short)(height - (y + h));
		quadPos[8] = 1;
		quadPos[9] = (short)x;
		quadPos[10] = (short)((height - (y + h)));
		quadPos[11] = 1;
		
		quadUv[0] = 0;
		quadUv[1] = 256;
		
		quadUv[2] = 256;
		quadUv[3] = 256;

		quadUv[4] = 256;
		quadUv[5] = 0;

		quadUv[6] = 0;
		quadUv[7] = 0;
		
		quadPosArray.set(0, 4, quadPos);
		quadUvArray.set(0, 4, quadUv);

		quadBuffer.setPositions(quadPosArray, 1.0f, null);
		quadBuffer.setTexCoords(0, quadUvArray, 1.0f / 256.0f, null);

		if (null != color) {
			quadBuffer.setDefaultColor(color.toInt());
		} else {
			quadBuffer.setDefaultColor(0xffffffff);
		}
		
		appearance2D.setTexture(0, midlet.texturePool().getTexture(texName));
		g.render(quadBuffer, quadIndexBuffer, appearance2D, null);
	}
	
	/**
	 * Converts 0..1 components to 0..255 and forwards them; an alpha of 0.3, for example, becomes
	 * 76.
	 */
	private void blendFullScreenQuad(Graphics3D g3d, boolean additive, float r, float g, float b, float a) {
		blendFullScreenQuad(g3d, additive, (int)(r * 255), (int)(g * 255), (int)(b * 255), (int)(a * 255));
	}
	
	/**
	 * Covers the whole screen with an untextured quad in packed ARGB color, blended additively or
	 * by alpha. Components must lie in 0..255, because they are shifted into one int without
	 * masking.
	 */
	private void blendFullScreenQuad(Graphics3D g3d, boolean additive, int r, int g, int b, int a) {
		float x = 0;
		float y = 0;
		float w = width;
		float h = height;

		quadPos[0] = 0;
		quadPos[1] = (short)height;
		quadPos[2] = 1;
		quadPos[3] = (short)(x + w);
		quadPos[4] = (short)(height - y);
		quadPos[5] = 1;
		quadPos[6] = (short)(x + w);
		quadPos[7] = (short)(height - (y + h));
		quadPos[8] = 1;
		quadPos[9] = (short)x;
		quadPos[10] = (short)(height - (y + h));
		quadPos[11] = 1;
		
		quadPosArray.set(0, 4, quadPos);

		quadBuffer.setPositions(quadPosArray, 1.0f, null);
		quadBuffer.setTexCoords(0, null, 1.0f / 256.0f, null);
		quadBuffer.setDefaultColor((a << 24) | (r << 16) | (g << 8) | b);

		Appearance ap = (additive) ? additiveQuadAppearance
				: mixQuadAppearance;
		g3d.render(quadBuffer, quadIndexBuffer, ap, null);
	}
	
	/**
	 * Uniform float in [min, max) from the shared random source.
	 */
	private float randInRange(float min, float max) {
		float d = max - min;
		return rng.nextFloat() * d + min;
	}
	
	private Color renderColor = new Color();
	
	/**
	 * Renders the 3D scene from the tunnel-surface camera in this order: tunnel, spots, flat-part
	 * bands, block and beam obstacles, movers, then spikes. The zone picks textures and colors:
	 * blackout darkens the tunnel, the dark nebula darkens obstacles and spikes, and hue shift
	 * passes fixed colors.
	 */
	private void renderGeometry(Graphics3D g3d) {
		objTransform.setIdentity();
		
		if (GAMESTATE_IN_PROGRESS == gameState && (isMorphing || ZONE_PLASMA == zone || rollerShake)) {
			objTransform.postTranslate(randInRange(-0.01f, 0.01f), randInRange(-0.01f, 0.01f), 0.0f);
		}
		
		objTransform.postRotate(gravity * 15.0f, 0.0f, 1.0f, 0.0f);
		
		if (GAMESTATE_GAME_OVER == gameState) {
			float angle = Math.min(55.0f, 90.0f * stateChangeAnim / 2.0f);
			objTransform.postRotate(angle, 1.0f, 0.0f, 0.0f);
		}

		objTransform.setIdentity();
		setupLookAt();
		g3d.setCamera(camera, camTransform);

		// setup color and render it :)
		if (ZONE_BLACKOUT == zone) {
			Debug.error("setup color");
			appearance.setTexture(0, midlet.texturePool().getTexture("dark1"));
		} else {
			appearance.setTexture(0, midlet.texturePool().getTexture("block1"));
		}
		
		tunnel.render(g3d, appearance, objTransform, ZONE_BLACKOUT != zone);

		// render spots

		renderSpots(g3d);

		// then if segment had been changed recently then render bands
		if (flatBandsAlpha > 0.0f) {
			// Bands blend over the tunnel. The shared compositing mode goes back to REPLACE
			// afterward, because the obstacle passes use the same appearance.
			appearance.setTexture(0, midlet.texturePool().getTexture("redband"));
			CompositingMode cm = appearance.getCompositingMode();
			cm.setBlending(CompositingMode.ALPHA);

			tunnel.renderBands(g3d, appearance, objTransform, flatBandsAlpha);
			cm.setBlending(CompositingMode.REPLACE);
		}

		// then render track obstacles
		if (ZONE_NEBULA == zone) {
			appearance.setTexture(0, midlet.texturePool().getTexture("dark1"));
		} else {
			appearance.setTexture(0, midlet.texturePool().getTexture("block1"));
		}

		// Outside hue shift the color argument stays null; hue shift passes white instead.
		Color color = null;
		if (ZONE_HUE_SHIFT != zone) {
			// setup base color
			color = null;
		} else {
			// setup white color
			color = renderColor;
			color.r = color.g = color.b = color.a = 1.0f;
		}
		omm.render(g3d, ObstacleMeshManager.OBSTACLE_CUBE, appearance, objTransform, color);
		omm.render(g3d, ObstacleMeshManager.OBSTACLE_BEAM, appearance, objTransform, color);

		// movables: rollers and bouncers
		renderMovables(g3d, color);

		// then render top
		if (ZONE_HUE_SHIFT != zone) {
			// setup base color
			color = null;
		} else {
			// setup white color
			color = renderColor;
			color.r = color.g = color.b = 0.8f;
			color.a = 1.8f;
		}
				
		if (ZONE_NEBULA == zone) {
			appearance.setTexture(0, midlet.texturePool().getTexture("darkspike1"));
		} else {
			appearance.setTexture(0, midlet.texturePool().getTexture("spike1"));
		}
		
		omm.render(g3d, ObstacleMeshManager.OBSTACLE_SPIKE, appearance, objTransform, color);

		Debug.error("render parricles");
	}
	
	private Color spotColor = new Color();

	/**
	 * Renders each uncollected spot whose type satisfies pred, in the given color. A spot covers
	 * one tile over len rings, and the tunnel has 13 vertices per ring. Tile pos of ring seg uses
	 * vertices seg*13+pos and +1, plus the same two of the next ring, drawn as a 4-index strip in
	 * its own render call. A ring whose base is 0 or below is skipped.
	 */
	private void renderSpotsIf(Graphics3D g3d, SpotPredicate pred,
			int type, Color color) {
		
		// build from it indices...
		int totalCount = 0;
		// collect to pool
		int count = spotsCount;
		int lenPos = 0;
		for (int i = 0; i < count; ++ i) {
			int currentSpot = spots[i];
			int spotType = (currentSpot >> SPOT_TYPE_SHIFT) & SPOT_TYPE_MASK;
			
			if (pred.eval(spotType) && 0 == (currentSpot & SPOT_USED_FLAG)) {
				int seg = (currentSpot & SPOT_SEGMENT_MASK) - startingSegment;
				int pos = (currentSpot >> SPOT_POSITION_SHIFT) & SPOT_POSITION_MASK;
				int len = (currentSpot >> SPOT_LEN_SHIFT) & SPOT_LEN_MASK;
				
				// For example, ring 2 and tile 5 give base 26 and indices 45, 44, 32 and 31.
				int base = seg * 13;
				
				for (int k = 0; k < len; ++ k) {
					// TriangleStrip version
					if (base > 0) {
						spotIndices[0] = base + pos + 12 + 1 + 1;
						spotIndices[1] = base + pos + 12 + 1;
						spotIndices[2] = base + pos + 1;
						spotIndices[3] = base + pos;
						
						spotStripsLen[0] = 4;
						
						TriangleStripArray indexBuffer = new TriangleStripArray(spotIndices, spotStripsLen);
						
						tunnel.renderSpots(g3d, spotAppearance, objTransform, indexBuffer, color);
						
						totalCount += 4;
					}
					
					base += 13;
				}				
			}
			
			if (totalCount > 0) {
				int j = lenPos;
				for (; j < spotStripsLen.length; ++ j) {
					spotStripsLen[j] = 0;
				}
			}
		}
	}
	
	/**
	 * One pass per entry: the color blends from c1 to c2 by coeff, and only spots of exactly that
	 * type are drawn.
	 */
	private void renderSpotsList(Graphics3D g3d, SpotEntry[] spots, float coeff) {
		for (int i = 0; i < spots.length; ++ i) {
			// blend color
			Color.blend(spots[i].c1, spots[i].c2, coeff, spotColor);
			SPOT_EQ_PRED.setFirst(spots[i].type);
			renderSpotsIf(g3d, SPOT_EQ_PRED, spots[i].type, spotColor);
		}
	}
	
	private Color spotWhite = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	
	/**
	 * A depth offset lets spots win the depth test against the tunnel surface they lie on. Bonus
	 * colors pulse with 0.5 + 0.5 sin(5t), and the texture index 4 * (0.5 + 0.5 cos(10t)) cycles
	 * through four textures, clamped at 3. Zone spots above FIRST_ZONE_SPOT_TYPE then get a white
	 * raster pass, and with no zone active each zone type gets a colored bar pass.
	 */
	private void renderSpots(Graphics3D g3d) {		
		spotCompMode.setDepthOffset(-1.0f, -10.0f);
		spotAppearance.setCompositingMode(spotCompMode);
		float coeff = 0.5f + 0.5f * (float)Math.sin(spotsAnim * 5.0f);
		// choose texture
		int ndx = Math.min(spotTexs.length - 1, (int)(4.0 * (0.5 + 0.5 * (float)Math.cos(spotsAnim * 10.0f))));
		spotAppearance.setTexture(0, spotTexs[ndx]);
			
		renderSpotsList(g3d, SPOTENTRY_BONUSES, coeff);
		
		spotAppearance.setTexture(0, midlet.texturePool().getTexture("raster"));
		
		SPOT_LESS.setFirst(FIRST_ZONE_SPOT_TYPE);
		
		renderSpotsIf(g3d, SPOT_LESS, FIRST_ZONE_SPOT_TYPE, spotWhite);

		if (ZONE_NONE == zone) {
			spotAppearance.setTexture(0, midlet.texturePool().getTexture("bar"));
			renderSpotsList(g3d, SPOTENTRY_ZONES, coeff);
		}
	}
	
	/**
	 * Shared buffers for drawing rollers and bouncers one at a time; setup fills the UVs and
	 * indices.
	 */
	private VertexBuffer movableVertexBuffer;
	private VertexArray movablePosVertexArray;
	private VertexArray movableUvVertexArray;
	private IndexBuffer movableIndexBuffer;
	private short[] movablePosBuffer;
	private Transform movableTransform = new Transform();
	
	/**
	 * Each mover's 24 cube vertices become shorts at 1/64-unit precision, so coordinates must stay
	 * within about ±512. They are drawn with the shared appearance. A roller is rotated by its
	 * angle around its pivot edge: translate to the origin, rotate, translate back. A bouncer is
	 * only offset by its bounce vector t.
	 */
	private void renderMovables(Graphics3D g3d, Color color) {
		// works for both rollers and bouncers...
		
		int rollersNum = rollers.size();
		
		if (null != color) {
			movableVertexBuffer.setDefaultColor(color.toInt());
		} else {
			movableVertexBuffer.setDefaultColor(0xffffffff);
		}
		
		for (int i = 0; i < rollersNum; ++i) {
			Roller r = (Roller)rollers.elementAt(i);
			movableTransform.set(objTransform);
			movableTransform.postTranslate(r.origin.x, r.origin.y, r.origin.z);
			movableTransform.postRotate(r.angle, r.axis.x, r.axis.y, r.axis.z);
			movableTransform.postTranslate(-r.origin.x, -r.origin.y, -r.origin.z);
			
			for (int j = 0; j < r.vertices.length; ++ j) {
				movablePosBuffer[j] = (short)(r.vertices[j] * 64.0f);
			}
			
			movablePosVertexArray.set(0, 24, movablePosBuffer);

			movableVertexBuffer.setPositions(movablePosVertexArray, 1.0f / 64.0f, null);
			movableVertexBuffer.setTexCoords(0, movableUvVertexArray, 1.0f, null);
			
			g3d.render(movableVertexBuffer, movableIndexBuffer, appearance, movableTransform);
		}
		
		int bouncersNum = bouncers.size();
		for (int i = 0; i < bouncersNum; ++i) {
			Bouncer b = (Bouncer)bouncers.elementAt(i);
			movableTransform.set(objTransform);
			movableTransform.postTranslate(b.t.x, b.t.y, b.t.z);

			for (int j = 0; j < b.vertices.length; ++ j) {
				movablePosBuffer[j] = (short)(b.vertices[j] * 64.0f);
			}
			
			movablePosVertexArray.set(0, 24, movablePosBuffer);

			movableVertexBuffer.setPositions(movablePosVertexArray, 1.0f / 64.0f, null);
			movableVertexBuffer.setTexCoords(0, movableUvVertexArray, 1.0f, null);
			
			g3d.render(movableVertexBuffer, movableIndexBuffer, appearance, movableTransform);
		}
	}
	
	/**
	 * Reusable predicates. setFirst stores the type they compare against, so each use must set it
	 * first.
	 */
	private final SpotPredicate SPOT_EQ_PRED = new SpotEqualPredicate();
	private final SpotPredicate SPOT_LESS = new SpotLessPredicate();

	private abstract class SpotPredicate {
		protected int spotType;
		
		public void setFirst(int spotType) {
			this.spotType = spotType;
		}
		
		public abstract boolean eval(int spotType);
	};

	private class SpotEqualPredicate extends SpotPredicate {
		public boolean eval(int spotType) {
			return this.spotType == spotType;
		}
	};

	/**
	 * True for spot types strictly greater than the stored type.
	 */
	private class SpotLessPredicate extends SpotPredicate {
		public boolean eval(int spotType) {
			return this.spotType < spotType;
		}
	}
 
	/**
	 * Scratch vectors for setupLookAt, reused on each call.
	 */
	private Vector3f _center = new Vector3f();
	private Vector3f _up = new Vector3f();
	private Vector3f _up2 = new Vector3f();
	
	private Vector3f _dir = new Vector3f();
	private Vector3f _view = new Vector3f();
	private Vector3f _right = new Vector3f();
	private Matrix4f _mtx = new Matrix4f();
	
	/**
	 * Builds the camera transform from the tunnel surface. The eye sits at the player's point on
	 * the current ring, and the look-at point at the same lateral position two rings ahead. Both
	 * are raised by EYE_ELEVATION along a normal smoothed between neighboring rings. On flat
	 * parts, and in proportion during a morph, the up vector rolls around the track direction by
	 * effectiveRoll.
	 */
	private void setupLookAt() {
		int segInt = (int)segment - startingSegment;
		float segRem = segment - (int)segment;
		// Lateral position in tiles, with posRem measured from the far edge of the tile; for
		// example, rawPosition 0.1 gives 5.4, tile 5 and posRem 0.6.
		float remappedPosition = (1.0f - rawPosition) * 6.0f;
		int posInt = (int)remappedPosition;
		float posRem = 1.0f - (remappedPosition - posInt);
		
		tunnel.calculatePointAndNormalAt(segInt, segRem, posInt, posRem, !isMorphing, eye, _up);
		
		// The normal is blended with a neighboring ring's normal so it changes smoothly across
		// ring boundaries. Past the middle of a ring it blends toward the next ring by segRem -
		// 0.5; before the middle it blends from the previous ring by segRem + 0.5.
		if (segRem > 0.5f)
		{
			tunnel.calculatePointAndNormalAt(segInt + 1, segRem, posInt, posRem, !isMorphing, null, _up2);
			Vector3f.lerp(_up, _up, _up2, segRem - 0.5f);
			_up.normalize();
		}
		else
		{
			tunnel.calculatePointAndNormalAt(segInt - 1, segRem, posInt, posRem, !isMorphing, null, _up2);
			Vector3f.lerp(_up, _up2, _up, segRem + 0.5f);
			_up.normalize();
		}

		eye.x += _up.x * EYE_ELEVATION;
		eye.y += _up.y * EYE_ELEVATION;
		eye.z += _up.z * EYE_ELEVATION;
		
		// Roll applies fully on a flat part. During a morph it is weighted by how far the shape is
		// from the non-flat end.
		if (!isMorphing) {
			if (TunnelMesh.PART_FLAT == tunnel.getCurrentPartType()) {				
				_mtx.setIdentity();
				int basepos = segInt * 13 + posInt;
				tunnel.calculateVectorBetween(basepos + 1 + 13, basepos + 1, _dir);
				
				_dir.normalize();
				_mtx.setupRotate(effectiveRoll, _dir);
				_mtx.transform(_up, _up);
			}
		} else {
			_mtx.setIdentity();
			int basepos = segInt * 13 + posInt;
			tunnel.calculateVectorBetween(basepos + 1 + 13, basepos + 1, _dir);
			_dir.normalize();
			
			if (TunnelMesh.PART_FLAT == tunnel.getCurrentPartType()) {
				_mtx.setupRotate((1.0f - morphFactor) * effectiveRoll, _dir);
			} else {
				_mtx.setupRotate(morphFactor * effectiveRoll, _dir);
			}
			
			_mtx.transform(_up, _up);
		}
		
		// Saves the rolled up vector, since _up is reused for the look-at point's normal below.
		float upX = _up.x, upY = _up.y, upZ = _up.z;
		
		tunnel.calculatePointAndNormalAt(segInt + 2, segRem, posInt, posRem, !isMorphing, _center, _up);
		if (segRem > 0.5f)
		{
			tunnel.calculatePointAndNormalAt(segInt + 3, segRem, posInt, posRem, !isMorphing, null, _up2);
			Vector3f.lerp(_up, _up, _up2, segRem - 0.5f);
			_up.normalize();
		}
		else
		{
			tunnel.calculatePointAndNormalAt(segInt + 1, segRem, posInt, posRem, !isMorphing, null, _up2);
			Vector3f.lerp(_up, _up2, _up, segRem + 0.5f);
			_up.normalize();
		}

		_center.x += _up.x * EYE_ELEVATION;
		_center.y += _up.y * EYE_ELEVATION;
		_center.z += _up.z * EYE_ELEVATION;

		_view.x = _center.x - eye.x;
		_view.y = _center.y - eye.y;
		_view.z = _center.z - eye.z;
		_up.x = upX;
		_up.y = upY;
		_up.z = upZ;

		_view.normalize();
		_up.normalize();

		// Re-orthogonalizes the axes: right is view × up, then up is recomputed as right × view,
		// so all three are perpendicular.
		Vector3f.cross(_right, _view, _up);
		_right.normalize();
		Vector3f.cross(_up, _right, _view);

		// Row-major camera-to-world matrix whose columns are right, up, -view and the eye
		// position, since the camera looks down its negative z axis.
		camMatrix = new float[16];

		camMatrix[0] = _right.x;
		camMatrix[1] = _up.x;
		camMatrix[2] = -_view.x;
		camMatrix[3] = eye.x;

		camMatrix[4] = _right.y;
		camMatrix[5] = _up.y;
		camMatrix[6] = -_view.y;
		camMatrix[7] = eye.y;

		camMatrix[8] = _right.z;
		camMatrix[9] = _up.z;
		camMatrix[10] = -_view.z;
		camMatrix[11] = eye.z;

		camMatrix[12] = 0.0f;
		camMatrix[13] = 0.0f;
		camMatrix[14] = 0.0f;
		camMatrix[15] = 1.0f;

		camTransform.set(camMatrix);
	}
	
	/**
	 * Per-frame world update at time now. It scrolls the tunnel once the player is more than three
	 * whole rings past its start, and animates rollers, bouncers and their highlights. It then
	 * recolors the tunnel, handles zones, fired bonuses and freeze expiry, and finally morphs the
	 * tunnel and uploads its vertex data. Always returns true.
	 */
	private boolean update(float now) {
		// remap position
		float currentPos = (1.0f - rawPosition) * 6.0f;
		
		// For example, segment 10.4 with startingSegment 5 gives 2. The tunnel moves two rings and
		// the score gains 2; content behind the new start is dropped and new content is generated
		// ahead.
		int newSegments = (int)(segment - startingSegment) - 3;
		if (newSegments > 0) {
			playerState.updateScore(newSegments);
			tunnel.moveBy(newSegments);
			startingSegment += newSegments;
			
			removeAll();
			generateAll(now);
		}
		
		rollerShake = false;
		
		// animate rollers
		int rollersNum = rollers.size();
		for (int i = 0; i < rollersNum; ++i) {
			Roller r = (Roller)rollers.elementAt(i);
			
			float dt = now - r.timestamp;
			
			// The roll target depends on the current part type, for example 90 degrees for index
			// 1.
			float targetAngle = PART_INNER_ANGLE[tunnel.getCurrentPartType()] - 90.0f;
			
			// A negative dt means the roller is resting after its last step, and its angle stays
			// as it is.
			if (dt > 0.0f) {
				float angle = difficultySettings.rollersAngularVelocity * dt;
				// When the roll reaches its target, the roller steps one tile in its direction and
				// rests for half the roll time. On normal, 90 degrees at 220 degrees per second
				// takes 0.41 s, with a 0.2 s rest. On a flat part it turns back at tiles 0 and 11;
				// in a tube it wraps, -1 to 11 and 12 to 0 through % 12.
				if (angle >= targetAngle) { 
					angle = 0.0f; 
					// change position...
					int pos = r.position + (r.dir ? 1 : -1);
					if (TunnelMesh.PART_FLAT == tunnel.getCurrentPartType()) {
						if (11 == pos || 0 == pos) {
							r.dir = !r.dir;
						}
					} else {
						if (pos < 0) {
							pos = 11;
						}
					}
					
					r.position = pos % 12;
					generateMesh(r);
					r.timestamp = now + 0.5f * targetAngle / difficultySettings.rollersAngularVelocity;
					
					// Recorded so the scene shakes during the first half of the rest after any
					// roller's step.
					timestampStomp = now;
					rollerStillTime = 0.5f * targetAngle / difficultySettings.rollersAngularVelocity;
				}
				
				r.angle = r.dir ? angle : -angle;
			}
			
			// calculate hit point(s)
			float coeff = 0.0f;
						
			if (coeff > 0.3f) {
				// hit point 2
				r.hitpos2 = r.position + (r.dir ? 1 : -1);
				if (TunnelMesh.PART_FLAT == tunnel.getCurrentPartType()) {
					if (r.hitpos2 >= 12) {
						r.hitpos2 = -1;
					}
				} else {
					if (r.hitpos2 < 0) {
						r.hitpos2 = 12 + r.hitpos2;
					}
					r.hitpos2 = r.hitpos2 % 12;
				}
								
				if (coeff > 0.7f) {
					r.hitpos1 = -1;
				} else {
					r.hitpos1 = r.position;
				}
			} else {
				r.hitpos1 = r.position;
				r.hitpos2 = -1;
			}
			
			// Highlight tiles are the roller's tile and the one it rolls toward. On a flat part an
			// index off either edge ends up negative and is skipped.
			r.hlpos1 = r.position;
			r.hlpos2 = r.position + (r.dir ? 1 : -1);
						
			if (TunnelMesh.PART_FLAT == tunnel.getCurrentPartType()) {
				if (r.hlpos2 >= 12) {
					r.hlpos2 = -1;
				}
			} else {
				if (r.hlpos2 < 0) {
					r.hlpos2 = 12 + r.hlpos2;
				}
				r.hlpos2 = r.hlpos2 % 12;
			}
			
			// The highlight grows from 0 at 15 segments before the roller to 1 at 5 before,
			// multiplied by how close the player is laterally to either hit tile.
			float hlCoeff = (segment + OBSTACLE_TRACE_HL_OFFSET + OBSTACLE_TRACE_HL_LEN - r.segment) / OBSTACLE_TRACE_HL_LEN;
			if (hlCoeff > 1.0f) { hlCoeff = 1.0f; }
			
			float coeff1 = 0.0f;
			float coeff2 = 0.0f;
			if (r.hitpos1 >= 0) {
				coeff1 = proximityCoeff(r.hitpos1, currentPos);
			}
			if (r.hitpos2 >= 0) {
				coeff2 = proximityCoeff(r.hitpos2, currentPos);
			}
			
			r.hlCoeff = Math.max(coeff1, coeff2) * hlCoeff;
		}

		rollerShake = now - timestampStomp < rollerStillTime * 0.5f;
		
		int bouncersNum = bouncers.size();
		for (int i = 0 ; i < bouncersNum; ++i) {
			Bouncer b = (Bouncer)bouncers.elementAt(i);
			
			// The bounce offset follows a sine between 0 and BOUNCERS_OFFSET_MAX minus one segment
			// length, along the direction set by generateMesh. Its period is twice
			// bouncersVelocityCoeff, 1.7 s on normal.
			float dt = now - b.timestamp;
			
			// y(t) = sin(t)
			float coeff = (BOUNCERS_OFFSET_MAX - TunnelMesh.SEGMENT_LEN) * 
				(0.5f * (float)Math.sin(Math.PI * dt / difficultySettings.bouncersVelocityCoeff) + 0.5f);

			b.t.x = b.dir.x * coeff;
			b.t.y = b.dir.y * coeff;
			b.t.z = b.dir.z * coeff;
			
			// calculate hightlight
			float hlCoeff = (segment + OBSTACLE_TRACE_HL_OFFSET + OBSTACLE_TRACE_HL_LEN - b.segment) / OBSTACLE_TRACE_HL_LEN;
			if (hlCoeff > 1.0f) { hlCoeff = 1.0f; }
			
			// The highlight tracks the tile the bouncer blocks, as in testHit. That is its own
			// tile near rest, or the opposite tile near the far end when that tile exists, with a
			// ramp just outside those bands.
			float len = b.t.length();
			
			if (len < 0.75f * TunnelMesh.SEGMENT_LEN)
			{
				hlCoeff *= proximityCoeff(b.position, currentPos);
			}
			else if (len > BOUNCERS_OFFSET_MAX - 0.75 * TunnelMesh.SEGMENT_LEN)
			{
				if (TunnelMesh.PART_INNER_TUBE == tunnel.getCurrentPartType()) {
					hlCoeff *= proximityCoeff((b.position + 6) % 12, currentPos);
				} else {
					hlCoeff = 0.0f;
				}
			}
			else if (len < TunnelMesh.SEGMENT_LEN)
			{
				hlCoeff *= (4.0f * (TunnelMesh.SEGMENT_LEN - len) * proximityCoeff(b.position, currentPos));
			}
			else if (len > BOUNCERS_OFFSET_MAX - TunnelMesh.SEGMENT_LEN)
			{
				if (TunnelMesh.PART_INNER_TUBE == tunnel.getCurrentPartType()) {
					hlCoeff *= (4.0f * (len - BOUNCERS_OFFSET_MAX + 12) * proximityCoeff((b.position + 6) % 12, currentPos));
				} else {
					hlCoeff = 0.0f;
				}
			}
			else
			{
				hlCoeff = 0.0f;
			}
			
			b.hlCoeff = hlCoeff;
		}
		
		// update tunnel colors or HSV :)
		if (ZONE_HUE_SHIFT != zone) {
			updateColors();
		} else {
			updateHueShiftColors(now);
		}
		
		// handle entering zones
		handleZones();
		
		// test state of bonuses
		if (bonusActivated) {
			// A fired bonus is consumed here whatever its type. Zone end acts only during a zone,
			// pushing zoneAnim to ZONE_DURATION so handleZones ends the zone once zoneAnim passes
			// it.
			bonusActivated = false;
			
			switch (playerState.getBonus()) {
			case PlayerState.BONUS_FREEZ:
				freezAnim = 0.0f;
				freezed = true;
				scheduleFlash(FLASH_FREEZ);
				playSoundAndVibrate("freez", 100);
				break;
			case PlayerState.BONUS_ZONE_END:
				if (ZONE_NONE != zone) {
					zoneAnim = ZONE_DURATION;
					playSoundAndVibrate("fold", 100);
				}
				break;
			case PlayerState.BONUS_QUAKE:
				scheduleFlash(FLASH_QUAKE);
				// destroy all objects, at most MAX_EXPLOSIONS_IN_QUAKE of them explode
				int explosions = 0;
				
				for (int i = 0; i < obstacles.size(); ++i) {
					Obstacle o = (Obstacle)obstacles.elementAt(i);
					if (explosions < MAX_EXPLOSIONS_IN_QUAKE) {
						// explode
						++ explosions;

						omm.explode(o.type, now, eye, o.color, 0);
					}
				}
				// clear all obstacles
				obstacles.removeAllElements();
				omm.clear();
				
				// explode rollers
				for (int i = 0 ; i < rollers.size(); ++i) {
					Roller r = (Roller)rollers.elementAt(i);
					if (explosions < MAX_EXPLOSIONS_IN_QUAKE) {
						++ explosions;
						omm.addExplosion(ObstacleMeshManager.OBSTACLE_CUBE, now, eye, OBSTACLE_TRACE_HL_COLOR, r.vertices);
					}
				}

				// explode bouncers
				for (int i = 0 ; i < bouncers.size(); ++i) {
					Bouncer r = (Bouncer)bouncers.elementAt(i);
					if (explosions < MAX_EXPLOSIONS_IN_QUAKE) {
						++ explosions;
						omm.addExplosion(ObstacleMeshManager.OBSTACLE_CUBE, now, eye, OBSTACLE_TRACE_HL_COLOR, r.vertices);
					}
				}
				
				rollers.removeAllElements();
				bouncers.removeAllElements();
				
				// play sound
				playSoundAndVibrate("shockwave", 300);
				break;
			}
			
			playerState.updateBonus(PlayerState.BONUS_NONE);
		}
		
		// Expiry is checked against real time. Mover timestamps then move forward by the freeze's
		// real duration.
		if (freezed && freezAnim > FREEZ_DURATION) {
			scheduleFlash(FLASH_FREEZ_END);
			freezed = false;
			
			for (int i = 0; i < rollers.size(); ++ i) {
				 ((Roller)rollers.elementAt(i)).timestamp += freezAnim;
			}
			
			for (int i = 0 ; i < bouncers.size(); ++i) {
				 ((Bouncer)bouncers.elementAt(i)).timestamp += freezAnim;
			}
		}
		
		// update tunnel geometry (does nothing if geometry dosen't needs to be modified/blend)
		updateTunnel();

		// Uploads the recolored and morphed vertex data, after the color and morph steps above.
		tunnel.updateVBO();
		
		return true;
	}
	
	/**
	 * Drives the part cycle from segment - changeSegment. For the first 100 segments the part is
	 * fixed; for the next 30 the tunnel morphs toward the next type when it differs. Past 130 the
	 * morph completes, changeSegment advances by 130 and a new next type is drawn. With
	 * changeSegment 0, segment 115 gives morphFactor 0.5 and morph(128).
	 */
	private void updateTunnel() {
		int seg = (int)(segment - changeSegment);
		
		isMorphing = false; // by default
		
		if (seg > PART_TYPE_LENGTH) {
			if (seg <= PART_TYPE_LENGTH + PART_MORPH_LENGTH) {
				if (tunnel.getCurrentPartType() != tunnel.getNextPartType()) { 
					// morph initially
					isMorphing = true;
					morphFactor = Math.min(1.0f, (segment - PART_TYPE_LENGTH - changeSegment) / PART_MORPH_LENGTH);
					morph((int)(256.0f * morphFactor));
				}
			} else {
				// just copy
				if (tunnel.getCurrentPartType() != tunnel.getNextPartType()) {
					morph(256);
				}
				
				changeSegment += (PART_TYPE_LENGTH + PART_MORPH_LENGTH);
				
				// generate next type
				tunnel.setNextPartType((generateNextPartType()));
				
				// changeSegmentNoFlat records the start of the latest cycle whose current part is
				// not flat; updateBandBlend times the bands from it.
				if (TunnelMesh.PART_FLAT != tunnel.getCurrentPartType()) 
				{
					changeSegmentNoFlat = changeSegment;
				}
			}
		}

		updateBandBlend();
	}
	
	/**
	 * Sets flatBandsAlpha, which pulses between 0.5 and 1.0 with sin(0.4 * len) while bands show.
	 * Bands show on a flat part, fade in over 5 segments from 20 segments before a morph into a
	 * flat part, and fade out during a morph away from one.
	 */
	private void updateBandBlend() {
		flatBandsAlpha = 0.0f;
		
		// as your see on that strange code here checks if there is a flat change segment
		int seg = (int)(segment - changeSegmentNoFlat);
		
		float len = segment - changeSegmentNoFlat - PART_TYPE_LENGTH + BANDS_RENDERING_ADVANCE;
		float lenCoeff = 0.4f;
		
		if (seg > PART_TYPE_LENGTH - BANDS_RENDERING_ADVANCE && seg <= PART_TYPE_LENGTH + PART_MORPH_LENGTH) {
			if (tunnel.getCurrentPartType() != tunnel.getNextPartType()) {
				if (TunnelMesh.PART_FLAT == tunnel.getNextPartType()) {
					// fade bands in
					float coeff = Math.min(1.0f, (len) / BANDS_RENDERING_BLEND);
					
					flatBandsAlpha = (0.5f + 0.25f * ((float)Math.sin(lenCoeff * len) + 1.0f)) * coeff;
				} else if (TunnelMesh.PART_FLAT == tunnel.getCurrentPartType()) { // removing from current part
					float coeff = 1.0f - Math.min(1.0f, 
							(len + BANDS_RENDERING_ADVANCE + PART_MORPH_LENGTH - BANDS_RENDERING_BLEND) / BANDS_RENDERING_BLEND);
					flatBandsAlpha = (0.5f + 0.25f * ((float)Math.sin(lenCoeff * len) + 1.0f)) * coeff;
				}
			} else {
				if (TunnelMesh.PART_FLAT == tunnel.getCurrentPartType()) {
					flatBandsAlpha = 0.5f + 0.25f * ((float)Math.sin(lenCoeff * len) + 1.0f); 
				}
			}
		}
		else
		{
			if (TunnelMesh.PART_FLAT == tunnel.getCurrentPartType()) {
				flatBandsAlpha = 0.5f + 0.25f * ((float)Math.sin(lenCoeff * len) + 1.0f); 
			}
		}
	}
	
	/**
	 * Chooses the part that follows the one now queued as next. After flat it is inner or outer
	 * tube with equal odds, except that following an outer-tube cycle the inner tube first gets a
	 * 50% chance, 75% in total. After an inner tube it is flat or inner again with equal odds;
	 * after an outer tube it is always flat.
	 */
	private int generateNextPartType() {
		int nextPart;
		
		if (TunnelMesh.PART_FLAT == tunnel.getNextPartType()) {
			if (wasOuterPart && rng.nextInt(2) == 0) {
				nextPart = TunnelMesh.PART_INNER_TUBE;
				wasOuterPart = false;
			} else {
				if (rng.nextInt(2) != 0) {
					nextPart = TunnelMesh.PART_INNER_TUBE;
				} else {
					nextPart = TunnelMesh.PART_OUTER_TUBE;
				}
				wasOuterPart = (TunnelMesh.PART_OUTER_TUBE == nextPart);
			}
		} else if (TunnelMesh.PART_INNER_TUBE == tunnel.getNextPartType()) {
			if (rng.nextInt(2) != 0) {
				nextPart = TunnelMesh.PART_FLAT;
			} else {
				nextPart = TunnelMesh.PART_INNER_TUBE;
			}
		} else {
			nextPart = TunnelMesh.PART_FLAT;
		}
		
		return nextPart;
	}
	
	/**
	 * Morphs the tunnel to morphCoeff out of 256, then rebuilds every already generated static
	 * obstacle mesh from the new tile vertices, since omm builds its meshes from tile positions.
	 */
	private void morph(int morphCoeff) {
		tunnel.morph(morphCoeff);

		Debug.error("Morph implement me!");

		// recalculate all generated obstacle meshes
		omm.clear();
		int size = obstacles.size();
		for (int i = 0; i < size; ++i) {
			ObstacleBase o = (ObstacleBase)obstacles.elementAt(i);
			if (o.generated) {
				generateMesh(o);
			}
		}
	}
	
	/**
	 * Scratch colors for updateColors; allObstacles is refilled and sorted there on each call.
	 */
	private Color color = new Color();
	private Color baseTrackColor = new Color();
	private Vector allObstacles = new Vector();

	/**
	 * Sorts allObstacles by ascending segment in place using comb sort. The gap shrinks by a
	 * factor of about 1.247 per pass, and passes continue at gap 1 until none swaps; 10 elements
	 * use gaps 8, 6, 4, 3, 2 and 1.
	 */
	private void sortAllObstacles() {
		int size = allObstacles.size();

		int gap = size;
		boolean swapped = true;

		while (gap > 1 || swapped) {
			// update the gap value for a next comb
			if (gap > 1) {
				gap = (int) (gap / 1.247330950103979);
			}

			swapped = false;

			// a single comb over the input list
			for (int i = 0; gap + i < size; i++) {
				if (((ObstacleBase)allObstacles.elementAt(i)).segment - ((ObstacleBase)allObstacles.elementAt(i + gap)).segment > 0) {
					Object swap = allObstacles.elementAt(i);
					allObstacles.setElementAt(allObstacles.elementAt(i + gap), i);
					allObstacles.setElementAt(swap, i + gap);
					swapped = true;
				}
			}
		}
	}
	
	/**
	 * Repaints the tunnel's tile strips. It clears them to the base color, pulsing grey in the
	 * dark nebula, then paints a trace strip in front of each obstacle and roller within 25
	 * segments. Each strip tints toward the highlight color as the player nears the obstacle and
	 * lines up with its tile, and entries are visited farthest to nearest, so nearer strips are
	 * painted last.
	 */
	private void updateColors() {
		float currentPos = (1.0f - rawPosition) * 6.0f;
		int currentSeg = (int)segment;
		
		float beamCoeff = 0.0f;
		baseTrackColor.set(BASE_TRACK_COLOR);
		
		if (ZONE_NEBULA == zone) {
			float c = (float)(0.5 + 0.3 * Math.sin(zoneAnim * 5.0f));
			c = Math.min(1.0f, Math.max(0.0f, c));
			
			baseTrackColor.r = baseTrackColor.g = baseTrackColor.b = c;
			baseTrackColor.a = 1.0f;
		}
		
		tunnel.clearColor(baseTrackColor);
		
		// beamCoeff sets how strongly a beam's opposite-side strip shows. It is full in a steady
		// inner tube, fades out over the first quarter of a morph into a flat part, and fades in
		// over the second half of a morph out of one. It stays 0 whenever an outer tube is
		// involved.
		if (isMorphing) {
			if (TunnelMesh.PART_OUTER_TUBE != tunnel.getCurrentPartType() 
					&& TunnelMesh.PART_OUTER_TUBE != tunnel.getNextPartType()) 
			{
				if (TunnelMesh.PART_FLAT == tunnel.getNextPartType()) {
					beamCoeff = 1.0f - morphFactor * 4;
					beamCoeff = Math.max(0.0f, beamCoeff);
				} else {
					beamCoeff = morphFactor * 2 - 1.0f;
					beamCoeff = Math.max(0.0f, beamCoeff);
				}
			}
		} else {
			if (TunnelMesh.PART_INNER_TUBE == tunnel.getCurrentPartType()) {
				beamCoeff = 1.0f;
			}
		}
		
		allObstacles.removeAllElements();
		allObstacles.ensureCapacity(obstacles.size() + rollers.size());
		
		int obstaclesCount = obstacles.size();
		for (int i = 0; i < obstaclesCount; ++i) {
			allObstacles.addElement(obstacles.elementAt(i));
		}
		
		int rollersCount = rollers.size();
		for (int i = 0; i < rollersCount; ++i) {
			allObstacles.addElement(rollers.elementAt(i));
		}

		// sort by segment
		sortAllObstacles();

		int allObstaclesCount = obstaclesCount + rollersCount;
		for (int i = allObstaclesCount - 1; i >= 0; --i) {
			ObstacleBase base = (ObstacleBase)allObstacles.elementAt(i);

			// calculate proximity coeff to obstacle
			if (base.segment - currentSeg <= OBSTACLE_TRACE_LEN) {
				// The strip runs from 25 segments before the obstacle, clamped to the tunnel
				// start, up to the obstacle's ring. For example, an obstacle at segment 100 with
				// the player at 80 starts its strip at 75 and blends it at 0.5 (5 of 10 segments).
				// It has no highlight yet, since (80 + 15 - 100) / 10 clamps to 0.
				int endseg = Math.max(0, base.segment - OBSTACLE_TRACE_LEN - startingSegment);
				float offset = segment - (base.segment - OBSTACLE_TRACE_LEN);
				float blendCoeff = Math.min(1.0f,  offset / OBSTACLE_TRACE_BLEND);
				
				// highlight params
				float hlCoeff = Math.max(0.0f, 
						Math.min(1.0f, (segment + OBSTACLE_TRACE_HL_OFFSET + OBSTACLE_TRACE_HL_LEN - base.segment) / OBSTACLE_TRACE_HL_LEN));

				// case by case process Obstacle (bricks/walls) and Movable (rollers)
				if (CLASS_Obstacle == base._getClass()) {
					Obstacle o = (Obstacle)base;
					
					// In the nebula the strip is the base color tinted by the highlight alone.
					// Elsewhere the obstacle color is tinted first and then faded in from the base
					// color.
					if (ZONE_NEBULA == zone) {
						Color.blend(baseTrackColor, OBSTACLE_TRACE_HL_COLOR, 
								blendCoeff * hlCoeff * proximityCoeff(o.position, currentPos), color);
						// mix with background color
					} else {
						Color.blend(o.color, OBSTACLE_TRACE_HL_COLOR, hlCoeff * proximityCoeff(o.position, currentPos), color);
						Color.blend(baseTrackColor, color, blendCoeff, color);
					}
					
					tunnel.fillColorStrip(endseg, o.segment - startingSegment, o.position, color);
					
					if (ObstacleMeshManager.OBSTACLE_BEAM == o.type) {
						// fill second band if necesary
						if (beamCoeff > 0.0f) {
							int pos = (o.position + 6) % 12;
							if (ZONE_NEBULA == zone) {
								Color.blend(baseTrackColor, OBSTACLE_TRACE_HL_COLOR, 
										blendCoeff * hlCoeff * proximityCoeff(pos, currentPos), color);
								// mix with background color
							} else {
								Color.blend(o.color, OBSTACLE_TRACE_HL_COLOR, hlCoeff * proximityCoeff(pos, currentPos), color);
								Color.blend(baseTrackColor, color, blendCoeff, color);
							}

							tunnel.blendColorStrip(endseg, o.segment - startingSegment, pos, color, beamCoeff);
						}
					}
				} else {
					// A roller's strip moves from its tile to the next as it rolls: the current
					// tile fades by the roll fraction while the target tile gains it.
					Roller r = (Roller)base;
					
					// update variables
					float coeff = Math.abs(r.angle / (PART_INNER_ANGLE[tunnel.getCurrentPartType()] - 90.0f)); 
					
					if (r.hlpos1 >= 0) {
						int pos = r.hlpos1;
						
						if (ZONE_NEBULA == zone) {
							Color.blend(baseTrackColor, OBSTACLE_TRACE_HL_COLOR, 
									blendCoeff * hlCoeff * proximityCoeff(pos, currentPos), color);
							// mix with background color
						} else {
							Color.blend(r.color, OBSTACLE_TRACE_HL_COLOR, hlCoeff * proximityCoeff(pos, currentPos), color);
							Color.blend(baseTrackColor, color, blendCoeff, color);
						}

						tunnel.blendColorStrip(endseg, r.segment - startingSegment, pos, color, 1.0f - coeff);
					}

					if (r.hlpos2 >= 0) {
						int pos = r.hlpos2;
						
						if (ZONE_NEBULA == zone) {
							Color.blend(baseTrackColor, OBSTACLE_TRACE_HL_COLOR, 
									blendCoeff * hlCoeff * proximityCoeff(pos, currentPos), color);
							// mix with background color
						} else {
							Color.blend(r.color, OBSTACLE_TRACE_HL_COLOR, hlCoeff * proximityCoeff(pos, currentPos), color);
							Color.blend(baseTrackColor, color, blendCoeff, color);
						}

						tunnel.blendColorStrip(endseg, r.segment - startingSegment, pos, color, coeff);
					}
				}
			}
		}
	}
	
	/**
	 * Each of the 12 columns swings between its two rainbow colors with a cosine at its own 0.6 to
	 * 1.0 cycles per second of now. The result is darkened to 80% and fills the whole tunnel
	 * length.
	 */
	private void updateHueShiftColors(float now) {
		for (int i = 0; i < 12; ++i) {
			float coeff = 0.5f * (float)Math.cos(2 * Math.PI * now * hueShiftCycle[i]) + 0.5f;
			Color.blend(hueShiftFrom[i], hueShiftTo[i], coeff, hueShift[i]);
			
			hueShift[i].a *= 0.8f;
			hueShift[i].r *= 0.8f;
			hueShift[i].g *= 0.8f;
			hueShift[i].b *= 0.8f;
		}
		
		// update color
		for (int i = 0; i < 12; ++i) {
			tunnel.fillColorStrip(0, TunnelMesh.SEGMENTS, i, hueShift[i]);
		}
	}
	
	/**
	 * Lateral closeness of the player at pos, in tile units, to the center of tile obstaclePos. A
	 * distance d beyond 1.25 gives 0; otherwise the result is min(1, sqrt(1.25 - d)), and tiles 0
	 * and 11 also measure across the wrap. For example, d = 0 gives 1, d = 0.5 gives 0.87 and d =
	 * 1.25 gives 0.
	 */
	private float proximityCoeff(int obstaclePos, float pos) {
		float coeff;
		
		if (0 == obstaclePos) {
			coeff = Math.min(Math.abs(0.5f - pos),
					Math.abs(12 + 0.5f - pos));
		} else if (11 == obstaclePos) {
			coeff = Math.min(Math.abs(-0.5f - pos),
					Math.abs(11 + 0.5f - pos));
		} else {
			coeff = Math.abs(obstaclePos + 0.5f - pos);
		}
		
		if (coeff > 1.25) {
			coeff = 0.0f;
		} else {
			coeff = Math.min(1.0f, (float)Math.sqrt(1.25f - coeff));
		}
		
		return coeff;
	}

	/**
	 * Starts a three-tick warning toward target unless a zone or a countdown is already active,
	 * and draws the two random phases the gravity well uses.
	 */
	private void enterZone(int target) {
		if (ZONE_NONE == zone && zoneCountDown < 0) {
			zoneCountDown = ZONE_COUNTDOWN_COUNT;
			zoneAnim = 0.0f;
			targetZone = target;
			
			zoneCoeff1 = (float)(2 * Math.PI * rng.nextDouble());
			zoneCoeff2 = (float)(2 * Math.PI * rng.nextDouble());
			scheduleFlash(FLASH_ZONE);
			playSoundAndVibrate("warning", 50);
		}
	}
	
	/**
	 * During the warning, each time zoneAnim passes one second the countdown ticks with a flash,
	 * and at zero the target zone becomes active. Hue shift then draws fresh colors and
	 * frequencies per column. An active zone ends once zoneAnim exceeds ZONE_DURATION, and the
	 * next trigger ring is scheduled about 200 segments ahead plus a random offset.
	 */
	private void handleZones() {
		if (zoneCountDown > 0) {
			if (zoneAnim > 1.0f) {
				--zoneCountDown;
				zoneAnim = 0.0f;
				scheduleFlash(FLASH_ZONE);
				
				if (0 == zoneCountDown) {
					zone = targetZone;
					zoneCountDown = -1;
					
					// handle entering zone
					if (ZONE_HUE_SHIFT == zone) { // shift color
						Rainbow rainbow = getRainbow(rng);
						for (int i = 0; i < 12; ++i) {
							rainbow.getColor(hueShiftFrom[i]);
							rainbow.getColor(hueShiftTo[i]);
							
							hueShiftCycle[i] = (float)(rng.nextDouble() * 0.4 + 0.6);
						}
					} else if (ZONE_PLASMA == zone) {
						Debug.error("reset particles");
						
						lastEmitSeg = startingSegment;
					}
				}
			}
		} else if (ZONE_NONE != zone && zoneAnim > ZONE_DURATION) {
			// exit from current zone
			if (ZONE_PLASMA == zone) {
				removeAllEmitters();
			} else if (ZONE_GRAVITY == zone) {
			}
			
			scheduleFlash(FLASH_ZONE);
			zone = ZONE_NONE;
			zoneAnim = 0.0f;
			zoneSegNext = startingSegment + (rng.nextInt() % ZONE_GEN_INTERVAL_SEGMENTS) + ZONE_GEN_INTERVAL_SEGMENTS;
		}
	}
	
	/**
	 * A pickup while a bonus is already held is ignored, without sound.
	 */
	private void addBonus(int type) {
		// cannot hold more than one
		if (PlayerState.BONUS_NONE == playerState.getBonus()) {
			playerState.updateBonus(type);
			playSoundAndVibrate("bonusup", 200);
		}
	}
	
	/**
	 * Sound and flash play only below MAX_SHIELDS; updateShields(1) is called either way.
	 */
	private void addShield() {
		if (playerState.getShields() < PlayerState.MAX_SHIELDS) {
			playSoundAndVibrate("shieldup", 100);
			scheduleFlash(FLASH_SHIELD);
		}

		playerState.updateShields(1);
	}
	
	/**
	 * All or nothing: when fewer than count shields are held, for example one shield against a
	 * beam, it returns false and keeps them.
	 */
	private boolean removeShields(int count) {
		if (playerState.getShields() >= count) {
			playerState.updateShields(-count);
			return true;
		}
		
		return false;
	}

	/**
	 * Per obstacle type, how many leading obstacles removeAll dropped; these counts are passed to
	 * omm.remove.
	 */
	private int[] toRemove = new int[3];
	
	/**
	 * Drops movers whose ring is at or behind the tunnel start. The index steps back after each
	 * removal so the next element is not skipped.
	 */
	private void removeOutside(Vector v) {
		for (int i = 0; i < v.size(); ++ i) {
			Movable m = (Movable)v.elementAt(i);
			if (m.segment <= startingSegment) {
				v.removeElementAt(i);
				-- i;
			}
		}
	}

	/**
	 * Trims content that scrolled out. Static obstacles go from the front of the list, which must
	 * be in ascending segment order, followed by the matching mesh count per type in omm. Movers
	 * come next, then the leading run of spots at or behind startingSegment, with the rest shifted
	 * down.
	 */
	private void removeAll() {
		for (int i = 0; i < toRemove.length; ++i) {
			toRemove[i] = 0;
		}
		
		while (!obstacles.isEmpty()) {
			Obstacle o = (Obstacle)obstacles.firstElement();

			if (o.segment <= startingSegment) {
				toRemove[o.type] += 1;
				obstacles.removeElementAt(0);
			} else {
				break;
			}
		}

		for (int i = 0; i < toRemove.length; ++i) {
			omm.remove(i, toRemove[i]);
		}

		removeOutside(rollers);
		removeOutside(bouncers);
		
		int removedCount = 0;
		int i = 0;
		int count = spotsCount;
		
		for ( ; i < count; ++ i) {
			if ((spots[i] & SPOT_SEGMENT_MASK) <= startingSegment) {
				++ removedCount;
			} else {
				break;
			}
		}
		
		if (removedCount > 0) {
			for (int i1 = 0; i1 < spotsCount - removedCount; ++ i1) {
				spots[i1] = spots[i1 + removedCount];
			}
			
			spotsCount -= removedCount;
		}
	}
	
	/**
	 * Fills newly visible rings at the far end. It builds meshes for items added before their ring
	 * existed, tries obstacles from lastGeneratorSegment up to five rings before the tunnel end,
	 * then places spots. At startingSegment 900 the frequency is 12 - 3 = 9, so segments divisible
	 * by 9 get a try unless obstacleGeneratorLock skips it; generate returns the next lock count.
	 */
	private void generateAll(float now) {
		if (ZONE_PLASMA == zone) {
			Debug.error("generate all remove emiters");
		}
		
		generateIfNeeded(obstacles);
		generateIfNeeded(rollers);
		generateIfNeeded(bouncers);
		
		// calculate generator frequency
		int obstacleGeneratorFreq = GENERATOR_FREQ - (startingSegment / 300);
		obstacleGeneratorFreq = Math.max(GENERATOR_FREQ_MIN, obstacleGeneratorFreq);

		for (int i = lastGeneratorSegment; i < startingSegment + TunnelMesh.SEGMENTS - 5; ++i) {
			if (0 == (i % obstacleGeneratorFreq)) {
				if (obstacleGeneratorLock > 0) {
					--obstacleGeneratorLock;
				} else {
					// nonMorphPos holds for segments more than 30 before the current part's morph
					// starts, and outsidePos additionally needs a part other than the inner tube.
					boolean nonMorphPos =  i < changeSegment + PART_TYPE_LENGTH - PART_MORPH_LENGTH;
					boolean outsidePos = nonMorphPos && (TunnelMesh.PART_INNER_TUBE != tunnel.getCurrentPartType());
					int level = (startingSegment / SEGMENTS_PER_LEVEL);
					obstacleGeneratorLock = generate(rng, now, i, level, !difficultySettings.pure && nonMorphPos, outsidePos);
				}
			}
		}
		
		lastGeneratorSegment = startingSegment + TunnelMesh.SEGMENTS - 5;
		
		// generate bonuses
		generateSpots();
	}	
	
	/**
	 * Places rows of pickup spots every 36 segments, shrinking to 24 as the run goes on, up to
	 * three rings before the tunnel end. A row holds 1 to 3 spots spaced 12 / count tiles apart
	 * from a random tile, with more spots possible every 450 segments. When the next zone segment
	 * is in view, a ring of 12 one-segment zone spots goes there and zoneSegNext is parked at
	 * Integer.MAX_VALUE.
	 */
	private void generateSpots() {
		// calculate frequency
		int generatorFreq = GENERATOR_FREQ - (startingSegment / 300);
		generatorFreq = 3 * Math.max(GENERATOR_FREQ_MIN, generatorFreq);
		
		// calculate count
		int count = (int)((1 + (startingSegment / 450)) * rng.nextDouble()); 
		count = Math.min(3, 1 + count);
		int increment = 12 / count;
		
		// generate
		while (nextSpotGen < startingSegment + TunnelMesh.SEGMENTS - 3) {
			// choose position
			int pos = (int)(12.0 * rng.nextDouble());
			
			int i = 0;
			int currentPos = pos;
			for ( ; i < count; ++i) {
				 boolean quake = false;
				 int p = currentPos % 12;
				 int type = SPOT_TYPE_SHIELD;
				 
				 // Outside pure mode a spot may be a quake, 1 in 10 early and 1 in 5 after segment
				 // 750. From segment 300 a non-quake spot becomes freeze or zone end with 1 in 6
				 // odds each, and otherwise stays a shield.
				 if (!difficultySettings.pure) {
					 
					 if (nextSpotGen > 750) {
						 quake = ((0 == (rng.nextInt() % 5)) ? true : false);
					 } else {
						 quake = ((0 == (rng.nextInt() % 10)) ? true : false);
					 }
			
					 if (!quake) {
						 if (nextSpotGen > 300) {
							 // choose between
							 int v = (int)(6 * rng.nextDouble());
							 if (0 == v) {
								 type = SPOT_TYPE_FREEZ;
							 } else if (1 == v) {
								 type = SPOT_TYPE_ZONE_END;
							 }
						 }
					 } else {
						 type = SPOT_TYPE_QUAKE;
					 }
				 }
				 
				 // The segment fills the low 18 bits, so nextSpotGen must stay below 262144.
				 int spot = (type << SPOT_TYPE_SHIFT) | SHIELD_SPOT_LEN << SPOT_LEN_SHIFT | (p << SPOT_POSITION_SHIFT) | nextSpotGen;
				 spots[spotsCount++] = spot;
				 currentPos += increment;
			}
			
			nextSpotGen += generatorFreq;
		}
		
		// check or generate zone spot
		if (zoneSegNext > startingSegment && zoneSegNext < startingSegment + TunnelMesh.SEGMENTS) {
			int type = generateZoneSpotType();
			if (type >= 0) {
				for (int i = 0; i < 12; ++i) {
					int spot = (type << SPOT_TYPE_SHIFT) | (1 << SPOT_LEN_SHIFT) | (i << SPOT_POSITION_SHIFT) | zoneSegNext;
					spots[spotsCount++] = spot;
				}

				zoneSegNext = Integer.MAX_VALUE;
			} else {
				zoneSegNext = startingSegment + (int)(ZONE_GEN_INTERVAL_SEGMENTS * rng.nextDouble()) + ZONE_GEN_INTERVAL_SEGMENTS;
			}
		}
	}
	
	/**
	 * Pure mode returns blackout half the time and -1 otherwise, meaning no zone this time. Other
	 * modes pick one of the five zone types 5 to 9 uniformly.
	 */
	private int generateZoneSpotType() {
		if (difficultySettings.pure) {
			// only blackout zones, half of the time
			if (0 != (rng.nextInt() & 1)) {
				return FIRST_ZONE_SPOT_TYPE + 0;
			} else {
				return -1;
			}
		} else {
			// for other difficulties chose a random type
			return FIRST_ZONE_SPOT_TYPE + (int)(5 * rng.nextDouble());
		}
	}
	
	/**
	 * Builds meshes for items registered beyond the tunnel's last usable ring once scrolling
	 * brings them in range.
	 */
	private void generateIfNeeded(Vector v) {
		int size = v.size();
		for (int i = 0; i < size; ++ i) {
			ObstacleBase o = (ObstacleBase)v.elementAt(i);
			if (!o.generated) {
				if (o.segment < startingSegment + TunnelMesh.SEGMENTS - 1) {
					generateMesh(o);
				}
			}
		}
	}
	
	/**
	 * Registers a static obstacle by absolute segment and tile, building its mesh now if its ring
	 * lies inside the tunnel. removeAll drops obstacles only from the front, so they must be added
	 * in ascending segment order.
	 */
	public void addObstacle(int type, int segment, int position, Color color) {
		Obstacle o = new Obstacle();
		obstacles.addElement(o);

		o.type = type;
		o.segment = segment;
		o.position = position;
		o.color.set(color);
		o.generated = false;

		if (o.segment < startingSegment + TunnelMesh.SEGMENTS - 1) {
			generateMesh(o);
		}
	}
	
	/**
	 * Registers a roller that starts rolling at timestamp in direction dir and initially blocks
	 * only its own tile.
	 */
	public void addRoller(int segment, int position, float timestamp, Color color, boolean dir) {
		Roller o = new Roller();
		rollers.addElement(o);
		
		o.segment = segment;
		o.position = position;
		o.angle = 0.0f;
		o.dir = dir;
		o.color.set(color);
		o.generated = false;
		o.timestamp = timestamp;
		o.hitpos1 = position;
		o.hitpos2 = -1;
		
		if (o.segment < startingSegment + TunnelMesh.SEGMENTS - 1) {
			generateMesh(o);
		}
	}
	
	/**
	 * Registers a bouncer whose bounce phase is measured from timestamp; its mesh is built now if
	 * its ring lies inside the tunnel.
	 */
	public void addBouncer(int segment, int position, float timestamp, Color color) {
		Bouncer o = new Bouncer();
		bouncers.addElement(o);
		
		o.segment = segment;
		o.position = position;
		o.color.set(color);
		o.generated = false;
		o.timestamp = timestamp;
		
		if (o.segment < startingSegment + TunnelMesh.SEGMENTS - 1) {
			generateMesh(o);
		}
	}
	
	/**
	 * Dispatches on the class tag to the matching mesh builder.
	 */
	private void generateMesh(ObstacleBase o) {
		switch (o._getClass()) {
		case CLASS_Obstacle: generateMesh((Obstacle)o); break;
		case CLASS_Bouncer: generateMesh((Bouncer)o); break;
		case CLASS_Roller: generateMesh((Roller)o); break;
		default:
			Debug.error("Invalid obstacle class");
		}
	}
	
	/**
	 * Four tile corner vertices filled by tunnel.getTileVertices for the mesh builders.
	 */
	private Vector3f[] base = new Vector3f[] { 
			new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f() };
	
	/**
	 * Builds the bouncer's cube on its tile; the vector createCubeMesh returns becomes the bounce
	 * direction.
	 */
	private void generateMesh(Bouncer b) {
		// generate cube
		final float[] vertices = b.vertices;

		tunnel.getTileVertices(b.segment - startingSegment, b.position, base);
	
		b.dir.set(ObstacleMeshManager.createCubeMesh(vertices, base, TunnelMesh.SEGMENT_LEN));
		
		b.generated = true;
	}
	
	/**
	 * Builds the roller's cube and its pivot. With dir false it turns about the edge through
	 * vertex 0 with axis vertex 0 minus vertex 2; with dir true, about vertex 1 with axis vertex 1
	 * minus vertex 3.
	 */
	private void generateMesh(Roller r) {
		final float[] vertices = r.vertices;
		
		tunnel.getTileVertices(r.segment - startingSegment, r.position, base);
		
		ObstacleMeshManager.createCubeMesh(vertices, base, TunnelMesh.SEGMENT_LEN);

		// rotation origin and axis depend on the roll direction
		float originx, originy, originz;
		
		if (!r.dir) {
			originx = vertices[0];
			originy = vertices[1];
			originz = vertices[2];
			r.axis.set(originx - vertices[6], 
					originy - vertices[7],
					originz - vertices[8]);
		} else {
			originx = vertices[3];
			originy = vertices[4];
			originz = vertices[5];
			r.axis.set(originx - vertices[9], 
					originy - vertices[10],
					originz - vertices[11]);
		}
		r.origin.set(originx, originy, originz);

		r.generated = true;
	}
	
	/**
	 * Adds the obstacle's mesh to omm on its tile. Beams use their own fixed size instead of the
	 * segment length.
	 */
	private void generateMesh(Obstacle o) {
		float size = TunnelMesh.SEGMENT_LEN;
		tunnel.getTileVertices(o.segment - startingSegment, o.position, base);
		
		if (ObstacleMeshManager.OBSTACLE_BEAM == o.type) {
			size = 2.0f * (float)Math.sin(1.3089969389957472);
		}

		omm.add(o.type, base, o.color, size);
		o.generated = true;
	}
	
	private void removeAllEmitters() {
		Debug.error("remove all emitters");
	}

	/**
	 * Default difficulty; setDifficulty changes it, and init copies the matching settings.
	 */
	private int difficulty = DIFFICULTY_CASUAL;
	private DifficultySettings difficultySettings = DIFFICULTIES[difficulty];

	private int gameState;
	/**
	 * Timers in seconds. startingAnim drives the countdown, mainAnim is race time slowed by
	 * freeze, and stateChangeAnim measures time since the last pause or game over.
	 */
	private float startingAnim;
	private float mainAnim;
	private float stateChangeAnim; // menu hide/display
	private float exitingAnim;
	private StartLight[] startingLights = new StartLight[3];

	// camera animation and rendering params
	private Vector3f eye = new Vector3f();
	
	// roll
	private float effectiveRoll; //current roll

	/**
	 * Absolute segment of the tunnel mesh's first ring; every ring index passed to the tunnel is
	 * relative to it.
	 */
	private int startingSegment; // current starting segment

	private boolean isMorphing;
	private float morphFactor;
	/**
	 * changeSegment is where the current part cycle began; changeSegmentNoFlat is the start of the
	 * latest cycle whose part was not flat.
	 */
	private int changeSegment;
	private int changeSegmentNoFlat;
	private boolean wasOuterPart;
	private float flatBandsAlpha;

	// segment
	private float segment;

	// input state
	private float rawPosition;
	private PlayerState playerState;

	/**
	 * zone is the active zone and targetZone the one being counted down to. zoneCountDown is -1
	 * when idle and counts from 3 down to 0 during the warning.
	 */
	private int zone;
	private int targetZone;
	private int zoneCountDown;
	private float zoneCoeff1, zoneCoeff2;
	private float zoneAnim;

	private float freezAnim;
	private boolean freezed;
	
	// accelerometer
	private float value;
	private float zeroPoint;
	private float inclination; // the only axis we use
	/**
	 * Sideways push of the gravity well, 0 outside it; it also skews the camera's aspect ratio.
	 */
	private float gravity;

	/**
	 * Number of upcoming generator slots to skip, as returned by generate.
	 */
	private int obstacleGeneratorLock;
	private int lastGeneratorSegment;
	
	private static final int SPOTS_CAPACITY = 100;
	/**
	 * Packed spots laid out by the SPOT_ constants, held in the first spotsCount entries in
	 * generation order.
	 */
	private int[] spots = new int[SPOTS_CAPACITY];
	private int[] spotIndices = new int[4]; 
	private int[] spotStripsLen = new int[1];
	private float spotsAnim;
	private int spotsCount;
	private int nextSpotGen;
	/**
	 * Absolute segment of the next zone trigger ring; it is Integer.MAX_VALUE while a trigger is
	 * placed or a zone runs.
	 */
	private int zoneSegNext;

	// if starting menu item is selected. Then we must hide hud.
	private boolean exiting;

	private boolean restarting;

	private boolean bonusActivated;

	private float timestampStomp;
	private float rollerStillTime;
	private boolean rollerShake;

	private boolean leftPressed;
	private boolean rightPressed;

	// flash stuff
	private FlashData flash;
	private float flashAnim;

	private boolean touchDown;
	private float touchX, touchY;

	/**
	 * Screen size, static so the static drawing helpers can use it, and float so divisions such as
	 * the aspect ratio keep their fractions.
	 */
	private static float width;
	private static float height;

	private float[] camMatrix = new float[16];
	private Transform camTransform = new Transform();
	private Camera camera = new Camera();

	private Transform objTransform = new Transform();
	private Camera parallelCamera;
	private Transform parallelCameraTransform;
	/**
	 * Static obstacles in ascending segment order, then rollers and bouncers; each is removed once
	 * its ring is at or behind startingSegment.
	 */
	private Vector obstacles = new Vector();
	private Vector rollers = new Vector();
	private Vector bouncers = new Vector();

	private Background background;
	private Appearance appearance;
	private CompositingMode compMode;
	private Appearance spotAppearance;
	private CompositingMode spotCompMode;
	private PolygonMode spotPolyMode;
	private Fog fog;
	/**
	 * Static like the quad buffers, so drawQuad2d and drawTex work without a Game reference once
	 * setup has run.
	 */
	private static Appearance appearance2D;
	private Appearance additiveQuadAppearance;
	private Appearance mixQuadAppearance;

	private static SpeedXMIDlet midlet;
	private TunnelMesh tunnel;

	private Random rng;

	private int lastEmitSeg;
	private Color[] hueShiftFrom;
	private Color[] hueShiftTo;
	private Color[] hueShift;
	private float[] hueShiftCycle;
	private Color black = new Color(0.0f, 0.0f, 0.0f, 0.0f);
	private Texture2D[] spotTexs = new Texture2D[4];

	private ObstacleMeshManager omm;

	private GameOverDialog gameOverDialog;
	private PauseMenuDialog pauseMenuDialog;

	// tutorials
	private int tutorialStage;
	/**
	 * tutorialStage indexes TUTORIAL_DISPLACEMENTS and picks the tutorial_N texture, numbered from
	 * 1.
	 */
	private float tutorialStageTimer;
	private float tutorialAlpha;

	private static VertexBuffer quadBuffer;
	private static VertexArray quadPosArray;
	private static VertexArray quadUvArray;
	
	private static short[] quadPos;
	private static short[] quadUv;
	private static IndexBuffer quadIndexBuffer;

	/**
	 * Countdown light colors by index; index 0 is drawn rightmost and stays lit longest.
	 */
	private final Color[] START_LIGHTS_COLORS = new Color[] {
		new Color(0.2f, 1.0f, 0.2f), // green
		new Color(1.0f, 0.5f, 0.2f), // orange
		new Color(1.0f, 0.2f, 0.2f), // red		
	};
}

/*
 * Holds the player's score, shield count, draining shield level and active bonus, plus timers that
 * drive the HUD animations. Game code changes the state through updateScore, updateShields and
 * updateBonus. update(dt) advances every timer and drains the shield level. renderHUD then draws
 * the sliding panels, shield marks, bonus icon and score from that state, so setTexturePool and
 * setLabelsAtlas must be called before it.
 */
package com.norlania.speedx.game;

import com.norlania.speedx.TexturePool;
import com.norlania.speedx.menu.LabelsAtlas;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public class PlayerState {
    /**
     * Zeroing startingAnim replays the slide-in of the panels and the score.
     */
    public void  reset() {
        shields = 0;
        prevShields = 0;
        shieldLevel = 0;
        prevShieldLevel = 0;
        score = 0;
        bonus = BONUS_NONE;
        startingAnim = 0;
        bonusAnim  = 0;
        shieldChange = 0;
        shieldLevelChange = 0;
    }

    public void  updateScore(int add) {
        score += add;
    }

    public int  getScore() {
        return score;
    }

    public void  updateBonus(int newBonus) {
        bonus = newBonus;
        // Restarting bonusAnim replays the icon fade-in and the ring pulse.
        bonusAnim = 0.0f;
    }

    public int getBonus() {
        return bonus;
    }

    public void  updateShields(int add) {
        // Any change refills the level, which counts from 1 again on the next update. The previous
        // count and level are kept for the change animation, except when a gain arrives while
        // already full, which leaves the animation running.
        shieldLevelChange = 0.0f;

        if ((add < 0) || (shields < MAX_SHIELDS)) {
            prevShields = shields;
            prevShieldLevel = shieldLevel;
            shieldChange = 0.0f;
        }

        shields += add;

        // Clamped to 0..MAX_SHIELDS: 3 plus 2 gives 4, and 1 minus 3 gives 0.
        shields = Math.min(MAX_SHIELDS, Math.max(0, shields));
    }

    public int getShields() {
        return shields;
    }

    public void  update(float dt) {
        startingAnim += dt;
        bonusAnim  += dt;
        shieldChange += dt;
        shieldLevelChange += dt;
        // Drains linearly from 1 to 0 over SHIELD_TIMEOUT; at 10 s the level is 0.5.
        shieldLevel = 1.0f - (shieldLevelChange / SHIELD_TIMEOUT);

        // When the level runs out one shield is lost and the drain restarts. shieldLevel stays
        // below 0 until the next update recomputes it.
        if (shieldLevel < 0) {
            if (shields > 0) --shields;
            shieldLevelChange = 0.0f;
        }
    }

    public void  renderHUD(Graphics3D g, float screenW, float screenH, float alpha) {
        float  h         = 32;
        float  w         = 72;
        Texture2D tex_background = texturePool.getTexture("displaybg");
        color.b = color.g = color.r = 1.0f;
        color.a = alpha;

        float d, pos;

        // Right panel slides in from off-screen: startingAnim 0 puts it at screenW + 8, 1 at
        // screenW - 64, and from about 1.11 it rests at screenW - 72.
        pos =  screenW - Math.min(Math.max(-8, (startingAnim * w - 8)), w);

        d = 8;
        Game.drawTex(g, pos - d, 0, d * 2, h, 64, 64, RDISP_CROP_LEFT,   tex_background, color);
        Game.drawTex(g, pos + d, 0, screenW - d, h, 64, 64, RDISP_CROP_CENTER, tex_background, color);

        // Left panel moves from -80 at startingAnim 0 to 0 at 1, then stays.
        pos = -Math.max((1 - startingAnim) * (w + 8), 0);

        Game.drawTex(g, pos - d + w, 0, d * 2, h, 64, 64, LDISP_CROP_RIGHT,  tex_background,   color);
        Game.drawTex(g, pos, 0, 64,  h, 64, 64, LDISP_CROP_CENTER, tex_background,   color);

        {
            // For 0.25 after a change, k runs from 0 to 1. On a gain, the old marks refill toward
            // full while the new ones grow with k. On a loss, the kept marks show the current
            // level while the lost ones fade and swell to 1.5 times.
            if (shieldChange < SHIELD_CHANGE_ANIM_TIME) {
                float k = (shieldChange/SHIELD_CHANGE_ANIM_TIME);

                if (prevShields < shields) {
                    renderShieldInd(g, screenW, screenH, 0, prevShields, 0.75f * alpha, 1.0f, Math.min(1.0f, prevShieldLevel + k));
                    renderShieldInd(g, screenW, screenH, prevShields, shields, 0.75f * alpha, 1.0f, k);
                } else {
                    renderShieldInd(g, screenW, screenH, 0, shields , 0.75f *       alpha, 1.0f, shieldLevel);
                    renderShieldInd(g, screenW, screenH, shields, prevShields, 0.75f * (1 - k) * alpha, 1.0f + 0.5f * k, prevShieldLevel);
                }
            } else if (shields > 0) {
                renderShieldInd(g, screenW, screenH, 0, shields, 0.75f * alpha, 1.0f, shieldLevel);
            }

        }

        if (BONUS_NONE != bonus) {
            // k0 fades the icon in over 0.25. k1 is cos(pi/2 times the fraction of bonusAnim /
            // 0.75), so it falls from 1 to 0 every 0.75 while the ring grows by up to 64 and
            // fades. At bonusAnim 0.375, k1 is about 0.71 and the ring is about 18.7 larger.
            float k0 = Math.min(1.0f, bonusAnim / 0.25f);
            float k1 = (float)java.lang.Math.cos((java.lang.Math.PI * (bonusAnim/0.75f - (float)java.lang.Math.floor(bonusAnim/0.75f))) / 2);
            float size = 1.0f * (1 - k1) * 64;

            // bonus must be one of the BONUS_ values 0..4, because it indexes BONUSES_COLORS
            // directly.
            Color bonusColor = BONUSES_COLORS[bonus];

            color.set(bonusColor); color.a = k0 * 0.8f * alpha;
            Game.drawQuad2d(g, color, 1, screenH - 33, 32, 32, "button");

            color.a = k1 * 0.8f * alpha;
            Game.drawQuad2d(g, color, 1 - size/2,  screenH - 33 - size/2, (float)java.lang.Math.ceil(32 + size), (float)java.lang.Math.ceil(32 + size),  "ring");
        }

        // The bonus drawing changed color, so it is set back to white before the score.
        color.b = color.g = color.r = 1.0f;
        color.a = alpha;

        scoreTransform.setIdentity();
        // The score moves from x 3 to x 4 as startingAnim reaches 1.
        scoreTransform.postTranslate(Math.min(1.0f, startingAnim) + 3.0f, 36, 0);
        labels.drawInteger(g, score, scoreTransform, color.toInt());
    }

    public void setTexturePool(TexturePool texturePool) {
        this.texturePool = texturePool;
    }

    public void setLabelsAtlas(LabelsAtlas labels) {
        this.labels = labels;
    }

    void renderShieldInd(Graphics3D g, float screenW, float screenH, int nb1, int nb2, float alpha, float zoom, float percent) {
        // Slots are screenW / 15 wide, and MAX_SHIELDS of them end 8 px before the right edge:
        // screenW 240 gives 16 px slots starting at 168. Marks nb1..nb2-1 are drawn, and zoom
        // enlarges each around its slot through the offset d.
        float _size = screenW/15;
        float _x = screenW - (8 + _size * PlayerState.MAX_SHIELDS);
        float size = _size * zoom;
        float pos;
        // Built on each call because the loop rewrites CROP[2].
        int[] CROP = {0, 64, 64, -64};

        float d = (size - _size)/2;
        color.set(SHIELD_IND_COLOR);
        color.a = alpha;

        final float left = _x + nb1 * _size;

        pos = left;

        for (int i = nb1; i < nb2; ++i) {
            float w;
            // the last indicator is cropped to the remaining shield level
            if (i == nb2 - 1) {
                // percent 0.5 gives a crop of 32 and half the width.
                CROP[2] = 8 + (int) (48 * percent);
                w = percent * size;
            } else {
                CROP[2] = 64;
                w = size;
            }
            Game.drawTex(g, pos - d, _size/2 - d, w, size, 64, 64, CROP, texturePool.getTexture("shield_mark"), color);
            pos += _size;
        }
    }

    private int shields;
    private int prevShields;
    private float shieldLevel;
    private float prevShieldLevel;
    private int score;
    private int bonus;

    private float shieldChange;
    private float shieldLevelChange;
    private float bonusAnim;
    private float startingAnim;

    private Color color = new Color();

    private TexturePool texturePool;
    private LabelsAtlas labels;

    private Transform scoreTransform = new Transform();


    private static final int[] RDISP_CROP_LEFT   = {0,  64, 16, -64};
    private static final int[] RDISP_CROP_CENTER = {16, 64, 48, -64};

    private static final int[] LDISP_CROP_RIGHT  = {16, 64, -16, -64};
    private static final int[] LDISP_CROP_CENTER = {64, 64, -48, -64};

    /**
     * Shield cap, and the number of mark slots renderShieldInd reserves.
     */
    public static final int MAX_SHIELDS = 4;

    public static final int BONUS_NONE      = 0;
    public static final int BONUS_QUAKE     = 1;
    public static final int BONUS_FREEZ     = 2;
    public static final int BONUS_ZONE_END  = 3;
    public static final int BONUS_TORPEDO   = 4;

    /**
     * Time for a full shield level to drain to 0, in the units of update's dt.
     */
    private static final float SHIELD_TIMEOUT = 20.0f;
    private static final float SHIELD_CHANGE_ANIM_TIME = 0.25f;

    private static final Color[] BONUSES_COLORS = {
            new Color(),
            new Color(1.0f, 0.2f, 0.2f),
            new Color(0.2f, 0.2f, 1.0f),
            new Color(0.2f, 1.0f, 0.2f),
            new Color(1.0f, 0.2f, 1.0f)};

    private static final Color SHIELD_IND_COLOR  =  new Color(1.0f, 0.7f, 0.2f, 0.6f);



}

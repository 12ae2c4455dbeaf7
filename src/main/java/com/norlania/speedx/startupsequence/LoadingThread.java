/*
 * Background startup loader that fills the midlet's font, texture and sound pools, sets up the
 * menu and game, and builds the label atlas texture. run performs these steps in a fixed order on
 * its own thread and sets the volatile finished flag, which another thread polls through
 * finished(), only if it reaches its end without an exception. Textures come from a small binary
 * format read by loadTexture: big-endian 16-bit width and height, one byte giving bytes per texel,
 * then the raw texel bytes. An I/O failure on one texture is logged and that texture skipped,
 * while any other exception stops the rest of run.
 */
package com.norlania.speedx.startupsequence;

import com.norlania.speedx.BitmapFont;
import com.norlania.speedx.Debug;
import com.norlania.speedx.FontPool;
import com.norlania.speedx.SoundPool;
import com.norlania.speedx.SpeedXMIDlet;
import com.norlania.speedx.TexturePool;
import com.norlania.speedx.menu.LabelsAtlas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public class LoadingThread extends Thread {

    public LoadingThread(SpeedXMIDlet midlet) {
        this.midlet = midlet;
    }
    
    /**
     * Reports the flag set at the end of run; it stays false if run threw, since the catch block
     * does not set it.
     */
    public boolean finished() {
        return finished;
    }
    
    public void run() {
        try {
            Debug.trace("Loading thread started");
            
            loadFonts();
            loadTextures();
            loadSounds();
            midlet.menu().setup();
            midlet.game().setup();
            
            LabelsAtlas atlas = midlet.labelsAtlas();
            // The digits are taken from the "options" font, so this step needs loadFonts to have
            // run first.
            atlas.addDigits(midlet.fontPool().getFont("options"));
            atlas.rebuildTexture();
            
            Debug.trace("loading thread finished");
            
            System.gc();
            
            // Set last so that a poller seeing true can rely on every pool and setup step above
            // being done; the field is volatile so this write is visible to the polling thread.
            finished = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void loadFonts() {
        Debug.trace("Load fonts");
        FontPool pool = midlet.fontPool();
        // Each font is registered under a key; "options" is read again when the label atlas is
        // built in run.
        pool.addFont("options", new BitmapFont("/font_button.xml"));
        pool.addFont("small", new BitmapFont("/font_small.xml"));
        pool.addFont("medium", new BitmapFont("/font_medium.xml"));
    }
    
    private void loadTextures() {
        Debug.trace("Load textures");
        
        // Each call loads one resource file into the texture pool under the given key; a file that
        // fails to read is logged and not added, while the remaining ones still load.
        loadTexture("particle", "/particle.bin");
        loadTexture("block1", "/block1.bin");
        loadTexture("spike1", "/spike1.bin");
        loadTexture("redband", "/redband.bin");
        loadTexture("bar", "/bar.bin");
        loadTexture("raster", "/raster.bin");
        loadTexture("displaybg", "/displaybg.bin");
        loadTexture("button", "/button.bin");
        loadTexture("ring", "/ring.bin");
        loadTexture("shield_mark", "/shield_mark.bin");
        loadTexture("start_light", "/start_light.bin");
        loadTexture("pause", "/pause.bin");
        loadTexture("shadow", "/shadow.bin");
        loadTexture("spot1", "/spot1.bin");
        loadTexture("spot2", "/spot2.bin");
        loadTexture("spot3", "/spot3.bin");
        loadTexture("spot4", "/spot4.bin");
        loadTexture("dark1", "/dark1.bin");
        loadTexture("darkspike1", "/darkspike1.bin");
        loadTexture("hl", "/hl.bin");
        loadTexture("tutorial", "/tutorial.bin");
        loadTexture("warning", "/warning.bin");
        loadTexture("none", "/none.bin");
        loadTexture("blackout", "/blackout.bin");
        loadTexture("dark_nebula", "/dark_nebula.bin");
        loadTexture("gravity_well", "/gravity_well.bin");
        loadTexture("hue_shift", "/hue_shift.bin");
        loadTexture("plasma_cloud", "/plasma_cloud.bin");
        loadTexture("tutorial_1", "/tutorial_1.bin");
        loadTexture("tutorial_2", "/tutorial_2.bin");
        loadTexture("tutorial_3", "/tutorial_3.bin");
        loadTexture("tutorial_4", "/tutorial_4.bin");
        loadTexture("tutorial_5", "/tutorial_5.bin");
        loadTexture("personal_best", "/personal_best.bin");
        loadTexture("game_over_header", "/game_over.bin");
        loadTexture("pause_header", "/pause_header.bin");
    }
    
    private void loadSounds() {
        Debug.trace("Load sounds");
        
        SoundPool pool = midlet.soundPool();
        
        // Sounds are registered with a key, a resource path and a MIME type; every one here is a
        // WAV file.
        pool.addSound("alarm", "/audio/alarm.wav", "audio/x-wav");
        pool.addSound("bonusup", "/audio/bonusup.wav", "audio/x-wav");
        pool.addSound("shieldup", "/audio/shieldup.wav", "audio/x-wav");
        pool.addSound("shockwave", "/audio/shockwave.wav", "audio/x-wav");
        pool.addSound("nuke", "/audio/nuke.wav", "audio/x-wav");
        pool.addSound("fold", "/audio/fold.wav", "audio/x-wav");
        pool.addSound("freez", "/audio/freez.wav", "audio/x-wav");
        pool.addSound("breakobs", "/audio/breakobs.wav", "audio/x-wav");
        pool.addSound("power_down", "/audio/power_down.wav", "audio/x-wav");
        pool.addSound("warning", "/audio/warning.wav", "audio/x-wav");
        pool.addSound("click", "/audio/click.wav", "audio/x-wav");
        pool.addSound("alarm", "/audio/alarm.wav", "audio/x-wav");
        pool.addSound("alarm2", "/audio/alarm2.wav", "audio/x-wav");
    }
    
    private void loadTexture(String name, String fileName) {
        try {
            Debug.trace("Loading " + fileName);
            
            TexturePool pool = midlet.texturePool();
            
            DataInputStream stream = new DataInputStream(this.getClass()
                    .getResourceAsStream(fileName));
            
            // The header is two big-endian shorts for the size and one byte for the texel size;
            // the body after it is width * height * bytesPerTexel bytes, so a 64 x 32 RGBA texture
            // has 8192 data bytes.
            int width = stream.readShort();
            int height = stream.readShort();
            int bytesPerTexel = stream.readByte();
            
            byte[] data = new byte[width * height * bytesPerTexel];
            // readFully blocks until the whole body is read and throws EOFException, an
            // IOException, if the file is shorter.
            stream.readFully(data);
            stream.close();
            
            int format = 0;
            
            // The texel size selects the M3G pixel format: 1 is luminance, 2 luminance plus alpha,
            // 3 RGB, 4 RGBA.
            switch (bytesPerTexel) {
                case 1: format = Image2D.LUMINANCE; break;
                case 2: format = Image2D.LUMINANCE_ALPHA; break;
                case 3: format = Image2D.RGB; break;
                case 4: format = Image2D.RGBA; break;
                default: Debug.error("invalid texel format"); break;
            }
            
            Image2D img2d = new Image2D(format, width, height, data);
            pool.addTexture(name, new Texture2D(img2d));
        } catch (IOException ex) {
            Debug.error(ex, "Failed to load " + fileName);
        }
    }
    
    /**
     * Source of every pool and of the menu and game objects that are set up during loading.
     */
    private SpeedXMIDlet midlet;
    private volatile boolean finished = false;
}

/*
 * Splash screen game state that draws a centred logo on white under a black overlay whose opacity
 * onUpdate animates and onRepaint applies. onUpdate steps a small state machine of fade-in, wait
 * and fade-out on an accumulated timer, and during the wait it polls the loading thread it created
 * at the end of the fade-in. When the fade-out ends it asks the midlet to switch to the menu
 * state, and onLeave then drops the logo and the thread reference.
 */
package com.norlania.speedx.startupsequence;

import com.norlania.speedx.Debug;
import com.norlania.speedx.IGameState;
import com.norlania.speedx.SpeedXMIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash state that fades in from black over FADE_TIME and then starts the loading thread. It
 * waits for the thread to finish, fades out to black and switches to the menu.
 */
public class StartupSequence implements IGameState {

    public StartupSequence(SpeedXMIDlet midlet) {
        this.midlet = midlet;
    }
    
    public void onEnter() {
        try {
            logo = Image.createImage("/splash.png");
        } catch (Exception ex) {
            Debug.error(ex, "failed to load acmesoft logo");
        }
        
        // The first onUpdate after entering returns without adding its dt, so the fade starts from
        // a timer of zero on the next frame.
        this.skipFrame = true;
        
        state = STATE_FADE_IN;
        timer = 0.0f;
        // The splash starts covered, as the first fade-in frame has it.
        alpha = 1.0f;
    }

    public void onLeave() {
        logo = null;
        System.gc();
        
        if (!workerThread.finished()) {
            Debug.error("loading thread still running!");
        }
        
        workerThread = null;
    }

    public void onUpdate(float dt) {
        if (skipFrame) {
            skipFrame = false;
            return;
        }
        
        switch (state) {
            case STATE_FADE_IN:
            {
                // Alpha runs from 1 down to 0 across FADE_TIME; at timer 0.25 it is 1 - 0.25 / 0.5
                // = 0.5. On the last frame it can dip below 0, which the reset below corrects.
                this.alpha = 1.0f - timer / FADE_TIME;
                
                // The timer is not reset here, so it keeps running through the wait and is zeroed
                // only when the fade-out begins.
                if (timer > FADE_TIME) {
                    state = STATE_WAIT;
                    
                    //start loading thread
                    workerThread = new LoadingThread(midlet);
                    workerThread.start();
                    
                    this.alpha = 0.0f;
                }
                break;
            }
            
            case STATE_FADE_OUT:
            {
                // Mirror of the fade-in, rising from 0 to 1 over FADE_TIME and set to exactly 1
                // once the switch to the menu is requested.
                this.alpha = timer / FADE_TIME;
                
                if (timer > FADE_TIME) {
                    midlet.changeState(SpeedXMIDlet.STATE_MENU);
                    this.alpha = 1.0f;
                }
                break;
            }
                
            case STATE_WAIT:
            {
                // Polled each frame; finished is volatile, so the loader's final write is seen
                // here.
                if (workerThread.finished()) {
                    state = STATE_FADE_OUT;
                    timer = 0.0f;
                }
                break;
            }
        }
        
        // Added after the switch, so the value tested above is the time before this frame's dt.
        timer += dt;
    }

    public void onRepaint(Graphics g) {
        int width = midlet.canvas().getWidth();
        int height = midlet.canvas().getHeight();
        
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        
        // The canvas may paint this state before onEnter has loaded the logo or after onLeave
        // has dropped it.
        if (logo != null) {
            g.drawImage(logo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
       
        // Overlay opacity becomes the top byte of an ARGB colour with black RGB: alpha 0.5 gives
        // 127, i.e. 0x7F000000.
        int alphaValue = (int)(alpha * 255.0f);
        dg.setARGBColor(alphaValue << 24);
        // Drawn after the logo so the overlay darkens it; at alpha 0 the splash shows fully.
        g.fillRect(0, 0, width, height);
    }

    public void onPointerPressed(int x, int y) {
        
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }

    public void onKeyPressed(int code) {
    }

    public void onKeyReleased(int code) {
    }

    public void onFocusChanged(boolean focused) {
    }

    private SpeedXMIDlet midlet;
    private LoadingThread workerThread;
    private Image logo;
    private int state;
    private float timer;
    private float alpha;
    private boolean skipFrame;

    private static final int STATE_FADE_IN = 0;
    private static final int STATE_FADE_OUT = 1;
    private static final int STATE_WAIT = 2;
    /**
     * Duration of each fade, in the same units as dt.
     */
    private static final float FADE_TIME = 0.5f; 
}

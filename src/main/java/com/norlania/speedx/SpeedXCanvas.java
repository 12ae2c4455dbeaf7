/*
 * Full-screen canvas that passes paint, pointer and key events to the state the MIDlet reports as
 * active, and ignores them while no state is active. It also reports its own visibility changes to
 * the MIDlet as focus changes.
 */
package com.norlania.speedx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class SpeedXCanvas extends GameCanvas {
    protected SpeedXCanvas(SpeedXMIDlet midlet) {
        // Passing false keeps game keys delivered to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        this.midlet = midlet;
    }
    
    public void paint(Graphics g) {
        IGameState state = midlet.activeState();
        if (state != null) {
            state.onRepaint(g);
        }
    }
    
    protected void pointerPressed(int x, int y){
        IGameState state = midlet.activeState();
        if (state != null) {
            state.onPointerPressed(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        IGameState state = midlet.activeState();
        if (state != null) {
            state.onPointerDragged(x, y);
        }
    }    

    protected void pointerReleased(int x, int y) {
        IGameState state = midlet.activeState();
        if (state != null) {
            state.onPointerReleased(x, y);
        }
    }    

    protected void keyPressed(int code) {
        IGameState state = midlet.activeState();
        if (state != null) {
            state.onKeyPressed(code);
        }
    }

    protected void keyReleased(int code) {
        IGameState state = midlet.activeState();
        if (state != null) {
            state.onKeyReleased(code);
        }
    }
    
    /**
     * The first showNotify, when the canvas first appears, is skipped, so only later re-shows
     * count as regaining focus. Every hide counts as losing focus. Example: shown, hidden, shown
     * gives no call, then false, then true.
     */
    protected void showNotify() {
        if (showCount++ > 0) {
            midlet.onFocusChanged(true);
        }
    }
    
    protected void hideNotify() {
        midlet.onFocusChanged(false);
    }
    
    private SpeedXMIDlet midlet;
    /**
     * Number of showNotify calls received so far.
     */
    private int showCount;
}

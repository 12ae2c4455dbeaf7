/*
 * Callbacks for one game screen: entry and exit on state switches, a per-step update with elapsed
 * seconds, paint, pointer, key and focus events.
 */
package com.norlania.speedx;

import javax.microedition.lcdui.Graphics;

public interface IGameState {
    void onEnter();

    void onLeave();

    void onUpdate(float tpf);

    void onRepaint(Graphics g);

    void onPointerPressed(int x, int y);

    void onPointerDragged(int x, int y);

    void onPointerReleased(int x, int y);

    void onKeyPressed(int code);

    void onKeyReleased(int code);

    void onFocusChanged(boolean gainedFocus);
}

/*
 * Stand-in for the Nokia UI API, a device API that no registry serves. Only the members the game
 * calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** The next fill uses this colour, alpha included. */
    void setARGBColor(int argb);
}

/*
 * Stand-in for the Nokia UI API, a device API that no registry serves. Only the members the game
 * calls.
 */
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectUtils {
    /**
     * Under MicroEmulator the lcdui Graphics fills through its AWT Graphics2D, so the colour with
     * its alpha is set there, after the lcdui colour.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                g.setColor(argb & 0xFFFFFF);
                if (g instanceof J2SEDisplayGraphics) {
                    ((J2SEDisplayGraphics) g).getGraphics().setColor(new Color(argb, true));
                }
            }
        };
    }
}

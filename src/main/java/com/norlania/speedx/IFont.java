/*
 * Measuring and drawing text, with anchors given as Graphics flags; BitmapFont and SystemFont
 * implement it.
 */
package com.norlania.speedx;

import javax.microedition.lcdui.Graphics;

public interface IFont {
    int charWidth(char chr);

    int stringWidth(String str);

    int height();

    void drawString(Graphics g, String str, int x, int y, int anchor);
}

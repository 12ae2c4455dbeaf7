/*
 * Adapts a platform Font to IFont by passing measuring and drawing through to it.
 */
package com.norlania.speedx;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SystemFont implements IFont {
    
    public SystemFont() {
        font = Font.getDefaultFont();
    }
    
    public SystemFont(int face, int style, int size) {
        font = Font.getFont(face, style, size);
    }
    
    public int charWidth(char chr) {
        return font.charWidth(chr);
    }

    public int stringWidth(String str) {
        return font.stringWidth(str);
    }

    public int height() {
        return font.getHeight();
    }

    /**
     * The Graphics font is swapped only for this one call and then restored, so later drawing on
     * the same Graphics keeps its own font.
     */
    public void drawString(Graphics g, String str, int x, int y, int anchor) {
        Font old = g.getFont();
        g.setFont(font);
        g.drawString(str, x, y, anchor);
        g.setFont(old);
    }
    
    private Font font;
}

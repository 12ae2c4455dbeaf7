/*
 * Callbacks the markup parser makes, in input order, for words and commands.
 */
package com.norlania.speedx.textdisplay;

public interface IParserListener {
    void onText(String text);
    void onImage(String imageName);
    void onLayoutChange(int layout);
    void onFontChange(String fontName);
    void onBreak();
}

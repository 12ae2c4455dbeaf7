/*
 * Alignment codes the parser passes to listeners for laying out rows.
 */
package com.norlania.speedx.textdisplay;

public interface Consts {
    final static int ALIGN_LEFT = 0;
    final static int ALIGN_RIGHT = 1;
    final static int CENTER = 2;
    final static int JUSTIFY = 3;
}

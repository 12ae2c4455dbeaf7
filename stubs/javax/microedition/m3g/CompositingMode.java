/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: a renderer, so it keeps
 * what it is given and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class CompositingMode {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int REPLACE = 68;

    public void setBlending(int mode) {
    }

    public void setColorWriteEnable(boolean enable) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setDepthOffset(float factor, float units) {
    }
}

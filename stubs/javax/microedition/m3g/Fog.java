/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: a renderer, so it keeps
 * what it is given and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class Fog {
    public static final int LINEAR = 81;

    public void setColor(int rgb) {
    }

    public void setMode(int mode) {
    }

    public void setLinear(float near, float far) {
    }
}

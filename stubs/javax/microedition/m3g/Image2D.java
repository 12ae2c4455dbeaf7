/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: a renderer, so it keeps
 * what it is given and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class Image2D {
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int width;
    private final int height;

    public Image2D(int format, int width, int height, byte[] image) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

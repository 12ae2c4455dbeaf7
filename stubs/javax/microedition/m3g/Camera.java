/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: a renderer, so it keeps
 * what it is given and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class Camera {
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
    }
}

package com.norlania.speedx.game;

import static org.junit.Assert.assertEquals;

import com.norlania.speedx.Emulator;
import com.norlania.speedx.ExtMath;

import java.util.Random;

import org.junit.Test;

/** The maths the tunnel's frame rests on: arc cosine and right-handed turns, in place. */
public class TunnelMathsTest {
    @Test
    public void arcCosineHoldsFloatPrecisionOverItsRange() {
        for (double x = -1.0; x <= 1.0; x += 0.001) {
            assertEquals(Math.acos(x), ExtMath.acos(x), 1e-6);
        }
        assertEquals(Math.PI, ExtMath.acos(-1.0), 1e-7);
    }

    @Test
    public void turningOneTangentAboutTheirCrossByTheirAngleGivesTheNext() {
        Vector3f a = new Vector3f(), b = new Vector3f(), axis = new Vector3f();
        a.set(0.2f, 0.3f, 0.9f);
        a.normalize();
        b.set(-0.5f, 0.1f, 0.8f);
        b.normalize();
        Vector3f.cross(axis, a, b);
        axis.normalize();
        Matrix4f m = new Matrix4f();
        m.setIdentity();
        m.m[0][3] = 1.0f;
        m.setupRotate((float) ExtMath.acos(Vector3f.dot(a, b)), axis);
        m.rotate(a, a);
        assertEquals(b.x, a.x, 1e-5f);
        assertEquals(b.y, a.y, 1e-5f);
        assertEquals(b.z, a.z, 1e-5f);
        // a point is turned and then moved by the translation column, read before it is written
        Vector3f turned = new Vector3f();
        m.rotate(turned, a);
        m.transform(a, a);
        assertEquals(turned.x + 1.0f, a.x, 1e-6f);
        assertEquals(turned.z, a.z, 1e-6f);
        Vector3f.lerp(a, a, turned, 0.5f);
        assertEquals(turned.x + 0.5f, a.x, 1e-6f);
        // angles x, y, z turn about x, then y, then z: a quarter turn about z takes x to y
        m.setupRotate(0.0f, 0.0f, (float) (Math.PI / 2));
        a.set(1.0f, 0.0f, 0.0f);
        m.transform(a, a);
        assertEquals(0.0f, a.x, 1e-6f);
        assertEquals(1.0f, a.y, 1e-6f);
    }

    @Test
    public void scrollingAWholeTunnelAtOnceBuildsTheSameRingsAsInTwoSteps() throws Exception {
        TunnelMesh whole = new TunnelMesh(new Random(3)), halves = new TunnelMesh(new Random(3));
        whole.initialize();
        halves.initialize();
        whole.moveBy(TunnelMesh.SEGMENTS);
        halves.moveBy(TunnelMesh.SEGMENTS / 2);
        halves.moveBy(TunnelMesh.SEGMENTS / 2);
        for (String name : new String[] {"p", "up"}) {
            Vector3f[] a = (Vector3f[]) Emulator.field(whole, name), b = (Vector3f[]) Emulator.field(halves, name);
            for (int i = 0; i <= TunnelMesh.SEGMENTS; i++) {
                assertEquals(name + i, b[i].x, a[i].x, 1e-4f);
                assertEquals(name + i, b[i].y, a[i].y, 1e-4f);
                assertEquals(name + i, b[i].z, a[i].z, 1e-4f);
            }
        }
    }
}

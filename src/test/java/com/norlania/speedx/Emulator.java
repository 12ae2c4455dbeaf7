package com.norlania.speedx;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way a user does, in MicroEmulator's headless host (one per JVM: surefire
 * forks a JVM per test class), keeps its log but for the lines logged on every frame, and sends
 * input through the display to the canvas.
 */
public final class Emulator {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /** The lines the game logs on every frame. */
    private static final Pattern NOISE = Pattern.compile("^\\[\\w+\\] (render hud|ccheck|update particles|"
            + "render parricles|remove explosions|render explozions|segments |Calibrate|rotation fixed|Morph implement)");

    public static SpeedXMIDlet start() throws Exception {
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            public synchronized void write(int b) {
                line.write(b);
                if (b == '\n') {
                    if (!NOISE.matcher(line.toString()).find()) {
                        synchronized (LOG) {
                            LOG.write(line.toByteArray(), 0, line.size());
                        }
                    }
                    line.reset();
                }
            }
        }, true));
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
                SpeedXMIDlet.class.getName()});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof SpeedXMIDlet);
        SpeedXMIDlet midlet = (SpeedXMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the menu", () -> midlet.activeState() != null && midlet.activeState() == midlet.menu());
        return midlet;
    }

    public static String log() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }

    public static void clearLog() {
        synchronized (LOG) {
            LOG.reset();
        }
    }

    /** A step of a test that may throw. */
    public interface Step {
        void run() throws Exception;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until an OptionsList is shown and no row of it is animating: input is ignored till then. */
    public static void waitForRows(Object optionsList) throws Exception {
        waitFor("the rows to settle", () -> rowsSettled(optionsList));
    }

    public static boolean rowsSettled(Object optionsList) throws Exception {
        boolean focused = false;
        for (Object option : (java.util.Vector<?>) field(optionsList, "options")) {
            if ((Boolean) field(option, "appear") || (Boolean) field(option, "disappear")) {
                return false;
            }
            focused |= (Boolean) field(option, "hasPointerFocus");
        }
        return focused;
    }

    public static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Input is queued to the display's event thread: this waits until the queue has run. */
    private static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the event queue did not run");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    public static void keyDown(int code) {
        display().keyPressed(code);
        settle();
    }

    public static void keyUp(int code) {
        display().keyReleased(code);
        settle();
    }

    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    public static void press(int x, int y) {
        display().pointerPressed(x, y);
        settle();
    }

    public static void drag(int x, int y) {
        display().pointerDragged(x, y);
        settle();
    }

    public static void release(int x, int y) {
        display().pointerReleased(x, y);
        settle();
    }

    /** Reads a private field of the game's own objects, for state no public member shows. */
    public static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}

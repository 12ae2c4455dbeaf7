/*
 * Starts the MIDlet in the emulator and checks, from its captured log and its pools, that loading
 * finished and the first menu stops at the sound question. A pool's contents are read by pointing
 * System.out at a buffer while the pool's dump method prints, then turning the printed lines into
 * a set without the lines of equals signs.
 */
package com.norlania.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The splash, the loading thread and the first menu. */
public class StartTest {
    @Test
    public void startsThroughLoadingToTheSoundQuestion() throws Exception {
        SpeedXMIDlet midlet = Emulator.start();
        String log = Emulator.log();
        assertTrue(log.contains("Loading thread started"));
        assertTrue(log.contains("loading thread finished"));
        assertEquals(5, Emulator.field(midlet.menu(), "state")); // STATE_SOUND_QUESTION

        // The sizes count distinct dumped lines, so a line printed twice counts once.
        assertEquals(3, dump(() -> midlet.fontPool().dump()).size());
        assertNotNull(midlet.fontPool().getFont("options"));
        assertNotNull(midlet.fontPool().getFont("small"));
        assertNotNull(midlet.fontPool().getFont("medium"));
        assertEquals(36, dump(() -> midlet.texturePool().dump()).size());
        assertNotNull(midlet.texturePool().getTexture("game_over_header"));
        // Every sound is found: a sound may only fail for want of a sound device.
        String[] failures = log.split("failed to load sound ");
        for (int i = 1; i < failures.length; i++) {
            // Each piece after the first starts right after a failure message; its second line is
            // the next log line, which must report that no audio line matched.
            assertTrue(failures[i], failures[i].split("\n")[1].contains("No line matching"));
        }
        assertTrue(!log.contains("Failed to load") && !log.contains("glyph "));
    }

    private static Set<String> dump(Runnable dumper) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            dumper.run();
        } finally {
            System.setOut(out);
        }
        // The HashSet drops repeats, and trim removes the last newline so no empty entry is added.
        Set<String> names = new HashSet<>(Arrays.asList(bytes.toString().trim().split("\n")));
        names.removeIf(line -> line.startsWith("========"));
        return names;
    }
}

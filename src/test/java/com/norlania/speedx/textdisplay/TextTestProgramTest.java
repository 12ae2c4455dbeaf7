/*
 * Sends System.out to a buffer, runs the test program's main with no arguments, and compares
 * everything it printed after reducing line endings to \n.
 */
package com.norlania.speedx.textdisplay;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The Test program prints the tokenizer's and the parser's output. */
public class TextTestProgramTest {
    @Test
    public void printsTokensThenParseEvents() {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        // The finally block restores the real stream even when main throws, so later tests print
        // normally.
        try {
            com.norlania.speedx.textdisplay.test.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("s.(a) s.(abc) s.(ab1_) l.brace r.brace s.(a) l.brace s.(a) s.(a) l.brace r.brace s.(a) "
                + "s.(a) l.brace s.(b) r.brace s.(a) ==================================\n"
                + "layoutType: 0\nlayoutType: 1\nlayoutType: 2\nlayoutType: 3\nbreak\nimage: 1.png\n"
                + "fontName: 1_font.xml\ntext: .\ntext: test\ntext: sequence.\n",
                bytes.toString().replace("\r\n", "\n"));
    }
}

/*
 * Checks the markup in two layers. parse turns text into a list of listener events. layout runs a
 * RichTextDisplay with two fixed-width fonts and reads back each item's private x and y through
 * reflection as "x,y" pairs. Each layout call builds a new display and keeps it in a static field,
 * so a test can ask for its height afterwards.
 */
package com.norlania.speedx.textdisplay;

import static org.junit.Assert.assertEquals;

import com.norlania.speedx.BitmapFont;
import com.norlania.speedx.FontPool;
import com.norlania.speedx.IFont;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The tokenizer, parser and layout rules that the help and about texts rest on. */
public class MarkupRulesTest {
    private static List<String> parse(String text) {
        final List<String> events = new ArrayList<>();
        // Each callback becomes one string, so a test compares the full event order.
        new Parser(new IParserListener() {
            public void onText(String t) { events.add("text " + t); }
            public void onImage(String name) { events.add("image " + name); }
            public void onLayoutChange(int layout) { events.add("layout " + layout); }
            public void onFontChange(String name) { events.add("font " + name); }
            public void onBreak() { events.add("break"); }
        }).parse(text);
        return events;
    }

    @Test
    public void helpMarkupGivesFontsAlignmentLiteralBracketsAndBreaks() {
        assertEquals("[font small, layout 3, text the, text [, text 4, text ], text key., break]",
                parse("[font small] [align justify]the\t[lbracket]4[rbracket]\nkey.[break]").toString());
        // The alignments map left to 0, right to 1 and center to 2, with justify as 3 above;
        // [align bottom] yields no event.
        assertEquals("[layout 0, layout 1, layout 2, image a.png]",
                parse("[align left][align right][align center][align bottom][image a.png]").toString());
        assertEquals("[]", parse("").toString());
    }

    @Test
    public void faultyMarkupKeepsTheFollowingText() {
        // A stray ] is passed on as text, and an unknown tag keeps its word and its closing
        // bracket as text. [font] with no name reports an empty name, and an unclosed [break still
        // breaks.
        assertEquals("[text a, text ], text b]", parse("a]b").toString());
        assertEquals("[text x, text ], text y]", parse("[bogus x]y").toString());
        assertEquals("[font , text z]", parse("[font]z").toString());
        assertEquals("[break]", parse("[break").toString());
    }

    @Test
    public void kerningPairsOfAnyCharactersPullTheNextGlyphCloser() {
        // The widths come from the glyph and kerning data in the XML resource, and pairs outside
        // ASCII are kerned the same way.
        BitmapFont font = new BitmapFont("/kerning_font.xml");
        assertEquals(14, font.stringWidth("AV"));
        assertEquals(21, font.stringWidth("\u8a9e\u8fd1"));
    }

    /** Every character 5 wide. */
    private static IFont font(final int height) {
        return new IFont() {
            public int charWidth(char chr) { return 5; }
            public int stringWidth(String str) { return 5 * str.length(); }
            public int height() { return height; }
            public void drawString(Graphics g, String str, int x, int y, int anchor) { }
        };
    }

    private static RichTextDisplay display;

    /**
     * Both fonts are 5 wide, so a word of n letters is 5n wide and a space adds 5.
     */
    private static String layout(String text, int width) throws Exception {
        FontPool pool = new FontPool();
        pool.addFont("small", font(10));
        pool.addFont("big", font(20));
        display = new RichTextDisplay();
        display.setFontPool(pool);
        display.layout(text, width);
        Field layouter = RichTextDisplay.class.getDeclaredField("layouter");
        layouter.setAccessible(true);
        Object owner = layouter.get(display);
        Field items = owner.getClass().getDeclaredField("items");
        items.setAccessible(true);
        StringBuilder out = new StringBuilder();
        for (Object item : (Vector<?>) items.get(owner)) {
            // x and y are declared on the items' superclass, where getDeclaredField must look for
            // them.
            Field x = item.getClass().getSuperclass().getDeclaredField("x");
            Field y = item.getClass().getSuperclass().getDeclaredField("y");
            out.append(x.get(item)).append(',').append(y.get(item)).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void rowsBreakWhenTheNextWordPassesTheWidth() throws Exception {
        // 10 + 5 + 15 fills 30 exactly; the next word starts a row
        assertEquals("0,0 15,0 0,10", layout("aa bbb c", 30));
        // Two rows of 10-high text give a height of 20.
        assertEquals(20, display.height());
        // A 50-wide word is wider than the row, but it still takes row 0 alone, and k goes below
        // it.
        assertEquals("0,0 0,10", layout("abcdefghij k", 30));
        assertEquals("0,20", layout("[break][break]x", 30)); // empty rows take the font height
        assertEquals(30, display.height());
        // items are centred against the tallest one of their row
        assertEquals("0,0 15,5", layout("[font big]aa [font small]b", 100));
        // an unknown font falls back to the default
        assertEquals("0,0 15,0", layout("[font none]aa b", 100));
    }

    @Test
    public void rowsAlignLeftRightCentreAndJustified() throws Exception {
        // aa, the space and bbb span 30, so right alignment starts them at 100 - 30 = 70 and
        // centring starts them at (100 - 30) / 2 = 35.
        assertEquals("70,0 85,0", layout("[align right]aa bbb", 100));
        assertEquals("35,0 50,0", layout("[align center]aa bbb", 100));
        // justified: a full enough row of three spreads out, the last item at the right edge
        assertEquals("0,0 18,0 40,0 0,10", layout("[align justify]aa bb cc dd", 50));
        // two items, or a short row, stay left aligned
        assertEquals("0,0 15,0", layout("[align justify]aa bb", 30));
        assertEquals("0,0 15,0 30,0", layout("[align justify]aa bb cc", 100));
    }
}

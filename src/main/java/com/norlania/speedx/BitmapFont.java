/*
 * Draws text from one glyph atlas image, using per-character rectangles and kerning pairs read
 * from an XML descriptor. The constructor runs a SAX parse with this object as the handler, so
 * startElement fills two chained hash tables and loads the atlas image named by the GLFont
 * element. The glyph table is keyed by character code and the kerning table by the ordered
 * character pair. Measuring and drawing both walk the string, look up each glyph and subtract the
 * kerning to the next character, so the advance stringWidth reports matches what drawString draws.
 * The font height is the tallest glyph seen while parsing.
 */
package com.norlania.speedx;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BitmapFont extends DefaultHandler implements IFont {

    /**
     * Parsing runs to completion here. On an IO, configuration or SAX failure the error is only
     * logged, and the font keeps whatever tables and image were built before the failure.
     */
    public BitmapFont(String descriptorFile) {
        parseDescriptor(descriptorFile);
    }

    /**
     * Gives the glyph's advance without any kerning. An unknown character gives 0, after findGlyph
     * has logged a warning.
     */
    public int charWidth(char chr) {
        GlyphInfo glyph = findGlyph(chr);
        if (glyph != null) {
            return glyph.width;
        }
        return 0;
    }

    /**
     * The last character has no successor, so it gets no kerning. Example: widths 8 and 7 with a
     * pair distance of 1 give 8 - 1 + 7 = 14.
     */
    public int stringWidth(String str) {
        int len = str.length();
        //TODO process tabs
        int width = 0;
        for (int i = 0; i < len; ++i) {
            char chr = str.charAt(i);
            GlyphInfo glyph = findGlyph(chr);
            int kerning = 0;
            if (i < len - 1) {
                kerning = findKerning(chr, str.charAt(i + 1));
            }
            width += glyph.width - kerning;
        }
        return width;
    }

    /**
     * This is the largest glyph height from the descriptor, or 0 if no char element was parsed.
     */
    public int height() {
        return height;
    }

    public void drawString(Graphics g, String str, int x, int y, int anchor) {
        // The string is measured only for RIGHT or HCENTER, since LEFT needs no shift. Example: a
        // width of 50 drawn HCENTER at x = 100 starts at 75.
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            int width = stringWidth(str);
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= width;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= width / 2;
            }
        }
        // The shift uses the whole font height, not each glyph's own height. With TOP or no
        // vertical flag, y is unchanged. BASELINE only logs a warning and is then drawn as if TOP.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if  ((anchor & Graphics.BASELINE) != 0) {
            Debug.warn("Baseline not supported in bitmap fonts");
        }

        int len = str.length();  
        for (int i = 0; i < len; ++i) {
            char chr = str.charAt(i);
            GlyphInfo glyph = findGlyph(chr);
            int kerning = 0;
            // Each glyph rectangle is copied from the atlas untransformed, with its top-left
            // corner at the pen position.
            g.drawRegion(glyphsImage, glyph.x, glyph.y, glyph.width, glyph.height, 0, x, y, Graphics.LEFT | Graphics.TOP);

            if (i < len - 1) {
                kerning = findKerning(chr, str.charAt(i + 1));
            }

            // The pen advances by the same rule as stringWidth, so measured and drawn widths
            // agree.
            x += glyph.width - kerning;
        }
    }

    /**
     * A characters element must open before any char element, and a kerning element before any
     * pair element, because the tables are only allocated when those elements start. A second
     * characters or kerning element discards the entries collected so far.
     */
    public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes attributes) throws org.xml.sax.SAXException {
        if (qName.equals(CHARACTERS_ELEMENT_NAME)) {
            glyphsHashtable = new GlyphInfo[GLYPH_HASH_SIZE];
        } else if (qName.equals(KERNING_ELEMENT_NAME)) {
            kerningHashtable = new KerningInfo[KERNING_HASH_SIZE];
        } else if (qName.equals(CHAR_ELEMENT_NAME)) {
            insertGlyph(
                attributeAsInt(attributes, CODE_ATTRIBUTE),
                attributeAsInt(attributes, X_ATTRIBUTE),
                attributeAsInt(attributes, Y_ATTRIBUTE),
                attributeAsInt(attributes, WIDTH_ATTRIBUTE),
                attributeAsInt(attributes, HEIGHT_ATTRIBUTE));
        } else if (qName.equals(PAIR_ELEMENT_NAME)) {
            insertKerningPair(
                attributeAsInt(attributes, LEFT_ATTRIBUTE),
                attributeAsInt(attributes, RIGHT_ATTRIBUTE),
                attributeAsInt(attributes, DISTANCE_ATTRIBUTE));
        } else if (qName.equals(GL_FONT_ELEMENT_NAME)) {
            // The leading slash turns the linked file name into a resource path from the classpath
            // root. If loading fails, the error is logged and glyphsImage keeps its previous
            // value.
            String linkedFile = "/" + attributes.getValue(LINKED_FILE_ATTRIBUTE);

            try {
                Debug.trace("Loading glyphs images " + linkedFile);

                glyphsImage = Image.createImage(linkedFile);
            } catch (IOException ex) {
                Debug.error(ex, "failed to load glyph image " + linkedFile);
            }

        }
    }

    /**
     * Both branches put the new glyph at the head of its slot's chain. A duplicate code therefore
     * hides the older entry, because lookups stop at the first match. Example: 'A' (65) goes to
     * slot 65, and code 320 also lands in slot 65 (320 % 255), chained ahead of it.
     */
    private void insertGlyph(int code, int x, int y, int width, int height) {
        GlyphInfo glyph = new GlyphInfo();
        glyph.code = (char)code;
        glyph.x = x;
        glyph.y = y;
        glyph.width = width;
        glyph.height = height;

        if (height > this.height) {
            this.height = height;
        }

        int slot = code % GLYPH_HASH_SIZE;
        if (glyphsHashtable[slot] != null) {
            glyph.next = glyphsHashtable[slot];
            glyphsHashtable[slot] = glyph;
        } else {
            glyphsHashtable[slot] = glyph;
        }
    }

    /**
     * The pair is inserted at the head of a chain, in the same way as insertGlyph. Example:
     * ('A','V') packs to (65 << 16) | 86 = 4259926. Since 65536 % 255 is 1, this gives slot (65 +
     * 86) % 255 = 151.
     */
    private void insertKerningPair(int leftCode, int rightCode, int distance) {
        KerningInfo pair = new KerningInfo();
        pair.left = (char)leftCode;
        pair.right = (char)rightCode;
        pair.distance = distance;

        int slot = kerningPairHash(pair.left, pair.right) % KERNING_HASH_SIZE;
        if (kerningHashtable[slot] != null) {
            pair.next = kerningHashtable[slot];
            kerningHashtable[slot] = pair;
        } else {
            kerningHashtable[slot] = pair;
        }
    }

    /**
     * Walks only the chain of one slot. A missing character is logged and null is returned;
     * charWidth turns that null into 0.
     */
    private GlyphInfo findGlyph(char code){
        int slot = code % GLYPH_HASH_SIZE;

        for (GlyphInfo glyph = glyphsHashtable[slot]; glyph != null; glyph = glyph.next) {
            if (glyph.code == code) {
                return glyph;
            }
        }
        Debug.warn("glyph  " + "\\u" + Integer.toHexString(code) + " not found");
        return null;
    }

    /**
     * Returns 0 when no kerning element was parsed, which leaves the table null, or when the pair
     * is absent. The order counts: ('A','V') and ('V','A') are separate entries.
     */
    private int findKerning(char left, char right) {
        if (kerningHashtable == null) {
            return 0;
        }

        int slot = kerningPairHash(left, right) % KERNING_HASH_SIZE;
        for (KerningInfo kern = kerningHashtable[slot]; kern != null; kern = kern.next) {
            if (kern.left == left && kern.right == right) {
                return kern.distance;
            }
        }

        return 0;
    }

    /**
     * Packs left into the high 16 bits and right into the low 16 bits, so the order of the pair
     * matters. The sign bit is cleared, so a left character from 0x8000 up still gives a slot.
     */
    private int kerningPairHash(char left, char right) {
        return ((left << 16) | right) & 0x7FFFFFFF;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric value.
     * That exception is unchecked, so it passes through the three catches in parseDescriptor.
     */
    private int attributeAsInt(Attributes attrs, String name) {
        return Integer.parseInt(attrs.getValue(name));
    }

    /**
     * With a non-validating, non-namespace-aware parser, startElement matches qName against the
     * plain element names. The descriptor path is resolved by getResourceAsStream, relative to
     * this class's package unless it starts with '/'.
     */
    private void parseDescriptor(String descriptorFile) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            SAXParser parser = factory.newSAXParser();
            InputSource source = new InputSource(getClass().getResourceAsStream(descriptorFile));
            parser.parse(source, this);
        } catch (IOException ex) {
            Debug.error(ex, "io exception while parsing " + descriptorFile);
        } catch (ParserConfigurationException ex) {
            Debug.error(ex, "Failed to create parser for " + descriptorFile);
        } catch (SAXException ex) {
            Debug.error(ex, "Failed to parse " + descriptorFile);
        }
    }

    /**
     * One glyph: its rectangle in the atlas plus a link to the next glyph in the same hash slot.
     */
    class GlyphInfo {
        GlyphInfo next;
        public char code;
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /**
     * One ordered kerning pair, linked to the next pair in the same hash slot.
     */
    class KerningInfo {
        KerningInfo next;
        public char left;
        public char right;
        public int distance;
    }

    private static final String CHAR_ELEMENT_NAME = "char";
    private static final String GL_FONT_ELEMENT_NAME = "GLFont";
    private static final String CHARACTERS_ELEMENT_NAME = "characters";
    private static final String KERNING_ELEMENT_NAME = "kerning";
    private static final String CODE_ATTRIBUTE = "code";
    private static final String X_ATTRIBUTE = "x";
    private static final String Y_ATTRIBUTE = "y";
    private static final String WIDTH_ATTRIBUTE = "width";
    private static final String HEIGHT_ATTRIBUTE = "height";
    private static final String LEFT_ATTRIBUTE = "left";
    private static final String RIGHT_ATTRIBUTE = "right";
    private static final String DISTANCE_ATTRIBUTE = "distance";
    private static final String LINKED_FILE_ATTRIBUTE = "linkedFile";
    private static final String PAIR_ELEMENT_NAME = "pair";

    private Image glyphsImage;
    /**
     * Chains indexed by code % 255. The array stays null until a characters element is parsed.
     */
    private GlyphInfo glyphsHashtable[];
    /**
     * The array stays null unless a kerning element is parsed, which findKerning treats as no
     * kerning at all.
     */
    private KerningInfo kerningHashtable[];
    private int height;
    /**
     * Codes 0 to 254 each get their own slot. Higher codes share slots through chaining.
     */
    private static final int GLYPH_HASH_SIZE = 255;
    private static final int KERNING_HASH_SIZE = 255;
}

/*
 * Lays out markup text into rows of positioned text and image items for a given width, then paints
 * them. layout hands the string to the inner Layouter, which is the Parser's listener: each
 * callback creates an item and places it in the current row, wrapping when the item would exceed
 * the width, and layoutRow assigns each finished row its x and y according to the current
 * alignment. paint only draws the items at their stored positions, so it shows the result of the
 * last layout call. setFontPool must be called before layout, because the default font and all
 * font lookups come from that pool.
 */
package com.norlania.speedx.textdisplay;

import com.norlania.speedx.Debug;
import com.norlania.speedx.FontPool;
import com.norlania.speedx.IFont;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RichTextDisplay {
    
    public void setFontPool(FontPool pool) {
        this.fontPool = pool;
    }
    
    public void layout(String str, int width) {
        layouter.layout(str, fontPool, width);
    }
    
    /**
     * Returns the width passed to the last layout, not the measured width of the content.
     */
    public int width() {
        return layouter.width;
    }
    
    /**
     * Sum of all row heights from the last layout.
     */
    public int height() {
        return layouter.height;
    }
    
    public void paint(Graphics g) {
        int itemsNum = layouter.items.size();
        
        for (int i = 0; i < itemsNum; ++i) {
            Item item = (Item)layouter.items.elementAt(i);
            item.paint(g);
        }
    }

    /**
     * x and y are filled in by layoutRow; width and height are measured when the item is created.
     */
    private abstract class Item {
        public abstract void paint(Graphics g);
        
        public int x;
        public int y;
        public int width;
        public int height;
    }
    
    private class TextItem extends Item {
        public TextItem(String text, IFont font) {
            this.text = text;
            this.font = font;
            // Measured with the font active when the word was parsed, so later font changes do not
            // affect it.
            this.width = font.stringWidth(text);
            this.height = font.height();
        }
        
        public void paint(Graphics g) {
            font.drawString(g, text, x, y, Graphics.LEFT | Graphics.TOP);
        }
        
        public String text;
        public IFont font;
    }
    
    private class ImageItem extends Item {
        public ImageItem(Image img) {
            this.img = img;
            this.width = img.getWidth();
            this.height = img.getHeight();
        }
        
        public void paint(Graphics g) {
            g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
        }
        
        public Image img;
    }
    
    private class Layouter implements IParserListener {
        public Layouter() {
        }
        
        public void layout(String text, FontPool fontPool, int width) {
            //reset layout state
            this.width = width;
            layoutType = Consts.ALIGN_LEFT;
            rowStartIndex = 0;
            rowWidth = 0;
            rowItemsWidth = 0;
            rowY = 0;
            rowHeight = 0;
            activeFont = fontPool.defaultFont();
            spaceWidth = activeFont.charWidth(' ');
            items.removeAllElements();
            
            parser.parse(text);
            
            //finalize last row if needed
            layoutRow(false);
            
            height = rowY;
        }
    
        public void onText(String text) {
            addItem(new TextItem(text, activeFont));
        }

        public void onImage(String imageName) {
            try {
                // The name is loaded as an application resource; on failure the error is logged
                // and no item is added, so the row continues without it.
                addItem(new ImageItem(Image.createImage(imageName)));
            } catch (Exception ex) {
                Debug.error("Failed to load " + imageName);
            }
        }
    
        public void onLayoutChange(int newLayout) {
            // Switching alignment closes the current row first, so text before [align ...] keeps
            // the old alignment and text after it starts a new row; an empty row is not closed, so
            // it adds no height.
            if (newLayout == layoutType) {
                return;
            }
        
            if (rowStartIndex != items.size()) {
                layoutRow(false);
            }
        
            layoutType = newLayout;
        }
    
        public void onFontChange(String fontName) {
            // fontPool here is the outer display's field, not the parameter of layout.
            activeFont = fontPool.getFont(fontName);
            
            if (activeFont == null) {
                Debug.error("Could not find font " + fontName + " using default one");
                activeFont = fontPool.defaultFont();
            }
            // The gap between items now follows the new font's space width.
            spaceWidth = activeFont.charWidth(' ');
        }
    
        public void onBreak() {
            // Ends the row on request; on an empty row it still adds a line of the active font's
            // height.
            layoutRow(true);
        }
        
        /**
         * rowWidth counts item widths plus one space between neighbours. With width 100, space 4
         * and items 40 and 50, the row becomes 40 + 4 + 50 = 94; a further 10-wide item would make
         * 108 and goes to a new row. The first item of a row is always placed, even if it is wider
         * than the width.
         */
        private void addItem(Item item) {
            if (items.size() - rowStartIndex == 0) {
                putItem(item);
                rowWidth = item.width;
            } else {
                int updatedWidth = rowWidth + item.width + spaceWidth;
                
                //if the item does not fit, start a new row
                if (updatedWidth > width) {
                    layoutRow(false);
                    putItem(item);
                    rowWidth = item.width;
                } else {
                    putItem(item);
                    rowWidth = updatedWidth;
                }
            }
        }
    
        private void putItem(Item item) {
            items.addElement(item);
            rowItemsWidth += item.width;
            rowHeight = Math.max(rowHeight, item.height);
        }
        
        private void layoutRow(boolean forced) {
            int x = 0;
    
            for (int i = rowStartIndex; i < items.size(); ++i) {
                Item item = (Item)items.elementAt(i);
                
                // Items are centred vertically in the row: an item 10 high in a 20-high row sits 5
                // below rowY.
                item.y = rowY + (rowHeight - item.height) / 2;
                
                if (layoutType == Consts.ALIGN_LEFT) {
                    item.x = x;
                } else if (layoutType == Consts.ALIGN_RIGHT) {
                    // rowWidth includes the spaces, so the row keeps its order and ends at the
                    // right edge.
                    item.x = x + width - rowWidth;
                } else if (layoutType == Consts.CENTER) {
                    // With width 100 and rowWidth 60, every item is shifted right by 20.
                    item.x = x + (width - rowWidth) / 2;
                } else if (layoutType == Consts.JUSTIFY) {
                    //justify fails when row has too few items
                    //so fallback to left alignment
                    //justify row occupy at least JUSTIFY_WIDTH_THRESHOLD space
                    //and more then two items
                    if (rowWidth < (width * JUSTIFY_WIDTH_THRESHOLD) ||
                            items.size() - rowStartIndex <= 2) {
                        item.x = x;
                    } else {
                        // Inner items have their x stretched by width / rowWidth and the last one
                        // is pinned to the right edge. With width 100, space 4 and items 20, 20
                        // and 32 (rowWidth 80), the left-aligned x values 0, 24 and 48 become 0,
                        // 30 and 68.
                        if (i < items.size() - 1) {
                            //in between element
                            item.x = x * width / rowWidth;
                        } else {
                            item.x = width - item.width;
                        }
                    }
                }
        
                x += item.width + spaceWidth;
            }
            
            //support for empty rows
            if (forced && rowHeight == 0) {
                rowHeight = activeFont.height();
            }
    
            // Resets for the next row, which starts below this one.
            rowStartIndex = items.size();
            rowWidth = 0;
            rowItemsWidth = 0;
            rowY += rowHeight;
            rowHeight = 0;
        }
        
        /**
         * All items of every row in paint order; rowStartIndex marks where the open row begins.
         */
        private Vector items = new Vector();
        
        private int rowStartIndex;
        private int rowWidth;
        private int rowItemsWidth;
        private int rowHeight;
        private int rowY;
    
        private Parser parser = new Parser(this);
        
        private int width;
        private int height;
        private IFont activeFont;
        private int spaceWidth;
        private int layoutType;
    }
    
    private Layouter layouter = new Layouter();
    private FontPool fontPool;
    
    /**
     * Rows narrower than 70% of the width are left-aligned instead of justified.
     */
    private static final float JUSTIFY_WIDTH_THRESHOLD = 0.7f;
}

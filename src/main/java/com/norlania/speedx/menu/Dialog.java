/*
 * Draws a bordered box with a title, a close button and a scrollable rich-text area using LCDUI.
 * open computes the layout and paints the text into an offscreen image; update then slides the box
 * open vertically and reveals the text from the left, and closing runs the two animations in
 * reverse before calling the listener. The text is repainted into the image only on open and on
 * scrolling, and render just copies it. Scrolling and closing input is ignored while any animation
 * runs.
 */
package com.norlania.speedx.menu;

import com.norlania.speedx.Debug;
import com.norlania.speedx.IFont;
import com.norlania.speedx.textdisplay.RichTextDisplay;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Generic dialog class. Features a title and rich text field.
 *
 */
public class Dialog {    
	public Dialog(IDialogListener listener) {
		this.listener = listener;
		try {
			// Loaded once per dialog and reused by every open.
			this.closeButton = Image.createImage("/close_button.png");
		} catch(Exception ex) {
			Debug.error(ex, "Failed to load close button image");
		}
	}
	
	public void setTitle(String title, IFont font) {
		this.title = title;
		titleFont = font;
	}
	
	public void setContent(RichTextDisplay text) {
		content = text;
	}
	
	/**
	 * setTitle and setContent must come first, since the layout uses titleFont's height and the
	 * buffer is painted from content.
	 */
	public void open(int clientWidth, int clientHeight) {
		this.clientWidth = clientWidth;
		this.clientHeight = clientHeight;
		
		titleX = BORDER_WIDTH;
		titleY = BORDER_WIDTH;
		
		clientX = SCROLLER_WIDTH + BORDER_WIDTH;
		// The client area sits below border, title, scroller gap and border, so a 20-pixel font
		// puts it at y=26.
		clientY = BORDER_WIDTH + titleFont.height() + SCROLLER_WIDTH + BORDER_WIDTH;
		
		width = clientWidth + 2 * SCROLLER_WIDTH + 2 * BORDER_WIDTH;
				
		closeButtonHeight = closeButton.getHeight();
		// The hit width includes the right scroller and border, so the button area runs flush to
		// the dialog's right edge.
		closeButtonWidth = closeButton.getWidth() + SCROLLER_WIDTH + BORDER_WIDTH;
		closeButtonX = width - closeButtonWidth;
		closeButtonY = titleY + (titleFont.height() - closeButtonHeight) / 2;
		
		blackBoxWidth = clientWidth;
		maxHeight = clientHeight + clientY + SCROLLER_WIDTH + BORDER_WIDTH;
		
		// Centred in a 240-pixel-wide area: clientWidth 200 gives width 208 and x 16.
		x = (240-width) / 2;		
		slideDelta = 1;
		scrollY = 0;
		
		// The offscreen image is reused across opens unless the client size has changed.
		if(textBuffer != null) {
			if(textBuffer.getWidth() != clientWidth || textBuffer.getHeight() != clientHeight) {
				createTextBuffer(clientWidth, clientHeight);
			}
		} else {			
			createTextBuffer(clientWidth, clientHeight);
		}
		
		repaintTextBuffer();		
		
		boxSlideAnim = true;
		textSlideAnim = false;
		timer = 0;
	}
	
	public void close() {		
	}
	
	public void update(float dt) {		
		if(boxSlideAnim) {
			// Linear growth: maxHeight 230 at timer 0.7 of 1.4 gives height 115; while closing it
			// is subtracted from maxHeight so the box shrinks instead.
			height = (int)(maxHeight*timer/BOX_SLIDE_TIME);
			
			if(slideDelta < 0) height = maxHeight - height;
			
			// The height snaps to its limit; a closing dialog notifies the listener here, and an
			// opening one hands over to the text slide within the same frame.
			if(timer > BOX_SLIDE_TIME) {
				height = slideDelta > 0 ? maxHeight : 0;
				
				if(slideDelta < 0) {
					this.listener.onDialogClosed();					
				}
								
				timer = 0;
				boxSlideAnim = false;
				textSlideAnim = slideDelta > 0;
			}		
		}
		
		
		if(textSlideAnim) {
			// While opening, the black mask shrinks from clientWidth to 0; while closing, the
			// expression is inverted so it grows from 0 back over the text, after which the box
			// slide shrinks the frame.
			blackBoxWidth = clientWidth - (int)(timer*clientWidth/TEXT_SLIDE_TIME);
			
			if(slideDelta < 0) blackBoxWidth = clientWidth - blackBoxWidth;
			
			if(timer > TEXT_SLIDE_TIME) {
				blackBoxWidth = slideDelta > 0 ? 0 : blackBoxWidth;
				timer = 0;
				boxSlideAnim = slideDelta < 0;
				textSlideAnim = false;
			}
		}
		
		// Keeps the box vertically centred in a 320-pixel-high area as height changes: height 115
		// gives y 102.
		y = (320-height) / 2;
		
		timer += dt;
	}
	
	public void render(Graphics g) {
		try {
	        // Drawing happens in dialog-local coordinates; the finally block undoes the
	        // translation even if drawing throws.
	        g.translate(x, y);
	        
	        g.setClip(clientX, clientY, clientWidth, clientHeight);
	        
	        g.drawImage(textBuffer, clientX, clientY, Graphics.TOP | Graphics.LEFT);	    
	        
	        g.setColor(0x000000);
	        // The mask is anchored at the client area's right edge, so the text shows from the
	        // left as it narrows.
	        g.fillRect(clientX + clientWidth - blackBoxWidth, clientY, blackBoxWidth, clientHeight);
	        
	        // Clipping to the current height hides everything below the sliding edge, and the
	        // bottom border drawn at height-2 moves with it.
	        g.setClip(0, 0, width, height);

	        g.setColor(BORDER_COLOR);        
	        g.fillRect(0, 0, width, clientY); // title bar
	        g.fillRect(0, clientY, SCROLLER_WIDTH, clientHeight + SCROLLER_WIDTH); // border
	        g.fillRect(width - SCROLLER_WIDTH, clientY, SCROLLER_WIDTH, clientHeight + SCROLLER_WIDTH); // border
	        g.fillRect(0, height - SCROLLER_WIDTH, width, SCROLLER_WIDTH); // border
	        
	        g.drawImage(this.closeButton, closeButtonX, closeButtonY, Graphics.TOP | Graphics.LEFT);
	        
	        this.titleFont.drawString(g, this.title, titleX, titleY, Graphics.TOP | Graphics.LEFT);       
		} finally {
			g.translate(-x, -y);
		}
	}
	
    public void onPointerPressed(int x, int y) {
    	// A close needs both press and release inside the button area; other presses set the drag
    	// anchor.
    	if(this.inCloseButtonArea(x, y) && this.canHandleEvents()) {
    		pointerDownInCloseButtonArea = true;
    	} else {    	
    		anchorY = y;
    	}
    }

    public void onPointerReleased(int x, int y) {
    	if(this.inCloseButtonArea(x, y) && this.pointerDownInCloseButtonArea && this.canHandleEvents()) {
    		this.startCloseAnim();
    	} else {
    		this.pointerDownInCloseButtonArea = false;
    	}
    }

    public void onPointerDragged(int x, int y) {
    	if(this.canHandleEvents()) {
    		// Dragging down raises scrollY and moves the text down; clampScroll bounds it before
    		// the buffer is repainted.
    		scrollY += (y-anchorY);
        	anchorY = y;
        	
        	this.clampScroll();        	        	
    		this.repaintTextBuffer();
    	}
    }
    
    public void onKeyReleased(int code) {
    	if(this.canHandleEvents()) {
    		boolean repaint = false;
    		
    		// Key 2 scrolls 25 pixels toward the start, key 8 toward the end, and key 5 closes.
    		if(code == Canvas.KEY_NUM2) {
    			scrollY += KEYBOARD_SCROLL_DELTA;
    			repaint = true;
    		} else if(code == Canvas.KEY_NUM8) {
    			scrollY -= KEYBOARD_SCROLL_DELTA;
    			repaint = true;
    		} else if(code == Canvas.KEY_NUM5) {
    			startCloseAnim();
    		}
    		
    		if(repaint) {
	    		this.clampScroll();        	        	
	    		this.repaintTextBuffer();
    		}
    	}    	
    }
    
    private void createTextBuffer(int width, int height) {
    	textBuffer = Image.createImage(width, height);
    }
    
    private void repaintTextBuffer() {
    	Graphics g = textBuffer.getGraphics();
    	g.setColor(0x000000);
    	g.fillRect(0, 0, clientWidth, clientHeight);
    	// The translation shifts the content by scrollY, so a negative value shows later lines.
    	g.translate(0, scrollY);
        content.paint(g);
        g.translate(0, -scrollY);
    }
        
    private boolean inCloseButtonArea(int x, int y) {
    	// Converts screen coordinates to dialog-local ones; the bounds are inclusive on all sides.
    	x -= this.x;
    	y -= this.y;
    	
    	return x >= closeButtonX && x <= closeButtonX + closeButtonWidth && y >= closeButtonY && y <= closeButtonY + closeButtonHeight;
    }
    
    /**
     * The lower bound lets the end of the text scroll up to the middle of the client area. For
     * example, content 500 and clientHeight 200 keep scrollY within -400..0; a content shorter than
     * half the client area stays at 0.
     */
    private void clampScroll() {
    	if(scrollY < -content.height() + clientHeight / 2) {
    		scrollY = -content.height() + clientHeight / 2;
    	}
	   	if(scrollY > 0) {
    		scrollY = 0;
    	}
    }
    
    private void startCloseAnim() {
    	// Closing begins with the text slide, which then starts the box slide because slideDelta
    	// is negative.
    	slideDelta = -1;
		timer = 0;					
		textSlideAnim = true;
		pointerDownInCloseButtonArea = false;
    }
    
    private boolean canHandleEvents() {
    	// True only when neither animation runs.
    	return !boxSlideAnim && !textSlideAnim;
    }
    
	private static final int BORDER_WIDTH = 2;
	private static final int SCROLLER_WIDTH = 2;
	private static final int BORDER_COLOR = 0xffd700;
	private static final float BOX_SLIDE_TIME = 1.4f;
	private static final float TEXT_SLIDE_TIME = 1.5f;
	private static final int KEYBOARD_SCROLL_DELTA = 25;
	
	private String title;
	private IFont titleFont;
	private RichTextDisplay content;
	private int titleX, titleY;
	private int closeButtonX, closeButtonY;
	private int closeButtonWidth, closeButtonHeight;
	private int clientX, clientY, clientWidth, clientHeight;
	private int width;
	private int height;
	private int blackBoxWidth;
	private int x;
	private int y;
	private int maxHeight;
	private Image textBuffer;
	private Image closeButton;
	private boolean boxSlideAnim;
	private boolean textSlideAnim;
	private float timer;
	private int slideDelta;
	private boolean pointerDownInCloseButtonArea;
	private int scrollY;
	private int anchorY;
	
	private IDialogListener listener;
}

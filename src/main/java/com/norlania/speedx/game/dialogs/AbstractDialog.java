/*
 * Runs a popup menu over the 3D scene: a half-transparent black band grows from the screen's
 * vertical centre, an OptionsList slides in over it, and a click on an option reverses both before
 * a subclass acts on the chosen id. update advances a timer-driven state machine, and render draws
 * what the current state shows through a private parallel camera. Pointer and key events reach the
 * menu only once it is fully visible. Subclasses must set height, menu and the header in their
 * constructor, because setState and the render paths rely on them.
 */
package com.norlania.speedx.game.dialogs;

import com.norlania.speedx.SpeedXMIDlet;
import com.norlania.speedx.game.Game;
import com.norlania.speedx.menu.IOptionsListListener;
import com.norlania.speedx.menu.OptionsList;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * This is a generic class for popup menu dialogs. It's not an in-game GUI but a semi-transparent menu used for both pause and game over dialogs.
 *
 */
public abstract class AbstractDialog implements IOptionsListListener {
	/**
	 * Lifecycle: open() starts BACKGROUND_APPEAR. After APPEAR_TIME it goes to MENU_APPEAR, then
	 * to VISIBLE on onMenuVisible. A click moves it to MENU_DISAPPEAR, onMenuHidden to
	 * BACKGROUND_DISAPPEAR, and DISAPPEAR_TIME later to INVISIBLE, which runs handleSelection.
	 */
	public static final int STATE_BACKGROUND_APPEAR = 0;
	public static final int STATE_MENU_APPEAR = 1;
	public static final int STATE_MENU_DISAPPEAR = 2;
	public static final int STATE_BACKGROUND_DISAPPEAR = 3;
	public static final int STATE_VISIBLE = 4;
	public static final int STATE_INVISIBLE = 5;
	
	/**
	 * Seconds for the band to grow to full height and to shrink away; update compares the state
	 * timer against them.
	 */
	private static final float APPEAR_TIME = 0.5f;
	private static final float DISAPPEAR_TIME = 0.5f;
	
	public AbstractDialog(SpeedXMIDlet midlet) {
	    this.midlet = midlet;
	    
	    screenWidth = midlet.canvas().getWidth();
	    screenHeight = midlet.canvas().getHeight();
	    
	    this.camera = new Camera();
	    // Parallel projection whose view height is the screen height in pixels, with the screen's
	    // aspect ratio, so one world unit is one pixel.
	    camera.setParallel(screenHeight, screenWidth/screenHeight, 0.05f, 80);
	    cameraTransform = new Transform();
	    // Centring the camera on the screen and negating y and z makes y grow downward like pixel
	    // rows and turns the camera to face the quad at z=1.
	    cameraTransform.postTranslate(screenWidth/2, screenHeight/2, 0);
	    cameraTransform.postScale(1, -1, -1);
	    
	    this.appearance = new Appearance();
	    CompositingMode compositingMode = new CompositingMode();
	    // With depth test and depth writes off and alpha blending on, the overlay draws over the
	    // scene whatever its depth and lets the scene show through.
	    compositingMode.setDepthTestEnable(false);
	    compositingMode.setDepthWriteEnable(false);
	    compositingMode.setBlending(CompositingMode.ALPHA);
	    appearance.setCompositingMode(compositingMode);
	    
	    PolygonMode polyMode = new PolygonMode();
    	polyMode.setCulling(PolygonMode.CULL_NONE);    	
    	appearance.setPolygonMode(polyMode);
    	
	    // Unit square at z=1 as a four-vertex strip; renderBackground scales it to screenWidth by
	    // currentHeight and moves it down to currentTop.
	    VertexArray positions = new VertexArray(4, 3, 2);
	    short[] pos = {0, 0, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1};
	    positions.set(0, 4, pos);
	    
	    backgroundVertexBuffer = new VertexBuffer();
	    // One ARGB colour with alpha 0x7f for every vertex, since no colour array is set.
	    backgroundVertexBuffer.setDefaultColor(0x7f000000);
	    backgroundVertexBuffer.setPositions(positions, 1, null);
	    
	    backgroundIndexBuffer = new TriangleStripArray(0, new int[]{4});
	}

    public void open() {
    	this.setState(STATE_BACKGROUND_APPEAR);
    	// Cleared so a reopened dialog does not act on the previous choice; onOptionClicked sets
    	// it before handleSelection can run.
    	this.selectedOption = -1;
    }
    
    public void update(float dt) {
    	switch(state) {
    	case STATE_BACKGROUND_APPEAR:
    		if(timer > APPEAR_TIME) {
    			this.setState(STATE_MENU_APPEAR);
    		} else {
    			// Grows from the centre: height 140 on a 320-pixel screen at timer 0.25 gives
    			// ratio 0.5, currentHeight 70 and currentTop 125.
    			computeBackgroundSize(timer/APPEAR_TIME);
    		}    		
    		break;
    	case STATE_MENU_APPEAR:
    		menu.update(dt);
    		break;
    	case STATE_MENU_DISAPPEAR:
    		menu.update(dt);
    		break;
    	case STATE_BACKGROUND_DISAPPEAR:
    		if(timer > DISAPPEAR_TIME) {
    			this.setState(STATE_INVISIBLE);
    		} else {
    			// Same sizing, with the ratio running from 1 down to 0.
    			computeBackgroundSize(1 - timer/DISAPPEAR_TIME);
    		}
    		break;    	
    	case STATE_VISIBLE:
    		menu.update(dt);
			break;
    	}
    	
    	// setState zeroes timer and it advances only after the switch, so the first frame in a new
    	// state sees 0.
    	timer += dt;
    }
    
    public void render(Graphics3D g) {
    	// Keeps the scene's camera and its transform so they can be restored after the overlay,
    	// leaving the next 3D render unaffected.
    	Camera oldCamera = g.getCamera(oldCameraTransform);
    	g.setCamera(camera, cameraTransform);
    	
    	switch(state) {
    	case STATE_BACKGROUND_APPEAR:
    		renderBackground(g);
    		break;
    	case STATE_MENU_APPEAR:
    		renderBackground(g);
    		renderHeader(g, 1);
    		menu.render(g);
    		break;
    	case STATE_MENU_DISAPPEAR:
    		renderBackground(g);
    		renderHeader(g, 1);
    		menu.render(g);
    		break;
    	case STATE_BACKGROUND_DISAPPEAR:
    		renderBackground(g);
    		break;
    	case STATE_VISIBLE:
    		renderBackground(g);
    		renderHeader(g, 1);
    		menu.render(g);
    		break;
    	}
    	
    	g.setCamera(oldCamera, oldCameraTransform);
    }
    
    public void onPointerPressed(int x, int y) {
    	// Forwarding only in STATE_VISIBLE drops touches during every appear and disappear
    	// animation.
    	if(this.state == STATE_VISIBLE) menu.onPointerPressed(x, y);
    }

    public void onPointerDragged(int x, int y) {
    	if(this.state == STATE_VISIBLE) menu.onPointerDragged(x, y);
    }

    public void onPointerReleased(int x, int y) {
    	if(this.state == STATE_VISIBLE) menu.onPointerReleased(x, y);
    }
    
    public void onKeyPressed(int code) {   
    	
    }
    
    public void onKeyReleased(int code) {   
    	if(this.state == STATE_VISIBLE) menu.onKeyReleased(code);
    }

	public void onOptionClicked(int optionId) {
		// The id is held until the menu and band have both animated away, when INVISIBLE passes it
		// to handleSelection.
		this.selectedOption = optionId;		
		this.setState(STATE_MENU_DISAPPEAR);
		midlet.soundPool().play("click");
	}

	public void onOptionStateChanged(int optionId, boolean state) {
	}

	public void onOptionIndexChanged(int optionId, int index) {
	}
	
	public void onMenuVisible() {
		setState(STATE_VISIBLE);
	}

	public void onMenuHidden() {
		setState(STATE_BACKGROUND_DISAPPEAR);		
	}

    protected void setState(int newState) {
		this.state = newState;
		this.timer = 0;
		
		// Entering MENU_APPEAR snaps the band to full height, because the grow animation stops
		// once timer passes APPEAR_TIME and may end below a ratio of 1.
		if(state == STATE_MENU_APPEAR) {
			currentHeight = height;
			currentTop = screenHeight/2-height/2;
			
			menu.show();
		} else if(state == STATE_MENU_DISAPPEAR) {
			menu.hide(-1);			
		} else if(state == STATE_INVISIBLE) {
			this.handleSelection(this.selectedOption);
		}
	}

	protected void setHeader(String texId, float width, float height) {
    	headerTextureId = texId;
    	headerTextureWidth = width;
    	headerTextureHeight = height;    	
    }
	
	protected abstract void handleSelection(int optionId);
	
	private void renderBackground(Graphics3D g) {
		this.backgroundTransform.setIdentity();
		this.backgroundTransform.postTranslate(0, currentTop, 0);
		this.backgroundTransform.postScale(screenWidth, currentHeight, 1);
    	g.render(backgroundVertexBuffer, backgroundIndexBuffer, appearance, backgroundTransform);
	}
	
	private void computeBackgroundSize(float ratio) {
		currentHeight = height*ratio;
		currentTop = screenHeight/2-currentHeight/2;
	}
	
	private void renderHeader(Graphics3D g, float alpha) {
		// Centred horizontally; with screenHeight 320, currentTop 90 and a 32-pixel header, y is
		// 320-90-48 = 182.
		Game.drawQuad2d(g, null, screenWidth/2-headerTextureWidth/2, screenHeight-this.currentTop-headerTextureHeight*3f/2, headerTextureWidth, headerTextureHeight, headerTextureId);
	}
	
	protected SpeedXMIDlet midlet;
	
	/**
	 * Full band height, set by the subclass constructor.
	 */
	protected float height;
    protected float screenWidth;
    protected float screenHeight;
	protected float currentTop;
	protected float currentHeight;
	protected OptionsList menu;
	
	protected Transform oldCameraTransform = new Transform();
	
	/**
	 * Starts at 0, the STATE_BACKGROUND_APPEAR value, until open sets it.
	 */
	protected int state;
	protected float timer;
	
	protected Appearance appearance;

	/** Display camera. */
    private Camera camera;
    
    /** The camera's transform. */
    private Transform cameraTransform;
    
    private VertexBuffer backgroundVertexBuffer;
    private IndexBuffer backgroundIndexBuffer;  
    private Transform backgroundTransform = new Transform();
    
    private int selectedOption;
    
    private String headerTextureId;
    private float headerTextureWidth;
    private float headerTextureHeight;
}

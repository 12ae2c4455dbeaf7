/*
 * Main-menu game state. It draws a particle background through a perspective camera and the option
 * lists through a pixel-aligned parallel camera, then draws the logo and the help or about dialog
 * with 2D Graphics on top. Input goes to the current options list, or to the dialog when no list
 * is active. Screen changes are deferred: setState only queues newState, and the next onUpdate
 * applies it, showing a list or opening the dialog. Clicking an option records nextState or
 * startGame and hides the list; onMenuHidden then either starts the game with the chosen
 * difficulty or moves to nextState. setup must run before onEnter, because it builds the cameras,
 * lists, dialog and particles.
 */
package com.norlania.speedx.menu;

import com.norlania.speedx.Debug;
import com.norlania.speedx.IFont;
import com.norlania.speedx.IGameState;
import com.norlania.speedx.Settings;
import com.norlania.speedx.SpeedXMIDlet;
import com.norlania.speedx.game.Game;
import com.norlania.speedx.textdisplay.RichTextDisplay;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Menu
	implements 
	IGameState, IOptionsListListener, IDialogListener, 
	IOptionIds
{
	/**
	 * Layout width for the help and about text, and the size passed to Dialog.open.
	 */
	private final static int TEXT_WIDTH = 200;
	private final static int TEXT_HEIGHT = 200;

	private final static int LOGO_Y = 20;
	
	/**
	 * STATE_NONE in newState means no screen change is pending.
	 */
	private final static int STATE_NONE = -1;
	private final static int STATE_MAIN = 0;
	private final static int STATE_OPTIONS = 1;
	private final static int STATE_DIFFICULTY = 2;
	private final static int STATE_HELP = 3;
	private final static int STATE_ABOUT = 4;
	private final static int STATE_SOUND_QUESTION = 5;
	
	public Menu(SpeedXMIDlet midlet)
	{
		this.midlet = midlet;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// IGameState implementation
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	public void onEnter() 
	{
		// Resets state and startGame left over from a previous visit; the first screen is only
		// queued here and appears on the next onUpdate.
		state = STATE_NONE;
		startGame = false;
		
		// firstRun belongs to this instance, so the sound question appears on the first entry
		// only, with the sound pool disabled until it is answered.
		if (firstRun) {
			midlet.soundPool().setEnabled(false);			
			setState(STATE_SOUND_QUESTION);
			firstRun = false;
		} else {
			setState(STATE_MAIN);
		}			
	}

	public void onLeave()
	{
	}

	public void onUpdate(float dt) 
	{
		// Pending screen changes are applied before updating, so a newly shown list or dialog is
		// updated in the same frame.
		updateStateChanges();
		
		particles.onUpdate(dt);
		if (currentMenu != null)
			currentMenu.update(dt);
		else
			dialog.update(dt);
	}

	public void onRepaint(Graphics g) 
	{ 
		// The 3D pass is bound inside try so releaseTarget runs even if rendering throws, leaving
		// g usable for the 2D drawing below.
		try {			
			graphics3d.bindTarget(g);
			graphics3d.clear(background);
			graphics3d.setCamera(perspectiveCamera, perspectiveCameraTransform);
			particles.onRepaint(graphics3d);
			graphics3d.setCamera(parallelCamera, parallelCameraTransform);
			if (currentMenu != null)
				currentMenu.render(graphics3d);
		} finally {
			graphics3d.releaseTarget();
		}		
		
		// The logo and dialog are drawn with 2D Graphics after the 3D target is released, which
		// puts them on top of the 3D frame.
		g.drawImage(logo, screenWidth/2, LOGO_Y, Graphics.TOP | Graphics.HCENTER);
		
		if (currentMenu == null)
			dialog.render(g);
	}

	public void onPointerPressed(int x, int y)
	{
		if (currentMenu != null)
			currentMenu.onPointerPressed(x, y);
		else
			dialog.onPointerPressed(x, y);
	}
	
	public void onPointerDragged(int x, int y)
	{
		if (currentMenu != null)
			currentMenu.onPointerDragged(x, y);
		else
			dialog.onPointerDragged(x, y);
	}

	public void onPointerReleased(int x, int y)
	{
		if (currentMenu != null)
			currentMenu.onPointerReleased(x, y);
		else
			dialog.onPointerReleased(x, y);
	}
	
	public void onKeyPressed(int code) 
	{
	}

	public void onKeyReleased(int code) 
	{ 
		if (currentMenu != null)
			currentMenu.onKeyReleased(code);
		else
			dialog.onKeyReleased(code);
	}

	public void onFocusChanged(boolean hasFocus) 
	{
	}		

	/////////////////////////////////////////////////////////////////////////////////////////////
	// IOptionsListListener implementation
	/////////////////////////////////////////////////////////////////////////////////////////////
		
	public void onOptionClicked(int id)
	{
		// BACK is checked outside the else chain and only sets nextState. Options set nextState or
		// startGame instead of switching at once; the list is then hidden, and onMenuHidden acts
		// on these fields.
		if (id == BACK) nextState = STATE_MAIN;
		
		if (id == MM_OPTIONS) nextState = STATE_OPTIONS;
		else if (id == MM_NEW_GAME) nextState = STATE_DIFFICULTY;
		else if (id == MM_ABOUT) nextState = STATE_ABOUT;
		else if (id == MM_HELP) nextState = STATE_HELP;
		else if (id == MM_EXIT) midlet.stop();
		else if (id == DF_CASUAL) { startGame = true; difficulty = Game.DIFFICULTY_CASUAL; }
		else if (id == DF_EASY) { startGame = true; difficulty = Game.DIFFICULTY_EASY; }
		else if (id == DF_STANDARD) { startGame = true; difficulty = Game.DIFFICULTY_NORMAL; }
		else if (id == DF_EXTREME) { startGame = true; difficulty = Game.DIFFICULTY_HARD; }		
		else if (id == SQ_SOUND_YES) {
			// The answer goes both to Settings and to the options list toggles, so the options
			// screen matches it. The sound pool is enabled before playClick below, so this click
			// is heard; the no branch leaves the pool disabled and stays silent.
			midlet.markAfterSoundQuestion();
			Settings settings = midlet.settings();
			settings.setSoundState(true);
			settings.setMusicState(true);
			optionsMenu.setOptionState(OP_SOUNDS, true);
			optionsMenu.setOptionState(OP_MUSIC, true);
			midlet.soundPool().setEnabled(true);
			nextState = STATE_MAIN;
			startAudio();
		} else if (id == SQ_SOUND_NO) {
			midlet.markAfterSoundQuestion();
			Settings settings = midlet.settings();
			settings.setSoundState(false);
			settings.setMusicState(false);
			midlet.soundPool().setEnabled(false);
			optionsMenu.setOptionState(OP_SOUNDS, false);
			optionsMenu.setOptionState(OP_MUSIC, false);
			nextState = STATE_MAIN;			
		}
		playClick();
		
		if (currentMenu != null)
			currentMenu.hide(-1);
	}
	
	public void onOptionStateChanged(int id, boolean state)
	{
		Settings settings = midlet.settings();
		// Sounds toggle the sound pool at once and music starts or stops the MIDI player; each
		// change is also stored through Settings.
		if (id == OP_SOUNDS) { 
			settings.setSoundState(state);
			midlet.soundPool().setEnabled(state);
		} else if (id == OP_MUSIC) { 
			settings.setMusicState(state);
			if (state)
				startAudio();
			else
				stopAudio();
		} else if (id == OP_VIBRATIONS) { 
			settings.setVibrationsState(state);
		} else if (id == OP_INVERT) { 
			settings.setInvertState(state);
		}
		playClick();
	}	
	
	public void onOptionIndexChanged(int id, int index)
	{
		playClick();
		// The new index is stored as the sensitivity setting; other ids only play the click.
		if (id == OP_SENSITIVITY)
			midlet.settings().setSensitivity(index);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// IDialogListener
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	public void onMenuVisible()
	{
	}

	public void onMenuHidden()
	{
		// startGame takes precedence over nextState, so a difficulty choice leaves the menu
		// instead of showing another screen.
		if (startGame)
			midlet.startGame(difficulty);
		else
			setState(nextState);
	}
	
	public void onDialogClosed()
	{
		// Closing help or about always returns to the main list.
		setState(STATE_MAIN);
	}
		
	/////////////////////////////////////////////////////////////////////////////////////////////
	// public methods
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setup()
	{
		Debug.trace("Menu setup");
		// Order matters: loadImages must precede createMenuPanes, whose menuTop uses the logo
		// height, and setupCameras stores the screen width onRepaint uses to centre the logo.
		loadImages();
		setupM3g();
		setupCameras();
		particles = new Particles(midlet.texturePool().getTexture("particle"));
		createMenuPanes();
		createTextPanes();
	}	

	/////////////////////////////////////////////////////////////////////////////////////////////
	// private methods
	/////////////////////////////////////////////////////////////////////////////////////////////

	private void setupM3g()
	{
		graphics3d = Graphics3D.getInstance();
		background = new Background();
		// Each clear fills colour with transparent black and resets depth.
		background.setColor(0x00000000);
		background.setColorClearEnable(true);
		background.setDepthClearEnable(true);		
	}

	private void setupCameras()
	{
		perspectiveCamera = new Camera();
		screenWidth = midlet.canvas().getWidth();
		screenHeight = midlet.canvas().getHeight();
		float aspect = (float)screenWidth / (float)screenHeight;			
		// 80 degree field of view with near 0.05 and far 80. M3G cameras look down their -z axis,
		// so scaling z by -1 makes this camera face +z.
		perspectiveCamera.setPerspective(80, aspect, 0.05f, 80.0f);		
		perspectiveCameraTransform = new Transform();
		perspectiveCameraTransform.postScale(1, 1, -1);

		parallelCamera = new Camera();
		// The parallel view is screenHeight units tall with the same aspect, so one unit is one
		// pixel. Translating to the screen centre and flipping y puts (0, 0) at the top-left, with
		// y growing downward as in LCDUI; on a 240 by 320 screen the camera sits at (120, 160).
		// The z flip makes it face +z like the perspective camera.
		parallelCamera.setParallel(screenHeight, aspect, 0.05f, 80.0f);
		parallelCameraTransform = new Transform();
		parallelCameraTransform.postTranslate(screenWidth/2, screenHeight/2, 0);
		parallelCameraTransform.postScale(1, -1, -1);
	}

		
	private void loadImages()
	{	
		try {
			// A load failure is only logged, which leaves logo null for createMenuPanes and
			// onRepaint.
			logo = Image.createImage("/logo.png");		
		} catch (Exception ex) {
			Debug.error(ex, "Failed to load menu images");
		}
	}
	
	private void createMenuPanes()
	{
		LabelsAtlas atlas = midlet.labelsAtlas();
		IFont optionsFont = midlet.fontPool().getFont("options");
		
		// Lists start below the logo with a LOGO_Y gap above and below it; a 60 pixel logo gives
		// 100.
		int menuTop = logo.getHeight() + 2*LOGO_Y;
		
		mainMenu = new OptionsList(atlas, this, menuTop, optionsFont);
		mainMenu.addOption(MM_NEW_GAME, "new game");
		mainMenu.addOption(MM_OPTIONS, "options");
		mainMenu.addOption(MM_HELP, "help");
		mainMenu.addOption(MM_ABOUT, "about");
		mainMenu.addOption(MM_EXIT, "exit");
		
		difficultiesMenu = new OptionsList(atlas, this, menuTop, optionsFont);
		difficultiesMenu.addOption(DF_CASUAL, "casual");
		difficultiesMenu.addOption(DF_EASY, "easy");
		difficultiesMenu.addOption(DF_STANDARD, "standard");
		difficultiesMenu.addOption(DF_EXTREME, "extreme");
		difficultiesMenu.addOption(BACK, "back");
		
		Settings settings = midlet.settings();
		optionsMenu = new OptionsList(atlas, this, menuTop, optionsFont);
		// Toggles start from the saved settings and are kept in sync by the sound question
		// handlers.
		optionsMenu.addOption(OP_SOUNDS, "sounds", settings.soundEnabled());
		optionsMenu.addOption(OP_MUSIC, "music", settings.musicEnabled());
		optionsMenu.addOption(OP_VIBRATIONS, "vibrations", settings.vibrationsEnabled());
		optionsMenu.addOption(BACK, "back");
				
		// The sound question uses a fixed top of 160 and a title instead of the logo-relative
		// position.
		enableSoundsMenu = new OptionsList(atlas, this, 160, optionsFont);
		enableSoundsMenu.addOption(SQ_SOUND_YES, "yes");
		enableSoundsMenu.addOption(SQ_SOUND_NO, "no");
		enableSoundsMenu.setTitle("use sounds?");

		helpText = new RichTextDisplay();
		helpText.setFontPool(midlet.fontPool());
		// Help and about are laid out once here at TEXT_WIDTH; the about text includes the midlet
		// version read at this point.
		helpText.layout(helpText(), TEXT_WIDTH);
		
		aboutText = new RichTextDisplay();
		aboutText.setFontPool(midlet.fontPool());
		aboutText.layout(aboutText(), TEXT_WIDTH);
	}

	private void createTextPanes()
	{
		dialog = new Dialog(this);
	}

	private void setState(int newState)
	{
		// Only queued: updateStateChanges applies it at the start of the next onUpdate, so a
		// callback raised while a list is updating does not swap the list during that call.
		this.newState = newState;
	}

	private void updateStateChanges()
	{
		// newState is cleared before the switch so each queued change is applied once.
		if (newState == STATE_NONE)
			return;

		state = newState;		
		newState = STATE_NONE;
		switch (state) {
			case STATE_MAIN: currentMenu = mainMenu; break;
			case STATE_OPTIONS: currentMenu = optionsMenu; break;
			case STATE_DIFFICULTY: currentMenu = difficultiesMenu; break;
			// Help and about have no list: a null currentMenu routes input, updates and rendering
			// to the dialog, which gets the options font for its title.
			case STATE_HELP: 
				currentMenu = null;
				dialog.setTitle("Help", midlet.fontPool().getFont("options"));
				dialog.setContent(helpText);
				break;
			case STATE_ABOUT:
				currentMenu = null;
				dialog.setTitle("About", midlet.fontPool().getFont("options"));
				dialog.setContent(aboutText);
				break;
			case STATE_SOUND_QUESTION: currentMenu = enableSoundsMenu; break;
		}
		if (currentMenu != null)
			currentMenu.show();
		else
			dialog.open(TEXT_WIDTH, TEXT_HEIGHT);
	}
	
	public void startAudio()
	{
		try {
			// Music plays only when enabled in settings; a loop count of -1 repeats the MIDI
			// resource until stopAudio. Failures are logged, and the menu keeps running.
			if (midlet.settings().musicEnabled()) {
				msxPlayer = Manager.createPlayer(getClass().getResourceAsStream("/msx.mid"), "audio/midi");
				msxPlayer.setLoopCount(-1);
				msxPlayer.start();
			}
		} catch (Exception ex) {
			Debug.error(ex, "Failed to start music");
		}
	}
	
	public void stopAudio()
	{
		try{			
			// msxPlayer is null when nothing is playing, so a repeated stop does nothing.
			if (msxPlayer != null) {			
				msxPlayer.stop();				
				// Frees and closes the player; the next startAudio() creates a new player.
				msxPlayer.deallocate();
				msxPlayer.close();
				msxPlayer = null;
			}
		} catch (Exception ex) {
			Debug.error("Failed to stop music");
		}
	}
	
	private void playClick() {
		midlet.soundPool().play("click");
	}
		
	private String helpText()
	{
		// Markup for RichTextDisplay: [font ...] and [align ...] switch style, [break] ends a
		// line, and [lbracket] and [rbracket] stand for brackets around the key names.
		StringBuffer text = new StringBuffer();
		text.append("[font options][align left] Game rules[break]");
		text.append("[font small] [break]");
		text.append("[font small] [align justify]");
		text.append("The objective of the game is to survive as long as possible.[break]");		
		text.append("You steer your ship left by tapping the left side of screen or pressing the [lbracket]4[rbracket] key.[break]");
		text.append("You steer your ship right by tapping the right side of screen or pressing the [lbracket]6[rbracket] key.[break]");
		text.append("[break]");
		text.append("Avoid obstacles and the track edge. ");
		text.append("Collect bonuses and shields.[break]");
		text.append("[break]");
		text.append("Activate bonuses by tapping the icon in upper left corner or by pressing ");
		text.append("the [lbracket]1[rbracket] key. ");
		text.append("You can use a bonus only once and have one at a time. ");
		text.append("Shields are activated automatically.[break]");
		text.append("During each race there are also hazard zones. ");
		text.append("See below for the complete list. ");		
		text.append("You can also pause the game by tapping the pause icon or by pressing the [lbracket]3[rbracket] key.[break]");
		text.append("[font options][break]");
		text.append("Bonuses[break]");
		text.append("[font small][break]");
		text.append("[font medium]Shield[break][font small]");
		text.append("Orange fields. Can be used to destroy obstacles. One shield is needed to break a cube obstacle, two are required to destroy a beam. Shields deplete with time. Player can hold up to four shields.[break]");
		text.append("[break]");
		text.append("[font medium]Quake[break][font small]");
		text.append("Red fields. Destroy all visible obstacles when activated.[break]");
		text.append("[break]");
		text.append("[font medium]Time dilatation[break][font small]");
		text.append("Blue fields. Slows down the game.[break]");		
		text.append("[break]");		
		text.append("[font medium]Space fold[break][font small]");
		text.append("Green fields. End hazard zones when activated. If triggered outside hazard zone, this bonus has no effect.[break]");		
		text.append("[break]");
		text.append("[font options]Hazard zones[break]");
		text.append("[font small][break]");
		text.append("[font medium]Blackout[break][font small]");
		text.append("Tunnel is rendered in negative, trails are not visible.[break]");		
		text.append("[break]");		
		text.append("[font medium]Gravity well[break][font small]");
		text.append("Visibility is very limited, vision is distorted, external force makes it necessary to adjust movements.[break]");
		text.append("[break]");
		text.append("[font medium]Dark nebula[break][font small]");
		text.append("Cubes are in negative, tunnel intensity changes over time.[break]");
		text.append("[break]");
		text.append("[font medium]Hue shift[break][font small]");
		text.append("Full of different colors.[break]");
		text.append("[break]");
		text.append("[font medium]Plasma cloud[break][font small]");
		text.append("You can encounter a plasma vortex here. ");
		text.append("A collision with such an obstacle takes away one shield and resets any bonus.");
		
		return text.toString(); 
	}

	private String aboutText()
	{
		// Uses the same markup, with the version taken from the midlet.
		StringBuffer text = new StringBuffer();
    text.append("[align center]SpeedX 3D ");
    text.append("[break]");
    text.append("[align center]ver. ");
		text.append(midlet.version());
		text.append("[break]");
		text.append("[align left]Created by");
		text.append("[align center]brightforge.example");
		text.append("[break]");
		text.append("[align left]Developed");
		text.append("[align left]and published by");
		text.append("[align center]Redcliff Interactive");
		return text.toString();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// private member fields
	/////////////////////////////////////////////////////////////////////////////////////////////

	private SpeedXMIDlet midlet;

	/**
	 * state is the screen shown, newState the change queued for updateStateChanges, and nextState
	 * the screen onMenuHidden switches to after a list hides.
	 */
	private int state;
	private int newState;
	private int nextState;

	private Graphics3D graphics3d;	
	private int screenWidth;
	private int screenHeight;
	private Background background;
	private Particles particles;
	private Camera perspectiveCamera;
	private Transform perspectiveCameraTransform;
	private Camera parallelCamera;
	private Transform parallelCameraTransform;
		
	private OptionsList mainMenu;
	private OptionsList difficultiesMenu;
	private OptionsList optionsMenu;
	private OptionsList currentMenu;
	private OptionsList enableSoundsMenu;
	private Dialog dialog;
	private RichTextDisplay helpText;
	private RichTextDisplay aboutText;
	
	private Image logo;	
	
	/**
	 * Cleared on the first onEnter.
	 */
	private boolean firstRun = true;	
	private Player msxPlayer;
	
	/**
	 * Set by a difficulty option and read in onMenuHidden, where it wins over nextState;
	 * difficulty holds the Game constant passed to startGame.
	 */
	private boolean startGame;
	private int difficulty;
}

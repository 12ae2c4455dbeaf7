/*
 * Application entry point and main loop. startApp starts one thread, and its run method sets up
 * the canvas, settings, pools and the three states. It then loops until stopped: apply any pending
 * state switch, update the active state with the seconds since the last step, then repaint and
 * wait for the paint to finish. A changeState request only takes effect at the top of the next
 * step, so the current state's update finishes before onLeave and onEnter run. Focus changes
 * coming from the canvas reach the active state and start or stop the menu audio.
 */
package com.norlania.speedx;

import com.norlania.speedx.game.Game;
import com.norlania.speedx.menu.LabelsAtlas;
import com.norlania.speedx.menu.Menu;
import com.norlania.speedx.startupsequence.StartupSequence;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SpeedXMIDlet extends MIDlet implements Runnable {
    public static final int STATE_STARTUP = 0;
    public static final int STATE_MENU = 1;
    public static final int STATE_GAME = 2;

    /**
     * Sets the stop flag, so the loop ends after its current step, then reports the MIDlet as
     * destroyed.
     */
    public void stop() {
        onDestroy();
        notifyDestroyed();
    }

    /**
     * Only records the request. An unknown id logs an error and cancels any pending change, so the
     * active state stays. A second call before the next step overrides the first.
     */
    public void changeState(int state) {
        if (state == STATE_STARTUP) {
            nextState = startupSequence;
        } else if (state == STATE_GAME) {
            nextState = game;
        } else if (state == STATE_MENU) {
            nextState = menu;
        } else {
            Debug.error("unknown state id " + state);
            nextState = null;
        }
    }

    public void startMenu() {
        changeState(STATE_MENU);
    }

    /**
     * The difficulty is set on the game before the switch, so it is already in place when the
     * game's onEnter runs.
     */
    public void startGame(int difficulty) {
        game.setDifficulty(difficulty);
        changeState(STATE_GAME);
    }

    public IGameState activeState() {
        return activeState;
    }

    public Menu menu() {
        return menu;
    }

    public Game game() {
        return game;
    }

    public SpeedXCanvas canvas() {
        return canvas;
    }

    public FontPool fontPool() {
        return fontPool;
    }

    public TexturePool texturePool() {
        return texturePool;
    }

    public LabelsAtlas labelsAtlas() {
        return labelsAtlas;
    }

    public SoundPool soundPool() {
        return soundPool;
    }

    public Settings settings() {
        return settings;
    }

    public String version() {
        return version;
    }

    public void markAfterSoundQuestion(){
        afterSoundQuestion = true;
    }
    
    /**
     * Audio restarts on regaining focus only after markAfterSoundQuestion has been called. In
     * every other case the menu audio is stopped, if the menu has been built.
     */
    public void onFocusChanged(boolean gainedFocus) {
       paused = !gainedFocus;        
       if (activeState != null) {
           activeState.onFocusChanged(gainedFocus);
       }
       if (gainedFocus && afterSoundQuestion){
           menu.startAudio();
       }else if (menu != null) {
           menu.stopAudio();
       }
        
    }

    /**
     * Only asks the loop to stop; the game thread finishes on its own afterwards.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        onDestroy();
    }

    protected void pauseApp() {
    }

    /**
     * startApp can run again after a pause, and the null check keeps it to a single game thread.
     * This is also where trace logging is switched on.
     */
    protected void startApp() throws MIDletStateChangeException {
        if (thread == null) {
            Debug.setLevel(Debug.TRACE);
            Debug.trace("starting game thread");
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        try {
            Debug.trace("game thread started");
            loadVersion();

            display = Display.getDisplay(this);
            canvas = new SpeedXCanvas(this);
            // The canvas is made current and full screen before settings, pools and states are
            // created.
            display.setCurrent(canvas);
            canvas.setFullScreenMode(true);


            settings = new Settings();
            settings.load();
            fontPool = new FontPool();
            texturePool = new TexturePool();
            labelsAtlas = new LabelsAtlas();
            soundPool = new SoundPool();
            startupSequence = new StartupSequence(this);
            menu = new Menu(this);
            game = new Game(this);

            // The startup state takes effect at the top of the first loop step.
            changeState(STATE_STARTUP);
            timeStamp = System.currentTimeMillis();
            while (!stop) {
                updateStateChanges();
                long currentTime = System.currentTimeMillis();
                // Milliseconds are converted to seconds; for example, 40 ms becomes 0.04f. The
                // loop has no sleep, so repainting sets its pace.
                long dt = currentTime - timeStamp;
                timeStamp = currentTime;
                if (activeState != null) {
                    activeState.onUpdate(dt / 1000.0f);
                }
                canvas.repaint();
                // serviceRepaints blocks until the pending paint is done, so each update is drawn
                // before the next one starts.
                canvas.serviceRepaints();
            }
            Debug.trace("game thread finished");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The old state's onLeave always runs before the new state's onEnter. Selecting the state that
     * is already active calls onLeave and then onEnter on the same object.
     */
    private void updateStateChanges() {
        if (nextState != null) {
            if (activeState != null) {
                activeState.onLeave();
            }
            activeState = nextState;
            nextState = null;
            activeState.onEnter();
        }
    }
    private void onDestroy() {
        stop = true;
    }
    
    /**
     * The first entry of /version.bin is read as a modified-UTF string. If that fails, version
     * stays null.
     */
    private void loadVersion(){
        try {
            InputStream is = getClass().getResourceAsStream("/version.bin");
            DataInputStream dis = new DataInputStream(is);
            version = dis.readUTF();
            dis.close();
        } catch (IOException ex) {
            Debug.error(ex, "");
        }
    } 
    
    /**
     * Gates whether regaining focus restarts the menu audio.
     */
    private boolean afterSoundQuestion = false;
    private Thread thread;
    /**
     * True while the application lacks focus.
     */
    private boolean paused;
    /**
     * Set by stop and destroyApp and checked once per loop step.
     */
    private boolean stop;
    private Display display;
    private SpeedXCanvas canvas;
    private long timeStamp;
    private Settings settings;
    private IGameState activeState;
    private IGameState nextState;
    private StartupSequence startupSequence;
    private Menu menu;
    private Game game;
    private FontPool fontPool;
    private TexturePool texturePool;
    private LabelsAtlas labelsAtlas;
    private SoundPool soundPool;
    private String version;
}

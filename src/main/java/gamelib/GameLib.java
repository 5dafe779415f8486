/*
 * The MIDlet's constructor starts a game thread that spins until startApp sets running. The thread
 * then reads settings from the "/res" config, waits until the canvas reports graphics and a size,
 * loads the bitmap fonts, and initializes the menu screen with a sprite sheet and five sound
 * clips. After that it runs a fixed-tick loop: update the menu screen, repaint (only every other
 * tick when slowPhone is set), then sleep for the rest of the tick. The key flags and timing
 * values are public statics; clearKeys resets every held flag at once. When the loop ends, run
 * calls destroyApp and then notifyDestroyed.
 */
package gamelib;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.Config;
import unnamed.GameCanvas;
import unnamed.GameController;
import unnamed.MainMenuScreen;
import unnamed.SoundPlayer;
import unnamed.SpriteSheet;

public final class GameLib extends MIDlet implements Runnable {

    /**
     * The soft key codes default to -6 and -7. The two alternate codes and menuKeyCode stay 0
     * unless init finds LSK2, RSK2 or MSK in the config.
     */
    public static int     leftSoftKeyCode = -6,
                          leftSoftKeyAltCode,
                          rightSoftKeyCode = -7,
                          rightSoftKeyAltCode,
                          menuKeyCode;

    /**
     * Held-key flags. clearKeys resets all twelve together.
     */
    public static boolean leftHeld,
                          rightHeld,
                          upHeld,
                          fireHeld,
                          downHeld,
                          key3Held,
                          key1Held,
                          key9Held,
                          key7Held,
                          leftSoftHeld,
                          rightSoftHeld,
                          anyKeyHeld;

    /**
     * These are volatile because the game thread reads them in run while lifecycle callbacks such
     * as startApp write them from another thread.
     */
    public static volatile boolean running    = false,
                          paused     = false,
                          slowPhone       = false,
                          drawThisFrame   = true;

    public static int tickMillis  = 30,                	//tick length in milliseconds
                      frameLimitMillis = 3000;          //lag in milliseconds after which the game is paused
    
    public static GameLib instance;
    public static MainMenuScreen menuScreen;
    public static Thread gameThread;
    public static GameCanvas canvas;

    public static Config config;
    public static long sleepMillis,
                       frameStartMillis;

    /**
     * This depends on instance, which the constructor sets, so it must not be called before the
     * MIDlet is constructed.
     */
    public static final InputStream getResource(String name) {
        return instance.getClass().getResourceAsStream(name);
    }

    private static void stopRunning() {
        running = false;
    }

    /**
     * If the config resource cannot be read, the Config constructor throws. The exception is
     * swallowed, config stays null, and every field keeps its default.
     */
    private static void init() {
        try {
            config = new Config("/res");
        
            if(config != null) {
                tickMillis = config.getInt("TICK", tickMillis);

                frameLimitMillis = config.getInt("LIMIT", frameLimitMillis);

                leftSoftKeyCode = config.getInt("LSK1", leftSoftKeyCode);
                leftSoftKeyAltCode  = config.getInt("LSK2", leftSoftKeyAltCode);

                rightSoftKeyCode = config.getInt("RSK1", rightSoftKeyCode);
                rightSoftKeyAltCode  = config.getInt("RSK2", rightSoftKeyAltCode);

                menuKeyCode  = config.getInt("MSK", menuKeyCode);

                // Any nonzero SLOW_TEL turns on alternate-frame drawing in run.
                slowPhone = config.getInt("SLOW_TEL", 0) != 0;

                // This has to be set before BitmapFont.load below, because load returns at once
                // when useSystemFont is true.
                BitmapFont.useSystemFont = config.getInt("DFVAL", 0) != 0;
            }
        } catch(Exception e) {}
            
            
        // repaint until the canvas has its graphics and a size
        do {
            // There is no time limit: if the canvas never gets graphics or a size, init never
            // returns.
            canvas.repaintNow();

            try {
                Thread.yield();
            } catch(Exception e) {}
        } while(GameCanvas.graphics == null || GameCanvas.screenWidth == 0 || GameCanvas.screenHeight == 0);

        BitmapFont.load(instance, "/");

        String[] soundPaths = {"/s/0", "/s/1", "/s/2", "/s/3", "/s/4"};

        try {
            // Failures are swallowed here. config may also be null at this point if loading failed
            // above.
            menuScreen.initialize(config, new SpriteSheet("/img/image"), new SoundPlayer(soundPaths));
        } catch (Exception e) {}

        // Discards any key state recorded while loading.
        clearKeys();
    }

    /**
     * Called by KeyHandler after the key sequence; refills the lives.
     */
    public final void onKeySequence() {
        menuScreen.controller.refillLives();
    }

    public static final void clearKeys() {
        anyKeyHeld = false;
        rightSoftHeld = false;
        leftSoftHeld = false;
        key7Held = false;
        key9Held = false;
        key1Held = false;
        key3Held = false;
        downHeld = false;
        fireHeld = false;
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
    }

    /**
     * The thread starts at once, but run only spins until startApp sets running, so it never races
     * construction.
     */
    public GameLib() {
        instance = this;

        canvas = new GameCanvas();

        menuScreen = new MainMenuScreen();

        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * This is also called on resume, which is why paused is cleared here.
     */
    public final void startApp() {
        running = true;
        paused = false;

        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Only the canvas is notified. paused is not set here.
     */
    public final void pauseApp() {
        canvas.hideNotify();
    }

    /**
     * Called both by the platform and by run when its loop exits. Clearing running ends the loop
     * on its next check.
     */
    public final void destroyApp(boolean force) {
        stopRunning();
        GameController.sound.stopCurrent();
        GameController.sound.release();

        gameThread = null;
        
        System.gc();
    }
    
    public final void run() {
        // Busy-wait with yields until startApp releases the thread.
        while (!running) {
            try {
                Thread.yield();
            } catch(Exception e) {}
        }

        init();
        frameStartMillis = System.currentTimeMillis();
        
        try {
            while (running) {
                if (paused) {
                    Thread.yield();
                } else {
                    try {
                        menuScreen.update();

                        // drawThisFrame flips every tick, so with a 30 ms tick the screen is
                        // repainted about every 60 ms.
                        if(slowPhone) {
                            if(drawThisFrame) {
                                canvas.repaintNow();
                            }

                            drawThisFrame = !drawThisFrame;
                        } else {
                            canvas.repaintNow();
                        }
                    } catch (Exception e) {}

                    // Example with tickMillis 30: a tick that took 12 ms sleeps 18 ms. A tick that
                    // took 45 ms gives -15, which falls to the 10 ms sleep below.
                    sleepMillis = tickMillis - (System.currentTimeMillis() - frameStartMillis);

                    if (sleepMillis > 0) {
                        try {
                            Thread.sleep(sleepMillis);
                        } catch(Exception e) {}
                    } else {
                        // When behind by more than frameLimitMillis (3000 by default), the game is
                        // paused instead of catching up. Smaller overruns still sleep 10 ms.
                        if (sleepMillis < -frameLimitMillis) {
                            try {
                                menuScreen.pauseAfterLag();
                            } catch(Exception e) {}
                        } else {
                            try {
                                Thread.sleep(10);
                            } catch(Exception e) {}
                        }
                    }

                    // The timestamp is taken after sleeping, so the sleep itself is not charged to
                    // the next tick.
                    frameStartMillis = System.currentTimeMillis();

                    Thread.yield();
                }
            }
        } catch (Exception e) {}

        // Reached when running is cleared or when an exception escapes the loop.
        destroyApp(true);
        notifyDestroyed();
    }

}

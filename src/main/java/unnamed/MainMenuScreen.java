package unnamed;

import gamelib.GameLib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the splash sequence, the menu screens and the switch into the running game. update()
 * changes state and render() draws whichever state is current.
 */
public final class MainMenuScreen {

    /** Game logic controller */
    public GameController controller;

    /** Active sub-menu index; negative values represent intro splash stages, 255 is the running game */
    public int state = -6;

    /** Primary menu screen instance */
    public HighScores mainMenu;

    /** Secondary menu: high score table */
    public HighScores highScoreMenu;

    /** Secondary menu: help/instructions */
    public HighScores helpMenu;

    /** Secondary menu: upload text shown when sending scores */
    public HighScores wapMenu;

    /** System.currentTimeMillis() snapshot of last splash state change */
    private long stateTimestamp;

    /** Current splash image, later the menu background image */
    public Image backgroundImage;

    /** Offscreen graphics context for building composite background images */
    public Graphics offscreenGraphics;

    /** Clear color for splash image rendering */
    private int backgroundColor;

    /** When true, main menu displays options that only appear after a game session has started */
    private boolean hasGameInProgress = false;

    /** Whether the game was paused when the menu was opened; if not, continue resumes it */
    private boolean wasPaused;

    /** WAP URL; null when WAP is disabled */
    public String wapUrl = null;

    /** Feature flag: WAP submission is enabled via config */
    public boolean wapEnabled = false;

    /** Localized text shown before opening the WAP URL */
    private String wapOpenText = null;

    /** Localized text shown when prompting to send high-score data */
    private String sendDataText = null;

    /** Localized text shown on the gallery screen while no pictures are unlocked */
    private String galleryText = null;

    /** Scratch array of wrapped text lines for the current menu dialog */
    private static String[] wrappedLines = null;

    /** Number of wrapped text lines currently stored in wrappedLines */
    private int lineCount;

    /** Highest level reached (saved option "HighLevel"); unlocks gallery pictures, 0 = none */
    public int galleryCount = 0;

    /** Currently displayed gallery picture index; 0 = default picture */
    public int galleryIndex = 0;

    /** Directory path prefix for game image resources */
    public static String imagePath = "/img/";

    /** File base name for the full-screen background picture (without extension) */
    public static String fullScreenSuffix = "fs";

    /** Default background image base name; same as fullScreenSuffix by default */
    public static String defaultImageName = MainMenuScreen.fullScreenSuffix;

    /** File name (no extension) for the title overlay */
    public static String titleImagePath = "/img/title";

    /**
     * Builds the menu screens from the config, loads saved options and scores,
     * waits until the splash sequence has finished and starts the first sound clip.
     */
    public final void initialize(Config config, SpriteSheet spriteSheet, SoundPlayer soundPlayer) {
        // Loaded before the menu is built, because buildMenu() chooses the sound on/off label from
        // this flag.
        SoundPlayer.soundEnabled = HighScores.loadOption("sound", 0) != 0;

        config.getString("SOUND_PRIORITY");

        GameController.screenWidth = GameCanvas.screenWidth;
        GameController.screenHeight = GameCanvas.screenHeight;

        controller = new GameController(spriteSheet, config, soundPlayer);

        // Each repaintNow() lets render() advance the splash sequence between the slow loading
        // steps.
        GameLib.canvas.repaintNow();
        wapMenu = new HighScores(null, config);
        wapMenu.state = 5;
        // Holds at most 25 lines. wrapText() counts extra lines in lineCount but does not store
        // them, and the draw loops stop at the array length.
        wrappedLines = new String[25];
        wapEnabled = config.getInt("WAP_PRESENT", 0) == 1;

        if (wapEnabled) {
            wapUrl = config.getString("wap_url");
            wapOpenText = config.getString("wap_open") + " " + wapUrl;
            sendDataText = config.getString("senddata");
            wapMenu.loadText("/upload.txt");
        }

        galleryText = config.getString("gal_open");
        HighScores.alphabet = config.getString("abc");
        GameLib.canvas.repaintNow();

        // --- Main menu ---
        mainMenu = new HighScores(null, config);
        GameLib.canvas.repaintNow();
        buildMenu();

        // itemX starts at a floor of 10 and is raised to half the widest name's width plus 10. For
        // example, a 50 px name gives 35.
        mainMenu.itemX = 10;

        for (int i = 0; i < mainMenu.names.length; i++) {
            if ((BitmapFont.getWidth(mainMenu.names[i]) >> 1) + 10 > mainMenu.itemX) {
                mainMenu.itemX = (BitmapFont.getWidth(mainMenu.names[i]) >> 1) + 10;
            }
        }

        mainMenu.startY = 10;

        // Screens 120 px tall or less start the list at y = 1 to gain rows.
        if (GameCanvas.screenHeight <= 120) {
            mainMenu.startY = 1;
        }

        mainMenu.areaHeight = GameCanvas.screenHeight - mainMenu.startY - BitmapFont.getHeight() + SpriteSheet.getFrame("SelectTL").height;
        // Integer division drops a partial row. For example, areaHeight 150, padding 5 and
        // itemHeight 14 give (150 - 10) / 14 = 10 rows.
        mainMenu.visibleRows = (mainMenu.areaHeight - (mainMenu.padding << 1)) / mainMenu.itemHeight;
        GameLib.canvas.repaintNow();

        // --- Help menu ---
        helpMenu = new HighScores(null, config);
        helpMenu.state = 3;
        helpMenu.loadText("/help.txt");
        GameLib.canvas.repaintNow();

        // --- High score menu ---
        highScoreMenu = new HighScores(null, config);
        highScoreMenu.loadScores(1);
        highScoreMenu.startY = 10;
        highScoreMenu.areaHeight = GameCanvas.screenHeight - highScoreMenu.startY - BitmapFont.getHeight() + SpriteSheet.getFrame("SelectTL").height;
        // One row fewer than fits between HighScores.contentTop and contentBottom after padding.
        highScoreMenu.visibleRows = (HighScores.contentBottom - (highScoreMenu.padding << 1) - HighScores.contentTop) / highScoreMenu.itemHeight - 1;
        highScoreMenu.state = 2;

        // When no table is saved yet, 20 rows of the "empty" text with score 0 are created and
        // saved immediately, so later loads find a full table.
        if (highScoreMenu.scores == null) {
            String[] names = new String[20];
            int[] values = new int[20];

            for (int i = 0; i < 20; i++) {
                names[i] = config.getString("empty") + " ";
                values[i] = 0;
            }

            highScoreMenu.setScores(names, values);
            highScoreMenu.saveScores(1);
        }

        GameLib.canvas.repaintNow();
        // Frame pieces for the selection box, stored in HighScores statics that every menu screen
        // shares.
        Frame selectFrame = SpriteSheet.getFrame("SelectTL");
        HighScores.frame = selectFrame;
        selectFrame = SpriteSheet.getFrame("SelectTR");
        HighScores.cornerTopRight = selectFrame;
        selectFrame = SpriteSheet.getFrame("SelectBL");
        HighScores.cornerBottomLeft = selectFrame;
        selectFrame = SpriteSheet.getFrame("SelectBR");
        HighScores.cornerBottomRight = selectFrame;
        selectFrame = SpriteSheet.getFrame("SelectM");
        HighScores.frameTile = selectFrame;

        // Highest level reached unlocks gallery pictures
        galleryCount = HighScores.loadOption("HighLevel", galleryCount);

        // Keep painting until the splash sequence reaches the main menu
        while (state < 0) {
            GameLib.canvas.repaintNow();
        }

        GameController.sound.playClip(0, -1);
    }

    /**
     * Advances the active menu state machine by one tick.
     *
     * Handles navigation, submenu transitions, score entry, and quit/resume dialogs.
     */
    public final void update() {
        // States: 0 main menu, 1 high scores, 2 help, 3 WAP open prompt, 4 gallery, 5 send-data
        // prompt, 6 upload text, 255 running game.
        switch (state) {
            case 0: {
                mainMenu.update();

                if (mainMenu.exitRequested) {
                    // selectedIndex positions shift by one while hasGameInProgress is set, because
                    // buildMenu() puts "continue" at index 0. Each case checks that flag to map
                    // the index back to the item it belongs to. Any change to the item order in
                    // buildMenu() must be matched here.
                    switch (mainMenu.selectedIndex) {
                        case 0: {
                            GameController.sound.stopCurrent();

                            if (hasGameInProgress) {
                                mainMenu.setBackground(null, 0);
                                controller.continueGame();
                                hasGameInProgress = false;

                                // Opening the menu paused the game, so a game that was not paused
                                // before is resumed after continueGame().
                                if (!wasPaused) {
                                    GameController.resume();
                                }
                            } else {
                                mainMenu.setBackground(null, 0);
                                controller.startGame();
                            }

                            // Clears the held flags so the key that confirmed the menu item is not
                            // read as game input on the first game tick.
                            GameLib.rightSoftHeld = false;
                            GameLib.fireHeld = false;
                            state = 255;
                            return;
                        }

                        case 1: {
                            if (hasGameInProgress) {
                                GameController.sound.stopCurrent();
                                mainMenu.setBackground(null, 0);
                                hasGameInProgress = false;
                                controller.startGame();
                                GameLib.rightSoftHeld = false;
                                GameLib.fireHeld = false;
                                state = 255;
                                return;
                            }

                            mainMenu.setBackground(null, 0);
                            highScoreMenu.setBackground(loadImage(imagePath + defaultImageName), -1879048192);
                            state = 1;
                            highScoreMenu.finished = false;
                            return;
                        }

                        case 2: {
                            if (hasGameInProgress) {
                                mainMenu.setBackground(null, 0);
                                highScoreMenu.setBackground(loadImage(imagePath + defaultImageName), -1879048192);
                                state = 1;
                                highScoreMenu.finished = false;
                                return;
                            }

                            // Sound toggle. The label is replaced in place and the choice is saved
                            // as "sound" so it survives a restart.
                            SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;

                            if (!SoundPlayer.soundEnabled) {
                                GameController.sound.stopCurrent();
                                mainMenu.names[2] = GameController.getStrings().getString("soundoff");
                            } else {
                                GameController.sound.playClip(0, -1);
                                mainMenu.names[2] = GameController.getStrings().getString("soundon");
                            }

                            HighScores.saveOption("sound", SoundPlayer.soundEnabled ? 1 : 0);
                            return;
                        }

                        case 3: {
                            if (hasGameInProgress) {
                                SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;

                                if (!SoundPlayer.soundEnabled) {
                                    GameController.sound.stopCurrent();
                                    mainMenu.names[3] = GameController.getStrings().getString("soundoff");
                                } else {
                                    GameController.sound.playClip(0, -1);
                                    mainMenu.names[3] = GameController.getStrings().getString("soundon");
                                }

                                HighScores.saveOption("sound", SoundPlayer.soundEnabled ? 1 : 0);
                                return;
                            }

                            mainMenu.setBackground(null, 0);
                            helpMenu.setBackground(loadImage(imagePath + defaultImageName), -1879048192);
                            state = 2;
                            helpMenu.finished = false;
                            return;
                        }

                        case 4: {
                            if (hasGameInProgress) {
                                mainMenu.setBackground(null, 0);
                                helpMenu.setBackground(loadImage(imagePath + defaultImageName), -1879048192);
                                state = 2;
                                helpMenu.finished = false;
                                return;
                            }

                            mainMenu.setBackground(null, 0);

                            // With nothing unlocked, the gallery shows galleryText over the
                            // default picture. Otherwise picture 1 is drawn centred into the
                            // offscreen image.
                            if (galleryCount == 0) {
                                wrapText(galleryText);
                                backgroundImage = HighScores.fadeImage(loadImage(imagePath + defaultImageName));
                                galleryIndex = 0;
                            } else {
                                galleryIndex = 1;
                                offscreenGraphics.drawImage(loadImage(imagePath + galleryIndex), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                            }

                            state = 4;
                            return;
                        }

                        case 5: {
                            if (hasGameInProgress) {
                                mainMenu.setBackground(null, 0);

                                if (galleryCount == 0) {
                                    wrapText(galleryText);
                                    backgroundImage = HighScores.fadeImage(loadImage(imagePath + defaultImageName));
                                    galleryIndex = 0;
                                } else {
                                    galleryIndex = 1;
                                    offscreenGraphics.drawImage(loadImage(imagePath + galleryIndex), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                                }

                                state = 4;
                                return;
                            }

                            if (wapEnabled) {
                                mainMenu.setBackground(null, 0);
                                backgroundImage = HighScores.fadeImage(loadImage(imagePath + defaultImageName));
                                wrapText(wapOpenText);
                                state = 3;
                                return;
                            }

                            GameLib.running = false;
                            return;
                        }

                        case 6: {
                            // With a game in progress, index 6 is the WAP item only when WAP is
                            // enabled. Otherwise it is the exit item.
                            if (hasGameInProgress && wapEnabled) {
                                mainMenu.setBackground(null, 0);
                                backgroundImage = HighScores.fadeImage(loadImage(imagePath + defaultImageName));
                                wrapText(wapOpenText);
                                state = 3;
                                return;
                            }

                            GameLib.running = false;
                            return;
                        }

                        case 7: {
                            GameLib.running = false;
                            return;
                        }
                    }
                }

                return;
            }

            case 1: {
                // The right soft key on the score table opens the send-data prompt. This only
                // happens when WAP is enabled and the top score is above 0.
                if (highScoreMenu.state == 2 && GameLib.rightSoftHeld && wapEnabled && highScoreMenu.scores != null && highScoreMenu.scores[0] > 0) {
                    mainMenu.setBackground(null, 0);
                    backgroundImage = HighScores.fadeImage(loadImage(imagePath + defaultImageName));
                    wrapText(sendDataText);
                    state = 5;
                    GameLib.clearKeys();
                    return;
                }

                highScoreMenu.update();

                if (HighScores.nameConfirmed) {
                    // A blank or whitespace-only name is stored as "ANONYMOUS".
                    if (HighScores.playerName == null || HighScores.playerName.trim().length() == 0) {
                        HighScores.playerName = "ANONYMOUS";
                    }

                    // The score is inserted and saved once, then nameConfirmed is cleared so the
                    // next tick does not insert it again.
                    highScoreMenu.insertScore(GameController.finalScore);
                    highScoreMenu.saveScores(1);
                    highScoreMenu.finished = false;
                    HighScores.nameConfirmed = false;

                    // Without WAP the high score table stays open after entry.
                    if (wapEnabled) {
                        mainMenu.setBackground(null, 0);
                        backgroundImage = HighScores.fadeImage(loadImage(imagePath + defaultImageName));
                        wrapText(sendDataText);
                        state = 5;
                    }

                    return;
                }

                if (highScoreMenu.finished) {
                    highScoreMenu.setBackground(null, 0);
                    drawMenuBackground();
                    mainMenu.setBackground(backgroundImage, 0);
                    state = 0;
                }

                return;
            }

            case 2: {
                helpMenu.update();

                if (helpMenu.finished) {
                    helpMenu.setBackground(null, 0);
                    drawMenuBackground();
                    mainMenu.setBackground(backgroundImage, 0);
                    state = 0;
                }

                return;
            }

            case 3: {
                // Left soft is the "no" choice and returns to the menu. Right soft tries the
                // download link: if it cannot be opened the menu returns, and if it opens the run
                // ends.
                if (GameLib.leftSoftHeld) {
                    System.gc();
                    drawMenuBackground();
                    mainMenu.setBackground(backgroundImage, 0);
                    state = 0;
                    System.gc();
                } else if (GameLib.rightSoftHeld) {
                    if (!HighScores.openDownloadLink()) {
                        System.gc();
                        drawMenuBackground();
                        mainMenu.setBackground(backgroundImage, 0);
                        state = 0;
                        System.gc();
                    } else {
                        GameLib.running = false;
                    }
                }

                // Keys are cleared on every tick so a held soft key is acted on only once.
                GameLib.clearKeys();
                return;
            }

            case 4: {
                if (GameLib.leftSoftHeld) {
                    GameLib.leftSoftHeld = false;
                    System.gc();
                    galleryIndex = 0;
                    drawMenuBackground();
                    mainMenu.setBackground(backgroundImage, 0);
                    state = 0;
                    System.gc();
                } else if (GameLib.rightSoftHeld || GameLib.rightHeld) {
                    GameLib.rightHeld = false;
                    GameLib.rightSoftHeld = false;

                    // Nothing unlocked: the arrow keys are ignored.
                    if (galleryCount == 0) {
                        return;
                    }

                    galleryIndex++;
                    String imageId;

                    // Stepping past the last unlocked picture, or past picture 8, wraps to the
                    // default picture at index 0. For example, with galleryCount 3 the order is 1,
                    // 2, 3, 0, 1.
                    if (galleryIndex > galleryCount || galleryIndex > 8) {
                        galleryIndex = 0;
                        imageId = imagePath + defaultImageName;
                    } else {
                        imageId = imagePath + galleryIndex;
                    }

                    // Collecting garbage before and after loading releases the previous picture
                    // first.
                    System.gc();
                    offscreenGraphics.drawImage(loadImage(imageId), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    System.gc();
                } else if (GameLib.leftHeld) {
                    GameLib.leftHeld = false;

                    if (galleryCount == 0) {
                        return;
                    }

                    galleryIndex--;
                    String imageId;

                    if (galleryIndex == 0) {
                        imageId = imagePath + defaultImageName;
                    } else {
                        if (galleryIndex < 0) {
                            // Stepping left from the default picture wraps to the highest
                            // available picture, min(galleryCount, 8). For example, galleryCount
                            // 12 gives 8.
                            galleryIndex = galleryCount < 8 ? galleryCount : 8;
                        }

                        imageId = imagePath + galleryIndex;
                    }

                    System.gc();
                    offscreenGraphics.drawImage(loadImage(imageId), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    System.gc();
                }

                GameLib.clearKeys();
                return;
            }

            case 5: {
                if (GameLib.leftSoftHeld) {
                    mainMenu.setBackground(null, 0);
                    highScoreMenu.setBackground(loadImage(imagePath + defaultImageName), -1879048192);
                    state = 1;
                    highScoreMenu.finished = false;
                } else if (GameLib.rightSoftHeld) {
                    mainMenu.setBackground(null, 0);
                    wapMenu.setBackground(loadImage(imagePath + defaultImageName), -1879048192);
                    state = 6;
                    wapMenu.finished = false;
                }

                GameLib.clearKeys();
                return;
            }

            case 6: {
                wapMenu.update();

                if (wapMenu.finished) {
                    wapMenu.setBackground(null, 0);
                    drawMenuBackground();
                    mainMenu.setBackground(backgroundImage, 0);
                    state = 0;
                }

                return;
            }

            case 255: {
                // A transition reported by the controller rebuilds the menu and opens the high
                // score screen with name entry for GameController.finalScore.
                if (GameController.consumeTransition()) {
                    GameLib.clearKeys();
                    buildMenu();
                    highScoreMenu.setBackground(loadImage(imagePath + defaultImageName), -1879048192);
                    highScoreMenu.finished = false;
                    highScoreMenu.isHighScore(GameController.finalScore);
                    state = 1;
                    GameController.sound.playClip(0, -1);
                    return;
                }

                // The left soft key toggles pause: a paused game is resumed, and a running one is
                // paused after silencing the sound.
                if (GameLib.leftSoftHeld) {
                    GameLib.clearKeys();

                    if (GameController.isPaused()) {
                        GameController.resume();
                    } else {
                        GameController.sound.stopCurrent();
                        GameController.pause();
                    }
                }

                if (GameLib.rightSoftHeld) {
                    // Opening the menu from the game. wasPaused is read before pause() so it
                    // reflects whether the game was paused before the menu opened. Continue uses
                    // it to resume the game.
                    hasGameInProgress = true;
                    wasPaused = GameController.isPaused();
                    GameController.pause();
                    controller.suspendToMenu();
                    buildMenu();
                    GameLib.clearKeys();
                    drawMenuBackground();
                    mainMenu.setBackground(backgroundImage, 0);
                    GameController.sound.playClip(0, -1);
                    state = 0;
                }

                // Keys 3 and 1 appear in two of these checks, so a single tick can trigger both a
                // side action and action 5.
                if (GameLib.rightHeld || GameLib.key9Held || GameLib.key3Held) {
                    triggerAction(2);
                }

                if (GameLib.leftHeld || GameLib.key7Held || GameLib.key1Held) {
                    triggerAction(1);
                }

                if (GameLib.upHeld || GameLib.fireHeld || GameLib.key3Held || GameLib.key1Held) {
                    triggerAction(5);
                }

                controller.update();
                return;
            }
        }
    }

    /**
     * Renders the active menu state.
     */
    public final void render() {
        // Any exception while painting is discarded, so that frame is simply skipped.
        try {
            switch (state) {
                case -6:
                case -5:
                case -4:
                case -3:
                case -2:
                case -1: {
                    drawSplash();
                    return;
                }

                case 0: {
                    if (mainMenu != null) {
                        mainMenu.paint();
                    }

                    return;
                }

                case 1: {
                    if (highScoreMenu != null) {
                        highScoreMenu.paint();
                    }

                    return;
                }

                case 2: {
                    if (helpMenu != null) {
                        helpMenu.paint();
                    }

                    return;
                }

                case 3: {
                    drawConfirmDialog();
                    return;
                }

                case 4: {
                    drawGallery();
                    return;
                }

                case 5: {
                    drawConfirmDialog();
                    return;
                }

                case 6: {
                    if (wapMenu != null) {
                        wapMenu.paint();
                    }

                    return;
                }

                // Covers state 255, the running game.
                default: {
                    controller.render();
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws and advances the intro splash sequence (screen setup, provider, logo, title, menu).
     *
     * Each stage loads what it needs; the next stage starts when no image is shown
     * or 1500 ms have passed. After the last stage the state reaches 0 (main menu).
     */
    private void drawSplash() {
        if (state < 0) {
            if (state == -6) {
                ++state;
                Graphics g = GameCanvas.graphics;
                g.setColor(backgroundColor = 0);
                // The screen size is only read in stage -5, so this first frame clears a fixed 555
                // x 555 area to black.
                GameCanvas.graphics.fillRect(0, 0, 555, 555);
                return;
            }

            // Stages that leave no image (-5, or -4 without "/prov") advance on the very next
            // frame. Stages that show an image are held for 1500 ms.
            if (backgroundImage == null || System.currentTimeMillis() - stateTimestamp > 1500) {
                System.gc();

                try {
                    switch (state) {
                        case -5: {
                            // Without a config the state is not advanced, so this stage is retried
                            // on every frame until the config exists.
                            if (GameLib.config == null) {
                                return;
                            }

                            int w = GameLib.config.getInt("elseW", 0);
                            // Positive "elseW" and "elseH" config values override the canvas size.
                            // A value of 0 or less uses the real canvas dimensions.
                            GameCanvas.screenWidth = w > 0 ? w : GameLib.canvas.getWidth();
                            int h = GameLib.config.getInt("elseH", 0);
                            GameCanvas.screenHeight = h > 0 ? h : GameLib.canvas.getHeight();
                            GameLib.config.getInt("transX", 0);
                            GameLib.config.getInt("transY", 0);
                            break;
                        }

                        case -4: {
                            backgroundImage = loadImage("/prov");

                            if (backgroundImage != null) {
                                backgroundColor = GameLib.config.getInt("provColor", 0);
                            }
                            break;
                        }

                        case -3: {
                            backgroundImage = loadImage("/logo");
                            // White background behind the logo.
                            backgroundColor = 16777215;
                            break;
                        }

                        case -2: {
                            // Builds the composite menu background: the full-screen picture is
                            // anchored top-centre and the title bottom-right. offscreenGraphics
                            // stays bound to this image for drawMenuBackground() and the gallery.
                            backgroundImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
                            offscreenGraphics = backgroundImage.getGraphics();
                            offscreenGraphics.drawImage(loadImage(imagePath + fullScreenSuffix), GameCanvas.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                            offscreenGraphics.drawImage(loadImage(titleImagePath), GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                            backgroundColor = 0;
                            break;
                        }

                        case -1: {
                            // Waits until initialize() has created mainMenu. Returning here keeps
                            // the state at -1, and initialize() keeps repainting until the state
                            // reaches 0.
                            if (mainMenu == null) {
                                return;
                            }

                            drawMenuBackground();
                            mainMenu.setBackground(backgroundImage, 0);
                        }
                    }
                } catch (Exception e) {
                }

                // Also reached after an exception inside the switch, so a stage that fails to load
                // still moves on. Only the early returns in stages -5 and -1 keep the stage for a
                // retry on the next frame.
                ++state;
                stateTimestamp = System.currentTimeMillis();
            }

            // Every splash frame clears the screen with the stage's colour and redraws the image
            // centred.
            if (backgroundImage != null) {
                System.gc();

                try {
                    GameCanvas.graphics.setColor(backgroundColor);
                    GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    Painter.drawImage(backgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Redraws the menu background into the offscreen image.
     *
     * Draws the default full-screen picture and the title, right-aligned and
     * vertically centred in the space below the visible menu items.
     */
    private void drawMenuBackground() {
        // Requires offscreenGraphics from splash stage -2 and a built mainMenu.
        offscreenGraphics.drawImage(loadImage(imagePath + defaultImageName), GameCanvas.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        int topBounds = BitmapFont.getHeight() + SpriteSheet.getFrame("SelectTL").height;
        // logoY is the bottom of the visible item rows. If the list is scrolled short of its end,
        // visibleRows rows are counted, otherwise all names. For example, startY 10, padding 4,
        // itemHeight 16 and 6 items give 110.
        int logoY = mainMenu.startY + mainMenu.padding + mainMenu.itemHeight * (mainMenu.scrollOffset + mainMenu.visibleRows < mainMenu.names.length ? mainMenu.visibleRows : mainMenu.names.length);
        int availableHeight = GameCanvas.screenHeight - topBounds - logoY;
        // The title is anchored RIGHT|VCENTER, so it is centred in the gap below the items. For
        // example, screenHeight 208, topBounds 20 and logoY 110 leave 78 px, and the title is
        // drawn at y = 149.
        offscreenGraphics.drawImage(loadImage(titleImagePath), GameCanvas.screenWidth, logoY + (availableHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
    }

    /**
     * Loads a PNG or JPEG image from the classpath.
     *
     * Tries PNG first, then JPG on failure. Returns null if neither loads.
     */
    public static final Image loadImage(String resourceId) {
        Image image = null;

        try {
            image = Image.createImage(resourceId + ".png");
        } catch (Exception pngError) {
            try {
                image = Image.createImage(resourceId + ".jpg");
            } catch (Exception jpgError) {
            }
        }

        return image;
    }

    /**
     * Pauses the game if it is in the play state and not already paused.
     */
    public final void pauseAfterLag() {
        // Only the game state is paused here; the menus are left as they are.
        if (state == 255 && !GameController.isPaused()) {
            GameController.pause();
        }
    }

    /**
     * Forwards the pause notification to the game controller.
     */
    public final void onPause() {
        controller.onPause();
    }

    /**
     * Forwards a non-zero action code to the game controller.
     */
    private void triggerAction(int action) {
        if (action != 0) {
            GameController.onKey(action);
        }
    }

    /**
     * Draws a Yes/No confirmation dialog over the cached background image.
     */
    private void drawConfirmDialog() {
        Painter.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Centres lineCount + 1 rows of font height plus 3 px. For example, height 208, 3 lines
        // and a 12 px font give 104 - 30 = 74.
        int startY = (GameCanvas.screenHeight >> 1) - ((lineCount + 1) * (BitmapFont.getHeight() + 3) >> 1);

        for (int i = 0; i < lineCount && i < wrappedLines.length && wrappedLines[i] != null; ++i) {
            BitmapFont.drawText(GameCanvas.graphics, wrappedLines[i], GameCanvas.screenWidth >> 1, startY + i * (BitmapFont.getHeight() + 3), Graphics.TOP | Graphics.HCENTER);
        }

        // "no" pairs with the leftSoftHeld branch in update(), and "yes" with rightSoftHeld.
        HighScores.drawButton(true, GameController.strings.getString("no"));
        HighScores.drawButton(false, GameController.strings.getString("yes"));
    }

    /**
     * Draws the gallery screen: the wrapped notice while no pictures are unlocked,
     * and the Quit/Next soft-key labels.
     */
    private void drawGallery() {
        Painter.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The notice is drawn only while nothing is unlocked, which is the case where
        // wrapText(galleryText) was called.
        if (galleryCount == 0) {
            int startY = (GameCanvas.screenHeight >> 1) - ((lineCount + 1) * (BitmapFont.getHeight() + 3) >> 1);

            for (int i = 0; i < lineCount && i < wrappedLines.length && wrappedLines[i] != null; ++i) {
                BitmapFont.drawText(GameCanvas.graphics, wrappedLines[i], GameCanvas.screenWidth >> 1, startY + i * (BitmapFont.getHeight() + 3), Graphics.TOP | Graphics.HCENTER);
            }
        }

        HighScores.drawButton(true, GameController.strings.getString("quit"));
        String nextLabel;

        // An empty label matches update() ignoring Next while nothing is unlocked.
        if (galleryCount == 0) {
            nextLabel = "";
        } else {
            nextLabel = GameController.strings.getString("next");
        }

        HighScores.drawButton(false, nextLabel);
    }

    /**
     * Wraps text into the shared wrappedLines array for display in dialogs.
     */
    private void wrapText(String text) {
        String line = null;
        // Lines are kept 20 px narrower than the screen.
        int maxWidth = GameCanvas.screenWidth - 20;
        int lineIndex = 0;
        int charPos = 0;

        while (charPos < text.length()) {
            int i;

            // Finds the first end index whose prefix is too wide and steps back one. When the rest
            // of the text fits, i ends at the text length.
            for (i = charPos; i < text.length(); ++i) {
                if (BitmapFont.getWidth(text.substring(charPos, i)) > maxWidth) {
                    i--;
                    break;
                }
            }

            int breakPoint = i;

            // When text remains, i moves back to the last space so the line breaks between
            // words.
            if (i < text.length()) {
                while (i - 1 > charPos && text.charAt(i) != ' ') {
                    --i;
                }
            }

            // No space was found in the line, so the line is cut at the width limit instead,
            // splitting the word.
            if (i - 1 == charPos) {
                i = breakPoint;
            }

            line = text.substring(charPos, i);

            if (lineIndex < wrappedLines.length) {
                wrappedLines[lineIndex] = line;
            }

            charPos = i;

            // Leading spaces are skipped so the next line does not start with one.
            while (charPos < text.length() && text.charAt(charPos) == ' ') {
                ++charPos;
            }

            ++lineIndex;
        }

        lineCount = lineIndex;
    }

    /**
     * Builds the main menu item list.
     *
     * A game in progress adds a "continue" item in front, and an enabled WAP
     * feature adds a "wap" item.
     */
    private void buildMenu() {
        // Positions must match the selectedIndex cases in update(). Without a game in progress: 0
        // start, 1 high scores, 2 sound, 3 help, 4 gallery, 5 WAP when enabled. With a game in
        // progress every item moves down one behind "continue". Choosing the last index clears
        // GameLib.running.
        String[] items;

        if (!hasGameInProgress) {
            if (!wapEnabled) {
                items = new String[6];
            } else {
                items = new String[7];
                items[5] = GameController.strings.getString("wap");
            }

            items[0] = GameController.strings.getString("start");
            items[1] = GameController.strings.getString("highscores");

            if (SoundPlayer.soundEnabled) {
                items[2] = GameController.strings.getString("soundon");
            } else {
                items[2] = GameController.strings.getString("soundoff");
            }

            items[3] = GameController.strings.getString("help");
            items[4] = GameController.strings.getString("gallery");
        } else {
            if (!wapEnabled) {
                items = new String[7];
            } else {
                items = new String[8];
                items[6] = GameController.strings.getString("wap");
            }

            items[0] = GameController.strings.getString("continue");
            items[1] = GameController.strings.getString("start");
            items[2] = GameController.strings.getString("highscores");

            if (SoundPlayer.soundEnabled) {
                items[3] = GameController.strings.getString("soundon");
            } else {
                items[3] = GameController.strings.getString("soundoff");
            }

            items[4] = GameController.strings.getString("help");
            items[5] = GameController.strings.getString("gallery");
        }

        mainMenu.setNames(items);
    }
}

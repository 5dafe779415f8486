/*
 * Drives the application's top-level screen flow as one integer state machine. Negative states run
 * a timed splash and loading sequence, states 0 to 6 are the main menu, high-score, help, link,
 * gallery and upload screens, and 255 hands each frame to the running GameApp. init builds every
 * HighScoreScreen sub-screen, then blocks until render, through loadStage, has stepped the state
 * up to 0; after that, update handles input and transitions while render paints whichever screen
 * the state selects. Backgrounds are composed into an off-screen image and its graphics, which are
 * created during loading, and drawTitle redraws that image each time control returns to the main
 * menu. Dialog text is split by wrapText into the shared static textLines array, which drawConfirm
 * and drawQuitPrompt read back.
 */
package unnamed;

import gamelib.GameLib;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    // Sub-screen references & state
    public GameApp game;
    /**
     * Values -6 to -1 are loading stages that only loadStage advances, values 0 to 6 are the
     * screens handled in update, and 255 is the running game; render sends any value it has no
     * case for to the game renderer.
     */
    public int state;
    /**
     * Main menu list; its names come from buildMenu and update maps its selected index to actions,
     * with every index after the first moved up by one while hasSavedGame adds the continue entry.
     */
    public HighScoreScreen mainMenu;
    /**
     * High-score table, loaded from and saved to store 1; after a game it also takes the player's
     * name.
     */
    public HighScoreScreen nameMenu;
    /**
     * Shows the text loaded from /help.txt.
     */
    public HighScoreScreen helpMenu;
    /**
     * Only receives text (from /upload.txt) when the WAP option is present.
     */
    public HighScoreScreen uploadMenu;
    /**
     * Time of the last splash stage step; loadStage keeps each loaded logo on screen for at least
     * 1500 ms after it.
     */
    private long lastDrawTime;
    /**
     * Image painted behind the splash, dialog and gallery screens; from stage -2 it is the
     * screen-sized off-screen image, and dialogs later replace it with the result of tintImage.
     */
    public Image screenImage;
    /**
     * Drawing context of the off-screen image created at stage -2; drawTitle and the gallery draw
     * through it, so neither can run before that stage.
     */
    public Graphics graphics;
    /**
     * Fill colour drawn behind the centred splash image.
     */
    private int backgroundColor;
    /**
     * Set when the player leaves a game with OK; it adds the continue entry to the menu, which
     * shifts every later menu index by one.
     */
    private boolean hasSavedGame;
    /**
     * Records whether GameApp already had a game save when the player paused; choosing continue
     * calls resetLevel only when this is false.
     */
    private boolean resumeFlag;

    // WAP/upload related
    public String wapUrl;
    /**
     * True only when the WAP_PRESENT text value is 1.
     */
    public boolean wapEnabled;
    /**
     * Wrapped into textLines when the link entry is chosen.
     */
    private String wapLabel;
    /**
     * Prompt text shown before a score is uploaded.
     */
    private String sendData;
    /**
     * Message shown in the gallery when levelCount is 0.
     */
    private String galleryText;
    private static String[] textLines; //fixed at 25 entries @init
    /**
     * Number of lines the last wrapText call produced; lines beyond the 25 stored slots are still
     * counted.
     */
    private int lineCount;

    // Image gallery state
    public int levelCount; // Max level image index in gallery
    /**
     * 0 shows the backdrop image, and 1 to 8 show the numbered images.
     */
    public int levelIndex; // Current level image in gallery view

    // Image path strings
    public static String imagePath;
    public static String fileSuffix;
    public static String imageName;
    /**
     * Drawn against the right edge by drawTitle and at the bottom-right of the stage -2 splash.
     */
    public static String titleImagePath;

    //==========================================================================
    // Initialization
    //==========================================================================

    public GameScreen() {
        // Starting at -6 makes render call loadStage until the state reaches 0.
        this.state = -6;
        this.hasSavedGame = false;
        this.wapUrl = null;
        this.wapEnabled = false;
        this.wapLabel = null;
        this.sendData = null;
        this.galleryText = null;
        this.levelCount = 0;
        this.levelIndex = 0;
    }

    static {
        imagePath = "/img/";
        fileSuffix = "fs";
        // imageName holds the same value as fileSuffix, so the stage -2 splash backdrop and the
        // drawTitle backdrop load the same file.
        imageName = fileSuffix;
        titleImagePath = "/img/title";
    }

    /**
     * Builds every sub-screen, then spins on repaintAndWait until the loading stages have moved
     * state to 0. mainMenu must exist before that loop starts, because stage -1 returns without
     * advancing while mainMenu is null.
     */
    public final void init(Texts texts, SpriteSheet sprites, Settings settings) {
        // Sound is off when no sound option is stored; update writes the option back on every
        // toggle.
        Settings.soundOn = HighScoreScreen.loadOption("sound", 0) != 0;
        settings.setSoundPriority(texts.getText("SOUND_PRIORITY"));
        GameApp.screenWidth = Display.width;
        GameApp.screenHeight = Display.height;
        this.game = new GameApp(sprites, texts, settings);
        GameLib.canvas.repaintAndWait();
        this.uploadMenu = new HighScoreScreen(null, texts);
        this.uploadMenu.state = 5;
        // wrapText writes into this array, so no dialog text can be wrapped before init reaches
        // this point.
        textLines = new String[25];
        // When WAP_PRESENT is not 1, wapUrl, wapLabel and sendData stay null, buildMenu leaves out
        // the link entry, and the score-send prompt is never entered.
        this.wapEnabled = texts.getInt("WAP_PRESENT", 0) == 1;
        if (this.wapEnabled) {
            this.wapUrl = texts.getText("wap_url");
            // The label is the wap_open text, a space, and the URL.
            this.wapLabel = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(texts.getText("wap_open"))))
                    .append(" ").append(this.wapUrl)));
            this.sendData = texts.getText("senddata");
            this.uploadMenu.loadText("/upload.txt");
        }
        this.galleryText = texts.getText("gal_open");
        HighScoreScreen.alphabet = texts.getText("abc");
        GameLib.canvas.repaintAndWait();
        this.mainMenu = new HighScoreScreen(null, texts);
        GameLib.canvas.repaintAndWait();
        buildMenu();
        // Widen the menu column to fit the longest entry
        this.mainMenu.columnWidth = 10;
        for (int i = 0; i < this.mainMenu.names.length; i++) {
            if ((TextMetrics.stringWidth(this.mainMenu.names[i]) >> 1) + 10 > this.mainMenu.columnWidth) {
                this.mainMenu.columnWidth = (TextMetrics.stringWidth(this.mainMenu.names[i]) >> 1) + 10;
            }
        }
        this.mainMenu.listY = 10;
        // Screens 120 pixels tall or shorter move the list up to y 1.
        if (Display.height <= 120) {
            this.mainMenu.listY = 1;
        }
        // Example: a 208-pixel screen with listY 10, line height 12 and a 10-pixel frame corner
        // gives listHeight 196; with padding 4 and rowHeight 20 that allows (196 - 8) / 20 = 9
        // visible rows.
        this.mainMenu.listHeight = Display.height - this.mainMenu.listY - TextMetrics.lineHeight() + SpriteSheet.loadFrame("SelectTL").height;
        this.mainMenu.visibleRows = (this.mainMenu.listHeight - (this.mainMenu.padding << 1)) / this.mainMenu.rowHeight;
        GameLib.canvas.repaintAndWait();
        this.helpMenu = new HighScoreScreen(null, texts);
        this.helpMenu.state = 3;
        this.helpMenu.loadText("/help.txt");
        GameLib.canvas.repaintAndWait();
        this.nameMenu = new HighScoreScreen(null, texts);
        this.nameMenu.loadScores(1);
        this.nameMenu.listY = 10;
        this.nameMenu.listHeight = Display.height - this.nameMenu.listY - TextMetrics.lineHeight() + SpriteSheet.loadFrame("SelectTL").height;
        // Unlike the main menu, this row count uses the shared contentHeight minus the footer, and
        // keeps one row back.
        this.nameMenu.visibleRows = (HighScoreScreen.contentHeight - (this.nameMenu.padding << 1) - HighScoreScreen.footerHeight) / this.nameMenu.rowHeight - 1;
        this.nameMenu.state = 2;
        // When no table is stored, 20 entries holding the empty text with a score of 0 are written
        // to store 1, so later loads find a full table.
        if (this.nameMenu.names == null) {
            // No stored high scores yet: fill with empty entries
            String[] emptyNames = new String[20];
            int[] emptyScores = new int[20];
            for (int i = 0; i < 20; i++) {
                emptyNames[i] = String.valueOf(String.valueOf(texts.getText("empty"))).concat(" ");
                emptyScores[i] = 0;
            }
            this.nameMenu.setEntries(emptyNames, emptyScores);
            this.nameMenu.saveScores(1);
        }
        GameLib.canvas.repaintAndWait();
        // The selection-frame pieces are shared static fields of HighScoreScreen, set once here
        // for every sub-screen.
        HighScoreScreen.selectTopLeft = SpriteSheet.loadFrame("SelectTL");
        HighScoreScreen.selectTopRight = SpriteSheet.loadFrame("SelectTR");
        HighScoreScreen.selectBottomLeft = SpriteSheet.loadFrame("SelectBL");
        HighScoreScreen.selectBottomRight = SpriteSheet.loadFrame("SelectBR");
        HighScoreScreen.selectMiddle = SpriteSheet.loadFrame("SelectM");
        // Keeps the current value 0 when no HighLevel option is stored.
        this.levelCount = HighScoreScreen.loadOption("HighLevel", this.levelCount);
        // Wait until the splash stages have finished
        while (this.state < 0) {
            GameLib.canvas.repaintAndWait();
        }
        GameApp.keyHandler.setKey(0, -1);
    }

    //==========================================================================
    // Main Game Loop Methods
    //==========================================================================

    public final void update() {
        // Runs one frame of input and transitions for the current state. Most screen changes clear
        // the old sub-screen's background with null and give the new one the imagePath plus
        // imageName image with the same tint value.
        switch (this.state) {
            case 0: // MAIN_MENU
                this.mainMenu.update();
                if (!this.mainMenu.exitRequested) {
                    break;
                }
                // Indices follow buildMenu's layout. Without a save the entries are start, high
                // scores, sound, help, gallery, then link if enabled; with a save, continue comes
                // first and every other entry moves up one. In every layout the final index is the
                // slot buildMenu leaves unset, and selecting it exits.
                int menuSelection = this.mainMenu.selected;
                switch (menuSelection) {
                    case 0: // Continue/New Game
                        GameApp.keyHandler.clearKeys();
                        // Continue: resetLevel runs only if no game save existed at pause time, as
                        // recorded in resumeFlag.
                        if (this.hasSavedGame) {
                            this.mainMenu.setBackground((Image) null, 0);
                            this.game.showSaveMessage();
                            this.hasSavedGame = false;
                            if (!this.resumeFlag) {
                                GameApp.resetLevel();
                            }
                        } else {
                            this.mainMenu.setBackground((Image) null, 0);
                            this.game.enterMenu();
                        }
                        // Without this, the same OK press would pause the game again on the first
                        // frame of state 255, and fire would reach handleInput(5).
                        GameLib.okKey = false;
                        GameLib.fireKey = false;
                        this.state = 255;
                        break;
                    case 1: // Start/High Scores
                        if (this.hasSavedGame) {
                            GameApp.keyHandler.clearKeys();
                            this.mainMenu.setBackground((Image) null, 0);
                            this.hasSavedGame = false;
                            this.game.enterMenu();
                            GameLib.okKey = false;
                            GameLib.fireKey = false;
                            this.state = 255;
                        } else {
                            this.mainMenu.setBackground((Image) null, 0);
                            this.nameMenu.setBackground(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                            this.state = 1;
                            this.nameMenu.uploadRequested = false;
                        }
                        break;
                    case 2: // High Scores (saved game) / Sound Toggle
                        if (this.hasSavedGame) {
                            this.mainMenu.setBackground((Image) null, 0);
                            this.nameMenu.setBackground(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                            this.state = 1;
                            this.nameMenu.uploadRequested = false;
                        } else {
                            // The sound label is rewritten in place at index 2 (index 3 with a
                            // save), so the menu shows the new setting without a rebuild, and the
                            // choice is stored at once.
                            Settings.soundOn = !Settings.soundOn;
                            if (!Settings.soundOn) {
                                GameApp.keyHandler.clearKeys();
                                this.mainMenu.names[2] = GameApp.getTexts().getText("soundoff");
                            } else {
                                GameApp.keyHandler.setKey(0, -1);
                                this.mainMenu.names[2] = GameApp.getTexts().getText("soundon");
                            }
                            HighScoreScreen.saveOption("sound", Settings.soundOn ? 1 : 0);
                        }
                        break;
                    case 3: // Sound Toggle (saved game) / Help
                        if (this.hasSavedGame) {
                            Settings.soundOn = !Settings.soundOn;
                            if (!Settings.soundOn) {
                                GameApp.keyHandler.clearKeys();
                                this.mainMenu.names[3] = GameApp.getTexts().getText("soundoff");
                            } else {
                                GameApp.keyHandler.setKey(0, -1);
                                this.mainMenu.names[3] = GameApp.getTexts().getText("soundon");
                            }
                            HighScoreScreen.saveOption("sound", Settings.soundOn ? 1 : 0);
                        } else {
                            this.mainMenu.setBackground((Image) null, 0);
                            this.helpMenu.setBackground(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                            this.state = 2;
                            this.helpMenu.uploadRequested = false;
                        }
                        break;
                    case 4: // Help (saved game) / Gallery
                        if (this.hasSavedGame) {
                            this.mainMenu.setBackground((Image) null, 0);
                            this.helpMenu.setBackground(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                            this.state = 2;
                            this.helpMenu.uploadRequested = false;
                        } else {
                            this.mainMenu.setBackground((Image) null, 0);
                            // With no unlocked levels the gallery shows galleryText over a tinted
                            // backdrop; otherwise it starts at image 1, drawn centred into the
                            // off-screen graphics.
                            if (this.levelCount == 0) {
                                wrapText(this.galleryText);
                                this.screenImage = HighScoreScreen.tintImage(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                                this.levelIndex = 0;
                            } else {
                                this.levelIndex = 1;
                                graphics.drawImage(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(this.levelIndex)))), Display.width >> 1, Display.height >> 1, 3);
                            }
                            this.state = 4;
                        }
                        break;
                    case 5: // Gallery (saved game) / WAP or Exit
                        if (this.hasSavedGame) {
                            this.mainMenu.setBackground((Image) null, 0);
                            if (this.levelCount == 0) {
                                wrapText(this.galleryText);
                                this.screenImage = HighScoreScreen.tintImage(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                                this.levelIndex = 0;
                            } else {
                                this.levelIndex = 1;
                                graphics.drawImage(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(this.levelIndex)))), Display.width >> 1, Display.height >> 1, 3);
                            }
                            this.state = 4;
                        } else if (this.wapEnabled) {
                            this.mainMenu.setBackground((Image) null, 0);
                            this.screenImage = HighScoreScreen.tintImage(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                            wrapText(this.wapLabel);
                            this.state = 3;
                        } else {
                            GameLib.running = false;
                        }
                        break;
                    case 6: // WAP (saved game) or Exit
                        if (this.hasSavedGame && this.wapEnabled) {
                            this.mainMenu.setBackground((Image) null, 0);
                            this.screenImage = HighScoreScreen.tintImage(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                            wrapText(this.wapLabel);
                            this.state = 3;
                        } else {
                            GameLib.running = false;
                        }
                        break;
                    case 7: // Exit
                        GameLib.running = false;
                        break;
                }
                break;
            case 1: // HIGH_SCORES
                // Upload shortcut: OK on the table while its state is 2, with WAP on and a top
                // score above 0, opens the send prompt instead of passing the key to the table.
                if (this.nameMenu.state == 2 && GameLib.okKey && this.wapEnabled && this.nameMenu.scores != null && this.nameMenu.scores[0] > 0) {
                    this.mainMenu.setBackground((Image) null, 0);
                    this.screenImage = HighScoreScreen.tintImage(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                    wrapText(this.sendData);
                    this.state = 5;
                    GameLib.resetKeys();
                } else {
                    this.nameMenu.update();
                    // After name entry, a missing or blank name is stored as ANONYMOUS and the
                    // score is inserted and saved to store 1. With WAP on, the send prompt
                    // follows; without WAP, the table stays shown.
                    if (HighScoreScreen.nameConfirmed) {
                        if (HighScoreScreen.nameInput == null || HighScoreScreen.nameInput.trim().length() == 0) {
                            HighScoreScreen.nameInput = "ANONYMOUS";
                        }
                        this.nameMenu.insertScore(GameApp.score);
                        this.nameMenu.saveScores(1);
                        this.nameMenu.uploadRequested = false;
                        HighScoreScreen.nameConfirmed = false;
                        if (this.wapEnabled) {
                            this.mainMenu.setBackground((Image) null, 0);
                            this.screenImage = HighScoreScreen.tintImage(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                            wrapText(this.sendData);
                            this.state = 5;
                        }
                    } else if (this.nameMenu.uploadRequested) {
                        this.nameMenu.setBackground((Image) null, 0);
                        drawTitle();
                        this.mainMenu.setBackground(this.screenImage, 0);
                        this.state = 0;
                    }
                }
                break;
            case 2: // HELP
                this.helpMenu.update();
                if (this.helpMenu.uploadRequested) {
                    this.helpMenu.setBackground((Image) null, 0);
                    drawTitle();
                    this.mainMenu.setBackground(this.screenImage, 0);
                    this.state = 0;
                }
                break;
            case 3: // WAP_INFO
                if (GameLib.backKey) {
                    System.gc();
                    drawTitle();
                    this.mainMenu.setBackground(this.screenImage, 0);
                    this.state = 0;
                    System.gc();
                } else if (GameLib.okKey) {
                    // If the platform opens the URL, the application stops running; if it cannot,
                    // control returns to the menu.
                    boolean opened = HighScoreScreen.openPlatformUrl();
                    if (!opened) {
                        System.gc();
                        drawTitle();
                        this.mainMenu.setBackground(this.screenImage, 0);
                        this.state = 0;
                        System.gc();
                    } else {
                        GameLib.running = false;
                    }
                }
                GameLib.resetKeys();
                break;
            case 4: // GALLERY
                if (GameLib.backKey) {
                    GameLib.backKey = false;
                    System.gc();
                    this.levelIndex = 0;
                    drawTitle();
                    this.mainMenu.setBackground(this.screenImage, 0);
                    this.state = 0;
                    System.gc();
                } else {
                    String imageKey;
                    if (GameLib.okKey || GameLib.rightKey) {
                        // Next image
                        GameLib.rightKey = false;
                        GameLib.okKey = false;
                        // This break leaves the whole switch, so the resetKeys call at the end of
                        // the case is skipped when there are no level images; the key flags were
                        // already cleared just above.
                        if (this.levelCount == 0) break;
                        this.levelIndex++;
                        // Next wraps past the smaller of levelCount and 8 back to index 0, the
                        // backdrop; with levelCount 3 the order is 1, 2, 3, 0, 1.
                        if (this.levelIndex > this.levelCount || this.levelIndex > 8) {
                            this.levelIndex = 0;
                            imageKey = String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)));
                        } else {
                            imageKey = String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(this.levelIndex)));
                        }
                        System.gc();
                        graphics.drawImage(loadImage(imageKey), Display.width >> 1, Display.height >> 1, 3);
                        System.gc();
                    } else if (GameLib.leftKey) {
                        // Previous image
                        GameLib.leftKey = false;
                        if (this.levelCount == 0) break;
                        this.levelIndex--;
                        if (this.levelIndex == 0) {
                            imageKey = String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)));
                        } else {
                            // Previous from 0 wraps to the highest image, the smaller of
                            // levelCount and 8; with levelCount 3, index 0 goes to 3, then 2, 1
                            // and back to the backdrop at 0.
                            if (this.levelIndex < 0) {
                                this.levelIndex = this.levelCount < 8 ? this.levelCount : 8;
                            }
                            imageKey = String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(this.levelIndex)));
                        }
                        System.gc();
                        graphics.drawImage(loadImage(imageKey), Display.width >> 1, Display.height >> 1, 3);
                        System.gc();
                    }
                }
                GameLib.resetKeys();
                break;
            case 5: // WAP_SEND_SCORE
                // Back returns to the high-score table; OK opens uploadMenu in state 6.
                if (GameLib.backKey) {
                    this.mainMenu.setBackground((Image) null, 0);
                    this.nameMenu.setBackground(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                    this.state = 1;
                    this.nameMenu.uploadRequested = false;
                } else if (GameLib.okKey) {
                    this.mainMenu.setBackground((Image) null, 0);
                    this.uploadMenu.setBackground(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                    this.state = 6;
                    this.uploadMenu.uploadRequested = false;
                }
                GameLib.resetKeys();
                break;
            case 6: // WAP_CONFIRM
                this.uploadMenu.update();
                if (this.uploadMenu.uploadRequested) {
                    this.uploadMenu.setBackground((Image) null, 0);
                    drawTitle();
                    this.mainMenu.setBackground(this.screenImage, 0);
                    this.state = 0;
                }
                break;
            case 255: // GAME
                // While GameApp.isPending is true, play hands over to the high-score screen. The
                // menu is rebuilt, qualifiesForScore checks GameApp.score, and the break skips the
                // rest of this frame, including tick.
                if (GameApp.isPending()) {
                    GameLib.resetKeys();
                    buildMenu();
                    this.nameMenu.setBackground(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))), -1879048192);
                    this.nameMenu.uploadRequested = false;
                    this.nameMenu.qualifiesForScore(GameApp.score);
                    this.state = 1;
                    GameApp.keyHandler.setKey(0, -1);
                    break;
                }
                // Back during play resets the level if a game save exists; otherwise it clears
                // keys and saves the game.
                if (GameLib.backKey) {
                    GameLib.resetKeys();
                    if (GameApp.hasGameSave()) {
                        GameApp.resetLevel();
                    } else {
                        GameApp.keyHandler.clearKeys();
                        GameApp.saveGame();
                    }
                }
                // OK pauses to the menu. resumeFlag records whether a save existed before this
                // saveGame call, and buildMenu adds continue because hasSavedGame is already true.
                // There is no break, so the direction checks and tick below still run in this
                // frame.
                if (GameLib.okKey) {
                    this.hasSavedGame = true;
                    this.resumeFlag = GameApp.hasGameSave();
                    GameApp.saveGame();
                    this.game.showSaveMessage2();
                    buildMenu();
                    GameLib.resetKeys();
                    drawTitle();
                    this.mainMenu.setBackground(this.screenImage, 0);
                    GameApp.keyHandler.setKey(0, -1);
                    this.state = 0;
                }
                // Diagonal keys count twice: up-right sends both 2 and 5, and up-left sends both 1
                // and 5, each through handleInput.
                if (GameLib.rightKey || GameLib.rightAltKey || GameLib.upRightKey) {
                    handleInput(2);
                }
                if (GameLib.leftKey || GameLib.leftAltKey || GameLib.upLeftKey) {
                    handleInput(1);
                }
                if (GameLib.upKey || GameLib.fireKey || GameLib.upRightKey || GameLib.upLeftKey) {
                    handleInput(5);
                }
                this.game.tick();
                break;
        }
    }

    public final void render() {
        // Any exception thrown while painting is swallowed here, so it never reaches the caller.
        try {
            switch (this.state) {
                // Every negative state goes through loadStage, which advances the state itself.
                case -6: // INIT
                case -5:
                case -4:
                case -3:
                case -2:
                case -1:
                    loadStage();
                    break;
                case 0: // MAIN_MENU
                    if (this.mainMenu != null) {
                        this.mainMenu.paint();
                        break;
                    }
                    break;
                case 1: // HIGH_SCORES
                    if (this.nameMenu != null) {
                        this.nameMenu.paint();
                        break;
                    }
                    break;
                case 2: // HELP
                    if (this.helpMenu != null) {
                        this.helpMenu.paint();
                        break;
                    }
                    break;
                case 3: // WAP_INFO
                    drawConfirm();
                    break;
                case 4: // GALLERY
                    drawQuitPrompt();
                    break;
                case 5: // WAP_SEND_SCORE
                    drawConfirm();
                    break;
                case 6: // WAP_CONFIRM
                    if (this.uploadMenu != null) {
                        this.uploadMenu.paint();
                        break;
                    }
                    break;
                // 255 and any state without its own case reach the game renderer.
                default: // GAME
                    this.game.render();
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    //==========================================================================
    // Resource Loading
    //==========================================================================

    private void loadStage() {
        // Each call shows or advances one loading stage. -6 only clears the screen and moves on.
        // Later stages run their step and increment state once no image is showing or 1500 ms have
        // passed since the last step, so a logo that loads stays up at least that long, while a
        // missing one is passed on the next call. A step that throws still counts as done.
        if (this.state >= 0) return;

        if (this.state == -6) {
            this.state++;
            backgroundColor = 0;
            Graphics g = Display.graphics;
            g.setColor(0);
            Display.graphics.fillRect(0, 0, 555, 555);
            return;
        }

        if (this.screenImage == null || System.currentTimeMillis() - lastDrawTime > 1500) {
            System.gc();

            try {
                switch (this.state) {
                    case -5: { // Init Display
                        // Returning before the increment repeats this stage on later calls until
                        // GameLib.config exists.
                        if (GameLib.config == null) return;
                        int w = GameLib.config.getInt("elseW", 0);
                        // Positive elseW and elseH values override the canvas size.
                        Display.width = w > 0 ? w : ((Displayable) GameLib.canvas).getWidth();
                        int h = GameLib.config.getInt("elseH", 0);
                        Display.height = h > 0 ? h : ((Displayable) GameLib.canvas).getHeight();
                        GameLib.config.getInt("transX", 0);
                        GameLib.config.getInt("transY", 0);
                        break;
                    }
                    case -4: { // Provider Logo
                        this.screenImage = loadImage("/prov");
                        // provColor sets the fill only when the provider logo exists; a missing
                        // logo leaves screenImage null, so the next call moves straight on.
                        if (this.screenImage != null) {
                            backgroundColor = GameLib.config.getInt("provColor", 0);
                        }
                        break;
                    }
                    case -3: // Company Logo
                        this.screenImage = loadImage("/logo");
                        backgroundColor = 0xFFFFFF;
                        break;
                    case -2: // Draw Splash Image
                        // From here on, screenImage is the screen-sized off-screen image, with the
                        // fs backdrop drawn top-centred and the title image anchored at the
                        // bottom-right corner.
                        this.screenImage = Image.createImage(Display.width, Display.height);
                        this.graphics = this.screenImage.getGraphics();
                        this.graphics.drawImage(loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(fileSuffix)))), Display.width >> 1, 0, 17);
                        this.graphics.drawImage(loadImage(titleImagePath), Display.width, Display.height, 40);
                        backgroundColor = 0;
                        break;
                    case -1: // Main Menu Background
                        // Waits for init to create mainMenu; after that, the increment below takes
                        // state to 0.
                        if (this.mainMenu == null) return;
                        drawTitle();
                        this.mainMenu.setBackground(this.screenImage, 0);
                        break;
                }
            } catch (Exception ignored) {
            }
            this.state++;
            lastDrawTime = System.currentTimeMillis();
        }

        // Between steps, the current image is drawn centred over a fill of backgroundColor.
        if (this.screenImage != null) {
            System.gc();
            try {
                Display.graphics.setColor(backgroundColor);
                Display.graphics.fillRect(0, 0, Display.width, Display.height);
                Draw.draw(this.screenImage, Display.width >> 1, Display.height >> 1, 3);
            } catch (Exception ignored) {
            }
        }
    }

    private void drawTitle() {
        // Redraws the main-menu backdrop into the off-screen graphics: the fs image top-centred,
        // then the title image against the right edge, vertically centred between the bottom of
        // the visible menu rows and a bottom margin of one text line plus a frame corner.
        graphics.drawImage(
            loadImage(String.valueOf(String.valueOf(imagePath)).concat(String.valueOf(String.valueOf(imageName)))),
            Display.width >> 1, 0, 17);

        int gap = TextMetrics.lineHeight() + SpriteSheet.loadFrame("SelectTL").height;
        // When the rows from scrollIndex onward reach the end of the list, the full name count is
        // used instead of visibleRows.
        int visibleCount = (this.mainMenu.scrollIndex + this.mainMenu.visibleRows < this.mainMenu.names.length)
            ? this.mainMenu.visibleRows : this.mainMenu.names.length;
        int yPos = this.mainMenu.listY + this.mainMenu.padding + this.mainMenu.rowHeight * visibleCount;
        // Example: listY 10, padding 4, rowHeight 20 and 6 rows give yPos 134; on a 320-pixel
        // screen with gap 30, the title centre sits at 134 + ((320 - 30 - 134) >> 1) = 212.
        graphics.drawImage(
            loadImage(titleImagePath),
            Display.width,
            yPos + ((Display.height - gap - yPos) >> 1),
            10);
    }

    /**
     * Tries the path with .png, then with .jpg if that image cannot be created, and returns null
     * if both fail; for example, /prov yields null when neither /prov.png nor /prov.jpg exists.
     */
    public static final Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(String.valueOf(String.valueOf(path)).concat(".png"));
        } catch (Exception e) {
            try {
                img = Image.createImage(String.valueOf(String.valueOf(path)).concat(".jpg"));
            } catch (Exception ignored) {
            }
        }
        return img;
    }

    //==========================================================================
    // Game Lifecycle
    //==========================================================================

    public final void resume() {
        // Writes a save only while a game is running and no game save exists yet.
        if (this.state == 255 && !GameApp.hasGameSave()) {
            GameApp.saveGame();
        }
    }

    public final void pause() {
        this.game.onPause();
    }

    //==========================================================================
    // Input Handling
    //==========================================================================

    private void handleInput(int key) {
        // 1 = left
        // 2 = right
        // 5 = up / fire
        if (key != 0) {
            // Code 0 is dropped; update only sends 1, 2 and 5.
            GameApp.handleMenu(key);
        }
    }

    //==========================================================================
    // Dialog Rendering
    //==========================================================================

    private void drawConfirm() {
        // Draws the dialog backdrop, the wrapped lines centred as a block, and the no and yes soft
        // keys; update treats back as no and OK as yes in states 3 and 5. Example: line height 12
        // gives spacing 15, and three lines on a 208-pixel screen start at 104 - (4 * 15 >> 1) =
        // 74, then 89 and 104.
        Draw.draw(this.screenImage, 0, 0, 20);
        int lineSpacing = TextMetrics.lineHeight() + 3;
        int startY = (Display.height >> 1) - ((lineCount + 1) * lineSpacing >> 1);
        // Stops at lineCount, at the 25 stored slots, or at the first null slot.
        for (int i = 0; i < lineCount && i < textLines.length && textLines[i] != null; i++) {
            TextMetrics.drawString(Display.graphics, textLines[i], Display.width >> 1,
                startY + i * lineSpacing, 17);
        }
        HighScoreScreen.drawSoftKey(true, GameApp.texts.getText("no"));
        HighScoreScreen.drawSoftKey(false, GameApp.texts.getText("yes"));
    }

    private void drawQuitPrompt() {
        Draw.draw(this.screenImage, 0, 0, 20);
        // Text appears only for the no-levels message; with level images, the second soft key
        // reads next, and it is blank otherwise.
        if (this.levelCount == 0) {
            int lineSpacing = TextMetrics.lineHeight() + 3;
            int startY = (Display.height >> 1) - ((lineCount + 1) * lineSpacing >> 1);
            for (int i = 0; i < lineCount && i < textLines.length && textLines[i] != null; i++) {
                TextMetrics.drawString(Display.graphics, textLines[i], Display.width >> 1,
                    startY + i * lineSpacing, 17);
            }
        }
        HighScoreScreen.drawSoftKey(true, GameApp.texts.getText("quit"));
        HighScoreScreen.drawSoftKey(false, (this.levelCount == 0) ? "" : GameApp.texts.getText("next"));
    }

    //==========================================================================
    // Text Utilities
    //==========================================================================

    private void wrapText(String text) {
        // Greedy word wrap into textLines at Display.width - 20 pixels. Each line takes the
        // longest prefix that fits; if text remains, it backs up to the last space, or breaks
        // mid-word when there is none. Example with 10-pixel characters and a 50-pixel limit: 'abc
        // def' first fits 'abc d', backs up to the space, stores 'abc', skips the space, and
        // stores 'def', so lineCount is 2.
        int lineIdx = 0;
        int cursor = 0;
        int wrapWidth = 0;

        while (cursor < text.length()) {
            // Find how many characters fit in one line
            int end = cursor;
            for (; end < text.length(); end++) {
                // At the first prefix that is too wide, end is its length; stepping back one
                // leaves the longest prefix that fits.
                if (TextMetrics.stringWidth(text.substring(cursor, end)) > Display.width - 20) {
                    end--;
                    break;
                }
            }
            // wrapWidth keeps this hard break point for lines with no usable space.
            wrapWidth = end;

            // Back up to last space if we didn't reach end of text
            if (end < text.length()) {
                // The back-up stops at a space, or at the character just after the line start.
                if (end - 1 > cursor && text.charAt(end) != ' ') {
                    end--;
                    while (end - 1 > cursor && text.charAt(end) != ' ') {
                        end--;
                    }
                }
            }
            // No space was found, so the line ends at the hard break instead.
            if (end - 1 == cursor) {
                end = wrapWidth;
            }

            String lineText = text.substring(cursor, end);
            // Lines past the 25 slots are counted but not stored.
            if (lineIdx < textLines.length) {
                textLines[lineIdx] = new String(lineText);
            }
            lineIdx++;

            // Skip spaces at start of next line
            cursor = end;
            // Leading spaces are dropped so the next line starts on a word.
            while (cursor < text.length() && text.charAt(cursor) == ' ') {
                cursor++;
            }
        }

        this.lineCount = lineIdx;
    }

    //==========================================================================
    // Menu Builder
    //==========================================================================

    private void buildMenu() {
        // Rebuilds the menu names from hasSavedGame, wapEnabled and the sound setting; update's
        // index mapping assumes this layout, so it must run after hasSavedGame changes. The array
        // is one slot longer than the entries assigned, and update treats that last index as exit.
        String[] entries;
        int arrLen;

        if (!this.hasSavedGame) {
            arrLen = 6;
            if (this.wapEnabled) arrLen = 7;
            entries = new String[arrLen];
            entries[0] = GameApp.texts.getText("start");
            entries[1] = GameApp.texts.getText("highscores");
            entries[2] = Settings.soundOn
                ? GameApp.texts.getText("soundon")
                : GameApp.texts.getText("soundoff");
            entries[3] = GameApp.texts.getText("help");
            entries[4] = GameApp.texts.getText("gallery");
            if (this.wapEnabled) {
                entries[5] = GameApp.texts.getText("wap");
            }
        } else {
            arrLen = 7;
            if (this.wapEnabled) arrLen = 8;
            entries = new String[arrLen];
            entries[0] = GameApp.texts.getText("continue");
            entries[1] = GameApp.texts.getText("start");
            entries[2] = GameApp.texts.getText("highscores");
            entries[3] = Settings.soundOn
                ? GameApp.texts.getText("soundon")
                : GameApp.texts.getText("soundoff");
            entries[4] = GameApp.texts.getText("help");
            entries[5] = GameApp.texts.getText("gallery");
            if (this.wapEnabled) {
                entries[6] = GameApp.texts.getText("wap");
            }
        }

        this.mainMenu.setNames(entries);
    }
}

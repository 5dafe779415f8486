/*
 * Runs the in-game status strip and the prompt shown between levels. The paused flag decides which
 * half is active. While it is false, update counts down delay from startTime, blinks the
 * "Press_key" prompt and turns the pause key into cursor pauses. A key press after the countdown
 * calls advanceLevel, which sets paused and shows the parent GameMenu's pauseMenu. While paused is
 * true, render draws lives, level icons and the six-digit score. restart clears paused and
 * restarts the countdown. addScore grants one extra count each time the score crosses a multiple
 * of bonusStep.
 */
package unnamed;

import gamelib.GameLib;

import javax.microedition.lcdui.Image;

public final class PlayScreen extends BaseScreen {

    /**
     * update runs only while this is false, and render draws the status strip only while it is
     * true.
     */
    public boolean paused = true;

    /**
     * This is the wait in milliseconds before a key press is accepted. Time spent holding the
     * pause key is added to it, and restart puts it back to 1500.
     */
    private long delay = 1500L;
    private long startTime;
    private long pauseStart;
    private boolean wasPausedKey = false;
    private boolean blink = false;
    /**
     * The first update after the delay pauses the cursor instead of moving it.
     */
    private boolean firstTick = false;

    private Image image;

    public static int maxCount = 9;
    public static int initialCount = 3;
    /**
     * decrementCount never takes this below 0, and incrementCount never raises it above maxCount.
     */
    public int count = initialCount;

    private SpriteFrame lifeFrame;
    private Point lifePoint;
    private int lifeWidth;

    /**
     * This is the number of level icons drawn, capped at 8 in advanceLevel.
     */
    public int stepCount = 0;
    public int level = 0;
    public boolean levelDone = false;
    /**
     * Because it is static, every PlayScreen shares it, and resetLevel restores it to 5000.
     */
    public static int bonusStep = 5000;

    private SpriteFrame levelFrame;
    private Point levelPoint;
    private int levelFrameWidth;
    private int levelSpacing;

    public int score = 0;
    public Point scorePoint;

    public PlayScreen(BaseScreen parent) {
        super(parent);
    }

    public final boolean enter(GameApp app) {
        super.enter(app);
        image = null;
        // The bounds cover seven eighths of the screen width and a tenth of its height. On a
        // 240x320 screen that is 210x32, placed at x=30.
        setBounds(0, 0, 7 * (GameApp.width >> 3), GameApp.height / 10);
        try {
            setPosition(GameApp.width >> 3, 0);
        } catch (ArithmeticException e) {
        }
        // The loaders shown here always return true.
        if (!loadLifeSprite()) return false;
        if (!loadLevel()) return false;
        if (!initScorePoint()) return false;
        active = true;
        return true;
    }

    public final void update() {
        if (paused) return;
        // The first poll with the pause key down pauses the cursor and stamps pauseStart. Later
        // polls return early until the key is released.
        if (GameApp.isPauseKeyDown()) {
            if (wasPausedKey) return;
            wasPausedKey = true;
            GameApp.cursor.pause();
            pauseStart = System.currentTimeMillis();
            return;
        }
        if (wasPausedKey) {
            // The countdown is extended by the pause length. A 400 ms pause turns delay 1500 into
            // 1900.
            delay += System.currentTimeMillis() - pauseStart;
            GameApp.cursor.move(0, -1);
            wasPausedKey = false;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < delay) {
            // Keys pressed during the countdown are dropped, so they cannot end the prompt early.
            GameLib.clearKeys();
            return;
        }
        if (!firstTick) {
            firstTick = !firstTick;
            GameApp.cursor.pause();
        } else if (!GameApp.cursor.isAtEnd()) {
            GameApp.cursor.move(0, -1);
        }
        if (GameApp.isPauseKeyDown()) return;
        // This flips every 500 ms. At elapsed 1700, 1700/500 = 3, which is odd, so the prompt
        // shows. At 2100 the quotient is 4, so it hides.
        blink = elapsed / 500L % 2 == 1L;
        if (!GameLib.anyKeyPressed) return;
        // The parent must be a GameMenu, or the casts below throw ClassCastException.
        advanceLevel();
        levelDone = true;
        GameApp.highScores.active = true;
        ((GameMenu) parent).pauseMenu.setVisible(true);
        ((GameMenu) parent).pauseMenu.active = true;
        GameLib.clearKeys();
    }

    public final void render() {
        if (!active) return;
        drawPrompt();
        if (paused) {
            drawLives();
            drawLevel();
            drawScore();
        }
    }

    public final void reset() {
        resetCount();
        resetLevel();
        resetScore();
    }

    private void drawPrompt() {
        try {
            Image img = image;
            Draw.drawImage(img, GameApp.width >> 1, GameApp.height >> 1, 3);
            if (paused) return;
            // The prompt appears only after the countdown, only while the pause key is up, and
            // only on the blink's on phase.
            if (System.currentTimeMillis() - startTime < delay) return;
            if (GameApp.isPauseKeyDown()) return;
            if (!blink) return;
            String prompt = GameApp.texts.getText("Press_key");
            Draw.drawText(prompt, Display.width >> 1, Display.height, 0, 33);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the count as it was before the decrement.
     */
    public final int nextCount() {
        return decrementCount();
    }

    /**
     * Follows the same path as update's key-press branch, but leaves the pause menu and keys
     * untouched.
     */
    public final void markLevelDone() {
        advanceLevel();
        levelDone = true;
        GameApp.highScores.active = true;
    }

    public final void restart() {
        try {
            // The best level is recorded before the level starts over, and saved as the HighLevel
            // option.
            if (GameLib.instance.highLevel < level) {
                GameLib.instance.highLevel = level;
                HighScoreScreen.saveOption("HighLevel", GameLib.instance.highLevel);
            }
            paused = false;
            refreshImage();
            GameApp.highScores.active = false;
            ((GameMenu) parent).pauseMenu.setVisible(true);
            ((GameMenu) parent).pauseMenu.active = false;
            ((GameMenu) parent).game.screen.update();
            GameApp.cursor.pause();
            firstTick = false;
            this.wasPausedKey = false;
            // Restoring delay and startTime here makes the next countdown run a full 1500 ms from
            // now.
            delay = 1500L;
            GameLib.clearKeys();
            startTime = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    public final void addPoints(int points) {
        addScore(points);
    }

    private void submitScore() {
        GameApp.submitScore(score);
    }

    public final void releaseImage() {
        image = null;
        System.gc();
    }

    public final void refreshImage() {
        releaseImage();
        if (paused) {
            // The image number cycles through 1 to 8. Level 9 gives 8%8+1 = 1. Level 0 gives
            // -1%8+1 = 0, because Java's remainder keeps the sign.
            String imgPath = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(GameScreen.imagePath))).append((level - 1) % 8 + 1)));
            Image loaded = GameScreen.loadImage(imgPath);
            image = HighScoreScreen.tintImage(loaded, -1879048192);
        } else {
            String imgPath = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(GameScreen.imagePath))).append((level - 1) % 8 + 1)));
            image = GameScreen.loadImage(imgPath);
        }
        System.gc();
    }

    private boolean loadLifeSprite() {
        lifeFrame = SpriteSheet.loadFrame("life");
        lifeWidth = lifeFrame.width;
        // The life icon sits four fifths of the way across the area. With width 210 and x 30 that
        // is 168+30 = 198.
        lifePoint = new Point((super.area.width << 2) / 5 + getPosition().x, getPosition().y);
        return true;
    }

    private void drawLives() {
        Draw.drawFrame(lifeFrame, lifePoint.x, lifePoint.y);
        // With a count of 3 this reads "X3", just right of the icon.
        Draw.drawText("X".concat(String.valueOf(String.valueOf(count))), lifePoint.x + lifeWidth, lifePoint.y, 0, 20);
    }

    private void incrementCount() {
        if (count < maxCount) {
            count++;
        }
    }

    private int decrementCount() {
        int before = count;
        if (count > 0) {
            count--;
        } else {
            // At 0 the count stays 0, and the score is submitted on every such call.
            submitScore();
        }
        return before;
    }

    private void resetCount() {
        count = initialCount;
    }

    private boolean loadLevel() {
        levelFrame = SpriteSheet.loadFrame("level");
        levelFrameWidth = levelFrame.width;
        // Spacing is an eighth of the icon width. A 16 px icon gives a spacing of 2, so icons
        // repeat every 18 px.
        levelSpacing = levelFrameWidth >> 3;
        // The level icons start two fifths of the way across the area.
        levelPoint = new Point((super.area.width << 1) / 5 + getPosition().x, getPosition().y);
        return true;
    }

    private void drawLevel() {
        for (int i = 0; i < stepCount; i++) {
            Draw.drawFrame(levelFrame, levelPoint.x + i * (levelFrameWidth + levelSpacing), levelPoint.y);
        }
    }

    private void advanceLevel() {
        if (GameApp.cursor.isAtEnd()) {
            GameApp.cursor.pause();
        }
        // Step icons stop at 8. After that, from level 16, each level raises the static bonusStep
        // by 500, so extra lives come rarer. reset() restores it.
        if (stepCount < 8) {
            stepCount++;
        } else if (level >= 16) {
            bonusStep += 500;
        }
        level++;
        paused = true;
        refreshImage();
    }

    private void resetLevel() {
        stepCount = 0;
        level = 0;
        bonusStep = 5000;
    }

    private boolean initScorePoint() {
        scorePoint = new Point(getPosition().x, getPosition().y);
        return true;
    }

    private void drawScore() {
        String scoreStr = Integer.toString(score);
        // The score is left-padded with zeros to six digits, so 1234 becomes "001234". Longer
        // numbers are left as they are.
        while (scoreStr.length() < 6) {
            scoreStr = "0".concat(String.valueOf(String.valueOf(scoreStr)));
        }
        Draw.drawText(scoreStr, 2, scorePoint.y, 16711680, 20);
    }

    private void resetScore() {
        score = 0;
    }

    private void addScore(int points) {
        // Any single award of 999999 or more is ignored.
        if (points >= 999999) return;
        // With bonusStep 5000, going from 4800 to 5100 moves the tier from 0 to 1 and adds one to
        // count. Skipping several tiers at once still adds only one.
        int prevTier = score / bonusStep;
        score += points;
        int newTier = score / bonusStep;
        if (prevTier < newTier) {
            incrementCount();
        }
    }
}

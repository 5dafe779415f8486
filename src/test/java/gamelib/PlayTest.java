/*
 * Plays a single game through tests that run in name order, each starting where the last one
 * stopped. It covers moving, firing and scoring, the lives key sequence, level clears and the
 * formation's speed, the menu and gallery opened from inside the game, pausing, hiding the canvas,
 * and a new game putting the speed back. The formation's x position and one background pixel serve
 * as cheap signs of whether the loop runs and which picture is loaded.
 */
package gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.EnemyFormation;
import unnamed.GameController;
import unnamed.HighScores;
import unnamed.Walker;

/** One game, played on through the tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends EmulatorTest {

    /**
     * The formation steps on its own, so a change in this x shows that the loop is running and the
     * game is not paused.
     */
    static int formationX() {
        return formation().getPosition().posX;
    }

    /**
     * Pixel (1,1) of the background image serves as a fingerprint of which picture is currently
     * loaded.
     */
    static int backgroundPixel() {
        int[] rgb = new int[1];
        menu().backgroundImage.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        return rgb[0];
    }

    /** Every enemy left takes the call that a shot's hit makes; waits for the between-levels screen. */
    static void clearLevel() {
        // Null slots and enemies already down are skipped; each one left takes the same stop() a
        // hit makes.
        for (Walker walker : formation().enemies) {
            if (walker != null && walker.active) {
                walker.stop();
            }
        }
        // The score panel hides while the between-levels screen is up; one more tick lets the
        // level-end work finish before the asserts.
        waitFor("the between-levels screen", () -> !panel().visible);
        ticks(1);
    }

    static void nextLevel(int level) {
        waitFor("level " + level, () -> {
            // The between-levels screen waits for a key, so fire is pressed until the panel shows
            // the wanted level again.
            press(Canvas.KEY_NUM5);
            return panel().level == level && panel().visible;
        });
    }

    @Test
    public void a_newGameMovesFiresAndScores() {
        startGame();
        assertEquals(1, panel().level);
        assertEquals(2, panel().lives);
        assertEquals(0, panel().score);
        int x = ship().getPosition().posX;
        press(Canvas.KEY_NUM4);
        // One left press moves the ship left, and two right presses take it past where it started.
        assertTrue(ship().getPosition().posX < x);
        press(Canvas.KEY_NUM6, Canvas.KEY_NUM6);
        assertTrue(ship().getPosition().posX > x);
        int fx = formationX();
        waitFor("the formation to step", () -> formationX() != fx);
        shootUntilScore();
    }

    @Test
    public void b_keySequenceFillsTheLives() {
        // This key sequence sets the lives straight to 9.
        press(Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM9);
        assertEquals(9, panel().lives);
    }

    @Test
    public void c_levelClearShowsTheNextLevelFaster() {
        clearLevel();
        // Clearing saves the highest level reached as the option HighLevel and unlocks one gallery
        // picture per level.
        assertEquals(1, HighScores.loadOption("HighLevel", 0));
        assertEquals(1, menu().galleryCount);
        // After the first clear the delay is 450 and the speed level 2; after the second, 400 and
        // 3, so each clear here takes 50 off the delay.
        assertEquals(450, EnemyFormation.moveDelay);
        assertEquals(2, EnemyFormation.speedLevel);
        nextLevel(2);
        assertEquals(2, panel().displayedLevels);
        clearLevel();
        assertEquals(2, HighScores.loadOption("HighLevel", 0));
        // from the second clear on the formation also steps 3 pixels and divers speed up
        assertEquals(3, EnemyFormation.speedLevel);
        assertEquals(400, EnemyFormation.moveDelay);
        nextLevel(3);
        // The third level starts with a full formation, slot 0 active again.
        assertTrue(formation().enemies[0].active);
    }

    @Test
    public void d_menuFromTheGameContinuesIt() {
        // Waiting until the banner is gone keeps the score and level steady while they are
        // recorded.
        waitFor("the game", () -> !ship().levelIntro && !panel().newLevel);
        int score = panel().score, level = panel().level, picture = backgroundPixel();
        // From play, the right soft key opens the main menu with continue as its first item and a
        // different picture behind it.
        press(RIGHT_SOFT);
        assertEquals(0, menu().state);
        assertEquals(GameLib.config.getString("continue"), menu().mainMenu.names[0]);
        assertNotEquals(picture, backgroundPixel());
        choose("continue");
        // Continuing returns to state 255 unpaused, with the same score, level and picture as
        // before.
        assertEquals(255, menu().state);
        assertFalse(GameController.isPaused());
        assertEquals(score, panel().score);
        assertEquals(level, panel().level);
        assertEquals(picture, backgroundPixel());
    }

    @Test
    public void e_galleryShowsTheLevelsReached() {
        press(RIGHT_SOFT);
        choose("gallery");
        // Two levels are reached, so the gallery opens at picture 1 and right moves to 2; the
        // right soft key sets index 0, and left from 0 wraps to 2, the last one unlocked.
        assertEquals(1, menu().galleryIndex);
        int first = backgroundPixel();
        press(Canvas.KEY_NUM6);
        assertEquals(2, menu().galleryIndex);
        assertNotEquals(first, backgroundPixel());
        press(RIGHT_SOFT);
        assertEquals(0, menu().galleryIndex);
        press(Canvas.KEY_NUM4);
        assertEquals(2, menu().galleryIndex);
        press(LEFT_SOFT);
        assertEquals(0, menu().state);
        choose("continue");
        assertEquals(255, menu().state);
    }

    @Test
    public void f_leftSoftKeyPausesAndResumes() {
        // While paused, the formation stays at the same x for a whole second; after resuming, it
        // steps again.
        press(LEFT_SOFT);
        assertTrue(GameController.isPaused());
        int x = formationX();
        pause(1000);
        assertEquals(x, formationX());
        press(LEFT_SOFT);
        assertFalse(GameController.isPaused());
        waitFor("the formation to step", () -> formationX() != x);
    }

    @Test
    public void g_hiddenCanvasHaltsAndPausesAndAStallPauses() {
        // hideNotify both halts the loop through GameLib.paused and pauses the game;
        // frameStartMillis staying the same over 300 ms shows the loop has stopped.
        GameLib.canvas.hideNotify();
        assertTrue(GameLib.paused);
        assertTrue(GameController.isPaused());
        pause(100);
        long frame = GameLib.frameStartMillis;
        pause(300);
        assertEquals(frame, GameLib.frameStartMillis);
        // Showing the canvas restarts the loop, but the game stays paused until the left soft key.
        GameLib.canvas.showNotify();
        ticks(2);
        assertTrue(GameController.isPaused());
        press(LEFT_SOFT);
        assertFalse(GameController.isPaused());
        // a loop held up longer than LIMIT comes back paused
        GameLib.paused = true;
        // Holding the loop longer than frameLimitMillis makes its next pass see a stall and pause
        // the game.
        pause(GameLib.frameLimitMillis + 300);
        GameLib.paused = false;
        waitFor("the pause", GameController::isPaused);
    }

    @Test
    public void h_aNewGameStartsAtTheFirstLevelsSpeed() {
        // Level 3 left the speed at 3; a new game sets it back to 2, the first level's speed.
        assertEquals(3, EnemyFormation.speedLevel);
        press(RIGHT_SOFT);
        startGame();
        assertEquals(1, panel().level);
        assertEquals(2, EnemyFormation.speedLevel);
    }
}

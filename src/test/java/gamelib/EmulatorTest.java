package gamelib;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import unnamed.EnemyFormation;
import unnamed.MainMenuScreen;
import unnamed.PlayerShip;
import unnamed.ScorePanel;
import unnamed.Stage;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, once per test class (each class has its own
 * JVM), and drives it with the phone's key codes.
 */
public abstract class EmulatorTest {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startMidlet() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "gamelib.GameLib"});
        waitFor("the main menu", () -> GameLib.menuScreen != null && GameLib.menuScreen.state == 0);
    }

    static MainMenuScreen menu() {
        return GameLib.menuScreen;
    }

    static Stage stage() {
        return (Stage) menu().controller.scene;
    }

    static PlayerShip ship() {
        return stage().ship;
    }

    static EnemyFormation formation() {
        return stage().formation;
    }

    static ScorePanel panel() {
        return ship().panel;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(10);
        }
    }

    /** Waits until the game loop has made n more passes. */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            long start = GameLib.frameStartMillis;
            waitFor("a tick", () -> GameLib.frameStartMillis != start || !GameLib.running);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, letting the loop see it held for a few ticks. */
    static void press(int... keys) {
        for (int key : keys) {
            GameLib.canvas.keyPressed(key);
            ticks(3);
            GameLib.canvas.keyReleased(key);
            ticks(1);
        }
    }

    /** Chooses Start and waits until the READY / LEVEL banner is over. */
    static void startGame() {
        choose("start");
        waitFor("the game", () -> menu().state == 255 && !ship().levelIntro && !panel().newLevel);
    }

    /** Fires from where the ship stands until a shot scores. */
    static void shootUntilScore() {
        int before = panel().score;
        waitFor("a hit", () -> {
            press(Canvas.KEY_NUM5);
            return panel().score > before;
        });
    }

    /** From the main menu, moves the highlight to the named item and chooses it. */
    static void choose(String key) {
        String name = GameLib.config.getString(key);
        int index = Arrays.asList(menu().mainMenu.names).indexOf(name);
        assertTrue(name, menu().state == 0 && index >= 0);
        while (menu().mainMenu.selectedIndex != index) {
            press(menu().mainMenu.selectedIndex > index ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
        }
        press(RIGHT_SOFT);
    }
}

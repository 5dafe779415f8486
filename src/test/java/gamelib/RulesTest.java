/*
 * Checks the rules the game's own classes keep, on the objects of the running MIDlet while it
 * waits on the main menu. It covers the config reader and lookups, Rect geometry and the ship's
 * bounded moves, high-score insertion and storage, extra lives and the end of the game, turned and
 * mirrored sprite frames, and key flags with the lives sequence. Tests that set key flags or draw
 * first hold the game loop through GameLib.paused, so it neither consumes the keys nor paints over
 * the test image. After each test the keys are cleared and the loop is let go.
 */
package gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import unnamed.Config;
import unnamed.Frame;
import unnamed.GameController;
import unnamed.HighScores;
import unnamed.KeyHandler;
import unnamed.Rect;
import unnamed.SpriteSheet;

/** The rules the jobs rest on, checked on the objects of the running MIDlet while it sits in the menu. */
public class RulesTest extends EmulatorTest {

    /** Holds the game loop, so that it neither consumes keys nor paints meanwhile. */
    static void holdLoop() {
        // The 100 ms pause gives the loop's current pass time to end before the test goes on.
        GameLib.paused = true;
        pause(100);
    }

    @After
    public void releaseLoop() {
        // Keys are cleared before the loop runs again, so no flag a test set is read as a real key
        // press.
        GameLib.clearKeys();
        GameLib.paused = false;
    }

    @Test
    public void configReadsBothFormsAndFallsBack() throws Exception {
        // Plain text lines may end in CR LF or at the end of the stream, and null marks the end;
        // with true, a line is read as one writeUTF string.
        DataInputStream bytes = new DataInputStream(new ByteArrayInputStream("TICK=30\r\nX=1".getBytes("US-ASCII")));
        assertEquals("TICK=30", Config.readLine(bytes, false));
        assertEquals("X=1", Config.readLine(bytes, false));
        assertNull(Config.readLine(bytes, false));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeUTF("TICK: 30");
        assertEquals("TICK: 30", Config.readLine(new DataInputStream(new ByteArrayInputStream(out.toByteArray())), true));

        // A missing key returns the key itself; getInt falls back to the default for a missing key
        // and for text such as start.
        assertEquals("no_such_key", GameLib.config.getString("no_such_key"));
        assertEquals(7, GameLib.config.getInt("no_such_key", 7));
        assertEquals(7, GameLib.config.getInt("start", 7));
        assertEquals(1, GameLib.config.getInt("WAP_PRESENT", 7));
        // Split keeps empty fields, so an empty input gives one empty string and not an empty
        // array.
        assertArrayEquals(new String[] {"a", "b", "", "c"}, Config.split("a,b,,c", ','));
        assertArrayEquals(new String[] {""}, Config.split("", ','));
    }

    @Test
    public void rectsAndMovesStayInsideTheParent() {
        Rect screen = new Rect(0, 0, 176, 220);
        assertTrue(screen.contains(new Rect(10, 10, 176, 220)));
        assertFalse(screen.contains(new Rect(10, 10, 177, 20)));
        // Rects that only share an edge have an empty intersection.
        assertTrue(new Rect(0, 0, 10, 10).intersect(new Rect(10, 0, 10, 10)).isEmpty());
        Rect overlap = new Rect(0, 0, 10, 10).intersect(new Rect(5, 5, 4, 20));
        assertEquals(5, overlap.left);
        assertEquals(4, overlap.width);
        assertEquals(10, overlap.height);

        int x = ship().position.posX, y = ship().position.posY;
        try {
            // A move that would leave the screen throws ArithmeticException and keeps the old
            // position; x 0 is allowed, and the original x is put back afterwards.
            ship().moveTo(170, y);
            fail("the ship left the screen");
        } catch (ArithmeticException e) {
            assertEquals(x, ship().position.posX);
        }
        ship().moveTo(0, y);
        assertEquals(0, ship().position.posX);
        ship().moveTo(x, y);
    }

    @Test
    public void scoresInsertInOrderAndRoundTrip() {
        // With a null first argument the table stands alone and is filled by setScores.
        HighScores table = new HighScores(null, GameLib.config);
        table.setScores(new String[] {"A", "B", "C"}, new int[] {500, 300, 100});
        HighScores.playerName = "NEW";
        // A score of 300 goes below the existing 300, so an earlier equal score stays above, and C
        // drops off the three rows.
        table.insertScore(300);
        assertArrayEquals(new String[] {"A", "B", "NEW"}, table.names);
        assertArrayEquals(new int[] {500, 300, 300}, table.scores);
        // A score below every row changes nothing.
        table.insertScore(50);
        assertArrayEquals(new int[] {500, 300, 300}, table.scores);
        // Store 7 keeps this round trip away from store 1, which the game uses.
        table.saveScores(7);
        HighScores loaded = new HighScores(null, GameLib.config);
        loaded.loadScores(7);
        assertArrayEquals(table.names, loaded.names);
        assertArrayEquals(table.scores, loaded.scores);
    }

    @Test
    public void extraLifeComesEveryStepAndTheLastLifeEndsTheGame() {
        panel().score = 0;
        panel().lives = 2;
        // One life comes at 5000 points: 4900 gives none, and a further 200 reaches 5100 and gives
        // the third life.
        panel().addScore(4900);
        assertEquals(2, panel().lives);
        panel().addScore(200);
        assertEquals(3, panel().lives);
        // Adding 999999 leaves the score unchanged, and at 9 lives crossing 10000 gives no further
        // life.
        panel().addScore(999999);
        assertEquals(5100, panel().score);
        panel().lives = 9;
        panel().addScore(5000);
        assertEquals(9, panel().lives);

        panel().lives = 1;
        // loseLife returns the lives left; only reaching 0 sets GameController.state to 1, with
        // finalScore 10100, the panel's score at that point (5100 + 5000).
        assertEquals(1, panel().loseLife());
        assertEquals(0, GameController.state);
        assertEquals(0, panel().loseLife());
        assertEquals(1, GameController.state);
        assertEquals(10100, GameController.finalScore);
    }

    @Test
    public void sheetFramesTurnAndMirror() {
        // A _dn frame is the base turned: width and height swap, left is the sheet height minus
        // top minus height, and top is the base left. A _mr frame is flipped left to right on the
        // sheet, with top unchanged.
        Frame base = SpriteSheet.getFrame("fly-fly1_1");
        Frame turned = SpriteSheet.getFrame("fly-fly1_1_dn");
        Frame mirrored = SpriteSheet.getFrame("fly-fly1_1_mr");
        assertNull(SpriteSheet.getFrame("no_such_frame"));
        assertEquals(base.height, turned.width);
        assertEquals(base.width, turned.height);
        assertEquals(SpriteSheet.height - base.top - base.height, turned.left);
        assertEquals(base.left, turned.top);
        assertEquals(SpriteSheet.width - base.left - base.width, mirrored.left);
        assertEquals(base.top, mirrored.top);

        // the turned frame draws as a tall box at the given place
        holdLoop();
        // The frame draws into a 20 by 20 black image at (1,1): along row 1 it reaches x = base
        // height and stops there, and down column 1 it reaches y = base width.
        Image image = Image.createImage(20, 20);
        SpriteSheet.graphics = image.getGraphics();
        SpriteSheet.graphics.setColor(0);
        SpriteSheet.graphics.fillRect(0, 0, 20, 20);
        turned.setPosition(1, 1);
        int[] row = new int[20];
        image.getRGB(row, 0, 20, 0, 1, 20, 1);
        assertTrue((row[base.height] & 0xffffff) != 0);
        assertEquals(0, row[base.height + 1] & 0xffffff);
        image.getRGB(row, 0, 1, 1, 0, 1, 20);
        assertTrue((row[base.width] & 0xffffff) != 0);
        assertEquals(0, row[base.width + 1] & 0xffffff);
    }

    @Test
    public void keysMapToTheirFlagsAndTheSequenceRestarts() {
        holdLoop();
        Canvas canvas = GameLib.canvas;
        // Pressing key 1, up, fire and the left soft key sets each flag and anyKeyHeld.
        KeyHandler.onKeyChanged(Canvas.KEY_NUM1, true, canvas);
        KeyHandler.onKeyChanged(canvas.getKeyCode(Canvas.UP), true, canvas);
        KeyHandler.onKeyChanged(canvas.getKeyCode(Canvas.FIRE), true, canvas);
        KeyHandler.onKeyChanged(LEFT_SOFT, true, canvas);
        assertTrue(GameLib.key1Held && GameLib.upHeld && GameLib.fireHeld && GameLib.leftSoftHeld && GameLib.anyKeyHeld);
        // releasing any key drops every direction and soft key, not fire
        KeyHandler.onKeyChanged(Canvas.KEY_NUM0, false, canvas);
        assertFalse(GameLib.key1Held || GameLib.upHeld || GameLib.leftSoftHeld);
        assertTrue(GameLib.fireHeld);

        // 6, 6, 2, 9 is not the sequence, so lives stay at 1; feeding KeyHandler.keySequence sets
        // them to 9.
        panel().lives = 1;
        for (int key : new int[] {Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM9}) {
            KeyHandler.onKeyChanged(key, true, canvas);
        }
        assertEquals(1, panel().lives);
        for (int key : KeyHandler.keySequence) {
            KeyHandler.onKeyChanged(key, true, canvas);
        }
        assertEquals(9, panel().lives);
    }
}

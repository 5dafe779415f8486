/*
 * Checks each main-menu item on a phone with an empty record store, since the emulator keeps
 * records in memory for this JVM. Each test opens one item from the main menu and returns to it,
 * so the tests do not depend on one another. The one exception is the exit test: it ends the
 * MIDlet, and its z prefix makes it run last under name ordering. Texts are looked up through the
 * configuration keys, so the checks follow whatever strings the game loads.
 */
package gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.GameController;
import unnamed.HighScores;
import unnamed.SoundPlayer;

/** The menu jobs on a new phone: every test starts and ends on the main menu; Exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends EmulatorTest {

    /**
     * The configuration's text for a key, so the assertions compare the same strings the menu
     * shows.
     */
    static String text(String key) {
        return GameLib.config.getString(key);
    }

    static void back() {
        // Returning takes a loop pass, so the wait keeps the next test from starting on a screen
        // that has not switched yet.
        press(LEFT_SOFT);
        waitFor("the main menu", () -> menu().state == 0);
    }

    @Test
    public void startReachesTheMenuWithItsSevenItems() {
        assertArrayEquals(new String[] {text("start"), text("highscores"), text("soundoff"), text("help"),
            text("gallery"), text("wap"), text("exit")}, menu().mainMenu.names);
        // The checks below assume this system font and the 176-pixel width, for example the width
        // limit on help lines.
        assertTrue(BitmapFont.useSystemFont);
        assertEquals(176, GameCanvas.screenWidth);
    }

    @Test
    public void upDownMoveTheHighlightAndFireChooses() {
        int first = menu().mainMenu.selectedIndex;
        // Each down press moves the highlight by exactly one item, so two presses move it by two.
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        assertEquals(first + 2, menu().mainMenu.selectedIndex);
        press(Canvas.KEY_NUM2);
        assertEquals(first + 1, menu().mainMenu.selectedIndex);
        while (menu().mainMenu.selectedIndex > 0) {
            press(Canvas.KEY_NUM2);
        }
        // Traced from index 0: up stays at 0 because the top does not wrap, down goes to 1 (high
        // scores) and fire opens it as state 1.
        press(Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals(1, menu().state);
        back();
    }

    @Test
    public void highScoreTableScrollsAndGoesBack() {
        choose("highscores");
        HighScores table = menu().highScoreMenu;
        assertEquals(2, table.state);
        assertEquals(20, table.names.length);
        // An empty row holds the empty text with a trailing space, and the last row is empty on a
        // new store.
        assertEquals(text("empty") + " ", table.names[19]);
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        // The table scrolls one row per key press, down by two and then up by one.
        assertEquals(2, table.scrollOffset);
        press(Canvas.KEY_NUM2);
        assertEquals(1, table.scrollOffset);
        // with no score above 0 the right soft key sends nothing
        press(RIGHT_SOFT);
        assertEquals(1, menu().state);
        back();
    }

    @Test
    public void soundTogglesMusicAndIsSaved() {
        choose("soundoff");
        // Choosing the item swaps its label, turns the music on and saves option 1; choosing it
        // again reverses all three and saves 0. The default of -1 shows each value was really
        // written.
        assertEquals(text("soundon"), menu().mainMenu.names[2]);
        assertTrue(SoundPlayer.soundEnabled);
        assertTrue(GameController.sound.isPlaying());
        assertEquals(1, HighScores.loadOption("sound", -1));
        choose("soundon");
        assertEquals(text("soundoff"), menu().mainMenu.names[2]);
        assertFalse(GameController.sound.isPlaying());
        assertEquals(0, HighScores.loadOption("sound", -1));
    }

    @Test
    public void helpIsWrappedPagesDownAndGoesBack() {
        choose("help");
        HighScores help = menu().helpMenu;
        assertEquals(2, menu().state);
        // There are more wrapped lines than rows on screen, so paging has room to move.
        assertTrue(HighScores.helpLineCount > help.visibleRows);
        for (int i = 0; i < HighScores.helpLineCount; i++) {
            // Each wrapped line fits the screen width minus a 9-pixel margin.
            assertTrue(BitmapFont.getWidth((String) HighScores.helpLines[i]) <= GameCanvas.screenWidth - 9);
        }
        // Fire moves down by a page, yet the page never runs past the last line; up then moves
        // back by a single line.
        press(Canvas.KEY_NUM5);
        int page = help.scrollOffset;
        assertTrue(page > 0);
        assertTrue(page + help.visibleRows <= HighScores.helpLineCount);
        press(Canvas.KEY_NUM2);
        assertEquals(page - 1, help.scrollOffset);
        back();
    }

    @Test
    public void galleryIsLockedBeforeAnyLevel() {
        choose("gallery");
        assertEquals(4, menu().state);
        // No level has been reached on a new store, so neither key moves off picture 0.
        press(Canvas.KEY_NUM6, RIGHT_SOFT);
        assertEquals(0, menu().galleryIndex);
        assertEquals(4, menu().state);
        back();
    }

    @Test
    public void onlineAsksAndReturnsOnNoAndYes() {
        choose("wap");
        assertEquals(3, menu().state);
        back();
        choose("wap");
        assertEquals(3, menu().state);
        // the emulator can't open a page: platformRequest answers false
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> menu().state == 0);
        assertTrue(GameLib.running);
    }

    @Test
    public void zExitEndsTheMidlet() {
        choose("exit");
        // Both the loop flag and the emulator's current MIDlet are checked, so the test passes
        // only once the MIDlet has really been left.
        waitFor("the MIDlet to end", () -> !GameLib.running && MIDletBridge.getCurrentMIDlet() != GameLib.instance);
    }
}

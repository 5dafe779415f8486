/*
 * Plays one game to its end across four tests that run in name order and build on each other's
 * results. The score from the first test, the table the second saves and the server process the
 * third starts are kept in static fields, so each later test relies on the earlier ones. The first
 * test ends the lives by making the ship take hits through stop(). The second edits the name and
 * reads back what was stored, the third uploads through a local score server reached as the HTTP
 * proxy, and the fourth stops that server to reach the error page.
 */
package gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameController;
import unnamed.HighScores;

/** A game played to its end, the name entry, and the upload against the stand-in score server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest extends EmulatorTest {

    /**
     * Started in test c and destroyed in test d and again after the class; it stays null if test c
     * never runs, which the null check in stopServer allows for.
     */
    static Process server;
    /**
     * The score after the first shot that scores in test a; tests b and c expect the player's
     * table entry to hold exactly this value.
     */
    static int score;

    static HighScores table() {
        return menu().highScoreMenu;
    }

    /** The call that a hit makes, once the READY banner is over. */
    static void hit() {
        // Waiting for the banner keeps this hit apart from the hit during the READY banner, which
        // test a checks on its own.
        waitFor("the banner to end", () -> !ship().levelIntro);
        ship().stop();
    }

    static void respawn() {
        // Fire brings the ship back only once it is neither active nor exploding; with no lives
        // left, the same press leads to the end of the game.
        waitFor("the explosion", () -> !ship().active && !ship().exploding);
        press(Canvas.KEY_NUM5);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void a_hitShipRespawnsAndTheLastLifeEndsTheGame() {
        // A new game starts with 2 lives, so two respawns and a third hit take it to its end.
        startGame();
        shootUntilScore();
        score = panel().score;
        // a bomb or a diver hits the ship where it stands
        waitFor("a hit on the ship", () -> ship().dying, 90000);
        // After the first real hit the ship comes back with 1 life left and the READY banner
        // showing again.
        respawn();
        assertTrue(ship().active);
        assertEquals(1, panel().lives);
        // a hit during the READY banner after the respawn ends in the same key prompt
        assertTrue(ship().levelIntro);
        // Stopping the ship while levelIntro is still true is the hit during the banner.
        ship().stop();
        respawn();
        assertEquals(0, panel().lives);
        // With 0 lives this hit, followed by the fire press in respawn, sets GameController.state
        // to 1 and opens the name entry, table state 4.
        hit();
        respawn();
        assertEquals(1, GameController.state);
        waitFor("the name entry", () -> menu().state == 1 && table().state == 4);
        assertEquals(GameLib.config.getString("ANONIMUS"), HighScores.playerName);
    }

    @Test
    public void b_nameEntryEditsAndSavesTheTable() {
        // Nine deletions are more than enough: deletion stops at one letter, so extra presses do
        // nothing.
        for (int i = 0; i < 9; i++) {
            press(Canvas.KEY_NUM4);
        }
        // deleting the last letter leaves one
        assertEquals("A", HighScores.playerName);
        // up steps the letter, right adds an A, down from A wraps to the alphabet's end
        press(Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM8);
        // Traced: A, then up gives B, right appends A to give BA, and down from A wraps to 9, so
        // the letter set ends with a digit.
        assertEquals("B9", HighScores.playerName);
        press(Canvas.KEY_NUM5);
        waitFor("the send prompt", () -> menu().state == 5);
        // A separate HighScores loads store 1 itself, so the check sees what was written to the
        // record store and not the live table.
        HighScores saved = new HighScores(null, GameLib.config);
        saved.loadScores(1);
        assertEquals("B9", saved.names[0]);
        assertEquals(score, saved.scores[0]);
        assertEquals(20, saved.names.length);
    }

    @Test
    public void c_uploadReplacesTheTableWithTheServersAnswer() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a free port to pass to the server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the server's source file with this JDK's launcher from the project directory, and
        // merges its stderr into the output read below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/scores/ScoreServer.java", "" + port)
            .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        // Reading the first line blocks until the server prints its banner, which it does only
        // after it has started listening.
        assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("score server"));
        // The emulator's HTTP calls go to this proxy, so any host name in a URL reaches the local
        // server without being resolved.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        // another player's upload is already on the server
        HttpURLConnection other = (HttpURLConnection) new URL("http://scores.example/up?n0=ZED&s0=99999").openConnection();
        other.setRequestMethod("POST");
        assertEquals(200, other.getResponseCode());

        // From the send prompt, state 5, the right soft key opens state 6 with the online menu at
        // state 5; the second press sends.
        press(RIGHT_SOFT);
        assertEquals(6, menu().state);
        assertEquals(5, menu().wapMenu.state);
        press(RIGHT_SOFT);
        waitFor("the menu after the upload", () -> menu().state == 0);
        // The answer arrives best first: ZED 99999 above B9, and row 2 is 0 because the server
        // knew only these two names.
        assertEquals("ZED", table().names[0]);
        assertEquals(99999, table().scores[0]);
        assertEquals("B9", table().names[1]);
        assertEquals(score, table().scores[1]);
        assertEquals(0, table().scores[2]);
    }

    @Test
    public void d_failedUploadShowsTheErrorPage() {
        // With the server gone, the proxy connection fails, which is the error this test needs.
        server.destroy();
        waitFor("the server to stop", () -> !server.isAlive());
        choose("highscores");
        // The send prompt opens from the table because it now holds a score above 0; with an empty
        // table the key does nothing.
        press(RIGHT_SOFT);
        assertEquals(5, menu().state);
        press(RIGHT_SOFT, RIGHT_SOFT);
        // Online menu state 7 is the error page, and the left soft key goes back to state 5.
        waitFor("the error page", () -> menu().wapMenu.state == 7);
        press(LEFT_SOFT);
        assertEquals(5, menu().wapMenu.state);
    }
}

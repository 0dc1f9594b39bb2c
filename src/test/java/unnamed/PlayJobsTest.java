/*
 * Plays whole games by key presses and checks the cells, score, level bar and saved records that
 * result. The helpers build on each other: newGame goes from the main menu to game screen 16,
 * ready waits until the board takes a move, findSwap searches a copy of the cells for a swap that
 * does or does not make a run, and swap drives the cursor there. Conditions and snapshots are read
 * under TileMatchGame.lock while the game runs on its own thread. Each test ends on the main menu
 * through leave or the game-over screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MicroEmuTestSupport.board;
import static unnamed.MicroEmuTestSupport.press;
import static unnamed.MicroEmuTestSupport.record;
import static unnamed.MicroEmuTestSupport.screenId;
import static unnamed.MicroEmuTestSupport.waitForScreen;

import java.util.Arrays;
import java.util.concurrent.Callable;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import ca.jamdat.flight.J2MEApp;

/** The play jobs, run with keys from the main menu as a player runs them. */
public class PlayJobsTest {
    static J2MEApp app;

    @BeforeClass
    public static void device() {
        MicroEmuTestSupport.init("en-US");
    }

    /** Every test starts on the main menu of a running MIDlet; after a failed test, of a restarted one. */
    @Before
    public void mainMenu() throws Exception {
        // Any screen other than 18 at the start means an earlier test stopped midway. That MIDlet
        // is stopped and a new one started, so one failure does not spread.
        if (app == null || screenId() != 18) {
            if (app != null) MicroEmuTestSupport.stop(app);
            app = MicroEmuTestSupport.start();
            waitForScreen(18);
        }
    }

    static TileMatchGame game() {
        return board().game;
    }

    static GameScene scene() {
        return (GameScene) board().focusNode;
    }

    /**
     * Evaluates the condition under the lock every 30 ms; after 20 s it fails with the description
     * given.
     */
    static void waitUntil(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            synchronized (TileMatchGame.lock) {
                if (done.call()) return;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(30);
        }
    }

    /** The board waits for the player's move. */
    static void ready() throws Exception {
        // State 2 and animationState -1 mark a board with no animation running, where the player
        // can move.
        waitUntil("board ready", () -> board().focusNode instanceof GameScene && game().state == 2
            && scene().player.ready && game().board.animationState == -1);
    }

    /** Main menu: Play, then the mode; answers the resume dialog with "No" if it shows. */
    static void newGame(int mode) throws Exception {
        press(-5);
        waitForScreen(20);
        // Mode 1 is the first row of the mode list; mode 2 needs one down.
        if (mode == 2) press(-2);
        press(-5);
        // Screen 23 appears only when a saved game can be resumed; -4 then -5 answers it with No,
        // so a new game starts.
        waitUntil("game or dialog", () -> screenId() == 16 || screenId() == 23);
        if (screenId() == 23) {
            waitForScreen(23);
            press(-4);
            press(-5);
        }
        waitForScreen(16);
    }

    /**
     * Both tutorial flags are set together, since the tests use both modes.
     */
    static void tutorials(boolean on) {
        board().tutorialFlags[0] = on;
        board().tutorialFlags[1] = on;
    }

    /** Pause menu, Main menu. */
    static void leave() throws Exception {
        // -7 opens pause menu 17, where the second row returns to the main menu.
        press(-7);
        waitForScreen(17);
        press(-2);
        press(-5);
        waitForScreen(18);
    }

    /**
     * Counts equal cells through i along its row (n) and its column (m), stopping at the board
     * edges. For example, a row starting 3,3,3 with i at column 1 gives n = 3, a run. Cells
     * holding -1 never count.
     */
    static boolean run(int[] c, int i) {
        int r = i / 8, col = i % 8, n = 1, m = 1;
        for (int k = col - 1; k >= 0 && c[r * 8 + k] == c[i]; k--) n++;
        for (int k = col + 1; k < 8 && c[r * 8 + k] == c[i]; k++) n++;
        for (int k = r - 1; k >= 0 && c[k * 8 + col] == c[i]; k--) m++;
        for (int k = r + 1; k < 8 && c[k * 8 + col] == c[i]; k++) m++;
        return c[i] != -1 && (n >= 3 || m >= 3);
    }

    /** The first swap to the right or down that makes a run: {cell, neighbour}; with makesRun false one that does not. */
    static int[] findSwap(boolean makesRun) {
        synchronized (TileMatchGame.lock) {
            for (int i = 0; i < 64; i++)
                for (int j : new int[] {i + 1, i + 8}) {
                    // Skips a right neighbour that would wrap onto the next row; for example, i =
                    // 7 has no right neighbour since 8 starts row 1.
                    if (j >= 64 || j == i + 1 && i % 8 == 7) continue;
                    // Swaps on a clone, so the game's cells stay untouched while searching.
                    int[] c = game().cells.clone();
                    int t = c[i];
                    c[i] = c[j];
                    c[j] = t;
                    if ((run(c, i) || run(c, j)) == makesRun) return new int[] {i, j};
                }
        }
        // Returns null when no swap of the asked kind exists.
        return null;
    }

    /** Moves the cursor to the cell with the arrows, picks the tile up with Select and swaps it. */
    static void swap(int[] s) throws Exception {
        PlayerSprite p = scene().player;
        while (p.row != s[0] / 8) press(p.row < s[0] / 8 ? -2 : -1);
        while (p.column != s[0] % 8) press(p.column < s[0] % 8 ? -4 : -3);
        press(-5);
        // State 3 means a tile is picked up; the next arrow key swaps it with the neighbour to the
        // right or below.
        assertEquals(3, game().state);
        press(s[1] == s[0] + 1 ? -4 : -2);
    }

    static String snapshot() {
        synchronized (TileMatchGame.lock) {
            TileMatchGame g = game();
            LevelController bar = board().levelController;
            // One string holds cells, score, level and bar, so comparing two snapshots compares
            // the whole game state.
            return Arrays.toString(g.cells) + " score " + g.score + " level " + g.level + " bar " + bar.progress + "/" + bar.maxValue;
        }
    }

    /**
     * Writes test values under the same lock the game reads and the checks poll with.
     */
    static void locked(Runnable r) {
        synchronized (TileMatchGame.lock) {
            r.run();
        }
    }

    /** The score in a saved game: an int after 8 bytes, 64 cells and three ints. */
    static int savedScore() throws Exception {
        byte[] d = record("n.bin");
        // Offset 8 + 64 + 3 × 4 = 84, read big-endian. For example, bytes 0, 0, 1, 44 give 256 +
        // 44 = 300.
        return d[84] << 24 | (d[85] & 255) << 16 | (d[86] & 255) << 8 | d[87] & 255;
    }

    @Test
    public void classicGameFillsTheBarWithPointsAndAFullBarCompletesTheLevel() throws Exception {
        tutorials(false);
        newGame(1);
        ready();
        assertEquals(1, game().mode);
        // A classic game starts at score 0 on level 1 with an empty bar of 100, and every cell
        // holds a colour 0 to 6.
        assertTrue(snapshot(), snapshot().endsWith(" score 0 level 1 bar 0/100"));
        for (int c : game().cells) assertTrue(c >= 0 && c < 7);
        swap(findSwap(true));
        ready();
        assertTrue(game().score >= 10);
        assertTrue(board().levelController.progress >= 2);
        // One more run from 99 fills the bar, so the level-complete path runs.
        locked(() -> board().levelController.progress = 99);
        int score = game().score;
        swap(findSwap(true));
        final boolean[] effect = new boolean[1];
        waitUntil("level 2", () -> {
            // animationState 3 may last only a moment, so it is latched on any poll that sees it.
            effect[0] |= game().board.animationState == 3;
            return game().level == 2 && game().state == 2;
        });
        assertTrue("level-complete effect", effect[0]);
        // At least 10 for the run plus 100 for the level; the bar then restarts at 0 with a
        // maximum of 300.
        assertTrue(game().score >= score + 10 + 100);
        assertEquals(0, board().levelController.progress);
        assertEquals(300, board().levelController.maxValue);
        for (int c : game().cells) assertTrue(c >= 0 && c < 7);
        leave();
    }

    @Test
    public void timedGameBarEmptiesWithTimeFillsWithPointsAndEndsTheGameWhenEmpty() throws Exception {
        tutorials(false);
        newGame(2);
        ready();
        assertEquals(2, board().levelController.mode);
        // In timed mode the bar drains by itself, and a run afterwards must raise it.
        waitUntil("bar empties with time", () -> board().levelController.progress < 60);
        int bar = board().levelController.progress;
        swap(findSwap(true));
        ready();
        assertTrue(board().levelController.progress > bar);
        // A bar of 1 drains to empty almost at once, which must bring up game-over screen 25.
        locked(() -> board().levelController.progress = 1);
        waitForScreen(25);
        assertTrue(game().gameOver);
        press(-7);
        waitForScreen(18);
    }

    @Test
    public void tutorialPlaysOnWithPlayAndIsLeftWithSkipUntilShownAgain() throws Exception {
        tutorials(true);
        newGame(1);
        // Classic mode has six tips and timed mode five; the text of the first tip shows which
        // tutorial is running.
        waitUntil("tip 1", () -> TileMatchGame.toJavaString(scene().messagePanel.text).equals("Tip (1/6)"));
        assertTrue(game().tutorial && scene().menuOpen);
        press(-6); // Play
        ready();
        assertFalse(game().tutorial || scene().menuOpen || board().needsTutorial(1));
        assertEquals(0, game().score);
        leave();
        newGame(2);
        waitUntil("tip 1", () -> TileMatchGame.toJavaString(scene().messagePanel.text).equals("Tip (1/5)"));
        press(-7); // Skip
        waitForScreen(18);
        assertFalse(board().needsTutorial(2));
        // Skip also stores the timed tutorial as seen in byte 3 of the app record.
        assertEquals(0, record("app.bin")[3]);
        newGame(2);
        ready();
        assertFalse(game().tutorial);
        leave();
    }

    @Test
    public void playMovesTheCursorSwapsClearsRunsShowsAHintAndEndsWithoutMoves() throws Exception {
        tutorials(false);
        newGame(1);
        ready();
        PlayerSprite p = scene().player;
        int row = p.row, col = p.column;
        press(-1);
        press('2');
        // Up, then key '2', moves up twice with wrap-around; for example, row 0 becomes 6. '8' and
        // down bring the cursor back, and the columns are checked the same way with '4', left, '6'
        // and right.
        assertEquals((row + 6) % 8, p.row);
        press('8');
        press(-2);
        press('4');
        press(-3);
        assertEquals((col + 6) % 8, p.column);
        press('6');
        press(-4);
        assertEquals(row * 8 + col, p.row * 8 + p.column);
        // '5' picks a tile up like Select, and a second '5' puts it down again.
        press('5');
        assertEquals(3, game().state);
        press('5');
        assertEquals(2, game().state);
        String before = snapshot();
        // A swap that makes no run leaves the game unchanged.
        swap(findSwap(false));
        ready();
        assertEquals(before, snapshot());
        swap(findSwap(true));
        final boolean[] seen = new boolean[3];
        // Burst emitters, cell mode 8 and pop-up sprites may each last only briefly, so any
        // sighting during the clear is latched.
        waitUntil("run cleared", () -> {
            BoardAnimator v = game().board;
            for (int i = 0; i < 64; i++) {
                seen[0] |= v.emitters[i].visible;
                seen[1] |= v.cells[i].mode == 8;
            }
            seen[2] |= v.spriteCount > 0;
            return game().state == 2 && v.animationState == -1;
        });
        assertTrue("burst, shake, pop-up", seen[0] && seen[1] && seen[2]);
        assertNotEquals(before, snapshot());
        assertTrue(game().score >= 10);
        // Setting the timer to 14000 brings the hint without the idle wait; the hinted cell must
        // become the active one.
        locked(() -> scene().hintTimer = 14000);
        waitUntil("hint", () -> game().hintIndex != -1 && game().board.activeCell == game().hintIndex);
        locked(() -> {
            // Each row repeats the colour sequence shifted by 3; for example, row 0 is
            // 0,1,2,3,4,5,6,0 and row 1 starts 3,4,5.
            for (int i = 0; i < 64; i++) game().cells[i] = (i / 8 * 3 + i % 8) % 7; // no move left
        });
        press(-7);
        waitForScreen(17);
        // Continue on a board with no move left must lead to the game-over screen.
        press(-5);
        waitForScreen(25);
        assertTrue(game().gameOver);
        press(-7);
        waitForScreen(18);
    }

    @Test
    public void menuKeyOrAnInterruptionPausesAndSavesAndContinueGoesOn() throws Exception {
        tutorials(false);
        newGame(1);
        ready();
        swap(findSwap(true));
        ready();
        String before = snapshot();
        press(-7);
        waitForScreen(17);
        // Opening the pause menu saves the game, with byte 0 of the save record being 0 and the
        // score stored at offset 84.
        assertEquals(0, record("n.bin")[0]);
        assertEquals(game().score, savedScore());
        press(-5); // Continue
        waitForScreen(16);
        ready();
        assertEquals(before, snapshot());
        swap(findSwap(true));
        ready();
        // An interruption saves as well, and startApp resumes on the pause menu rather than inside
        // the game.
        MIDletBridge.getMIDletAccess(app).pauseApp();
        assertEquals(game().score, savedScore());
        before = snapshot();
        MIDletBridge.getMIDletAccess(app).startApp();
        waitForScreen(17);
        press(-5);
        waitForScreen(16);
        ready();
        assertEquals(before, snapshot());
        leave();
    }

    @Test
    public void mainMenuFromThePauseMenuLeavesTheGame() throws Exception {
        tutorials(false);
        newGame(1);
        ready();
        leave();
        assertNull(board().game);
    }

    @Test
    public void choosingTheModeAgainResumesTheSavedGameAlsoAfterARestart() throws Exception {
        tutorials(false);
        newGame(1);
        ready();
        swap(findSwap(true));
        ready();
        String saved = snapshot();
        leave();
        // Two rounds: Yes resumes the saved snapshot, first in the same MIDlet, then after a
        // restart reading the in-memory store.
        for (int restart = 0; restart < 2; restart++) {
            press(-5);
            waitForScreen(20);
            press(-5);
            waitForScreen(23);
            press(-5); // Yes
            waitForScreen(16);
            ready();
            assertEquals(saved, snapshot());
            leave();
            MicroEmuTestSupport.stop(app);
            app = MicroEmuTestSupport.start();
            waitForScreen(18);
            // Turns the tutorial flags off again after each restart, before the next game.
            tutorials(false);
        }
        press(-5);
        waitForScreen(20);
        press(-5);
        waitForScreen(23);
        // Answering No starts a new game: score 0, and the board differs from the saved one.
        press(-4);
        press(-5); // No
        waitForScreen(16);
        ready();
        assertEquals(0, game().score);
        assertNotEquals(saved, snapshot());
        leave();
    }
}

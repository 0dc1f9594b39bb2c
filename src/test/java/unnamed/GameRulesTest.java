/*
 * Checks the match rules on 8 by 8 boards written into a running game. Cells are row-major, so a
 * cell is row * 8 + col, and -1 marks an empty cell. swap sets a board, selects a cell, swaps it
 * toward a key direction, waits for the game to settle and returns the points gained. The last
 * test saves a timed game, resumes it and lets it end, so that no resume is offered afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MicroEmuTestSupport.press;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match rules, on boards set into a running Classic game. No new tiles drop in
 * (refill mode 3), so only the runs made by the swap and by falling tiles score.
 */
public class GameRulesTest {
    static TileMatchGame game;

    @BeforeClass
    public static void start() throws Exception {
        MicroEmuTestSupport.init("en-US");
        MicroEmuTestSupport.start();
        MicroEmuTestSupport.waitForScreen(18);
        PlayJobsTest.tutorials(false);
    }

    @Before
    public void classicGame() throws Exception {
        // Each test starts in Classic (mode 1): a game of another mode is left, and from the main
        // menu, screen 18, a new one is begun.
        if (MicroEmuTestSupport.screenId() == 16 && PlayJobsTest.game().mode != 1) PlayJobsTest.leave();
        if (MicroEmuTestSupport.screenId() == 18) PlayJobsTest.newGame(1);
        PlayJobsTest.ready();
        game = PlayJobsTest.game();
        game.refillMode = 3;
    }

    /** A board without runs and without moves: every colour differs from its neighbours. */
    static int[] base() {
        int[] c = new int[64];
        // Example: row 0 is 0 1 2 3 4 5 6 0 and row 1 is 3 4 5 6 0 1 2 3. Horizontal neighbours
        // differ by 1 and vertical ones by 3, modulo 7, so no two neighbours match.
        for (int i = 0; i < 64; i++) c[i] = (i / 8 * 3 + i % 8) % 7;
        return c;
    }

    static void set(int[] c, int row, int col, int color) {
        c[row * 8 + col] = color;
    }

    /** Sets the board and an empty bar, then swaps the tile at the cell toward the key's neighbour; returns the points. */
    static int swap(int[] cells, int cell, int key) throws Exception {
        PlayJobsTest.ready();
        int before;
        // The board is written and swapped under the game lock, so the tick thread cannot advance
        // in between.
        synchronized (TileMatchGame.lock) {
            for (int i = 0; i < 64; i++) assertFalse("run before the swap", PlayJobsTest.run(cells, i));
            System.arraycopy(cells, 0, game.cells, 0, 64);
            MicroEmuTestSupport.board().levelController.progress = 0;
            before = game.score;
            game.selectCell(cell / 8, cell % 8);
            game.swapToward(key, cell / 8, cell % 8);
        }
        PlayJobsTest.ready();
        return game.score - before;
    }

    @Test
    public void runsOfThreeFourAndFiveScoreInBothDirections() throws Exception {
        // A run of 3 scores 10, a run of 4 scores 20 and a run of 5 scores 30.
        int[] points = {10, 20, 30};
        for (int n = 3; n <= 5; n++) {
            // k is the run's middle column (1, 2, 2 for n = 3, 4, 5). Row 7 gets colour 6 with a
            // gap of colour k ≤ 2 at k, and the 6 above the gap drops in with key -18.
            int k = n / 2;
            int[] row = base();
            for (int c = 0; c < n; c++) set(row, 7, c, 6);
            set(row, 7, k, k);
            set(row, 6, k, 6);
            assertEquals("row of " + n, points[n - 3], swap(row, 6 * 8 + k, -18));
            // With no refill, the cleared cells end up empty in row 0 once the columns fall.
            for (int c = 0; c < n; c++) assertEquals(-1, game.cells[c]);
            int[] column = base();
            for (int r = 8 - n; r < 8; r++) set(column, r, 0, 3);
            set(column, 8 - n + k, 0, (8 - n + k) * 3 % 7);
            set(column, 8 - n + k, 1, 3);
            assertEquals("column of " + n, points[n - 3], swap(column, (8 - n + k) * 8 + 1, 20));
            for (int r = 0; r < n; r++) assertEquals(-1, game.cells[r * 8]);
        }
    }

    @Test
    public void swapWithoutARunIsUndone() throws Exception {
        int[] c = base();
        // Cell 0 is a corner with nothing matching, so the swap gives no points, the board returns
        // to its old state and the selection is cleared.
        assertEquals(0, swap(c, 0, -20));
        assertEquals(Arrays.toString(c), Arrays.toString(game.cells));
        assertEquals(-1, game.selectedCells[0]);
    }

    @Test
    public void fallingTilesThatMakeARunAreCountedAsACascade() throws Exception {
        int[] c = base();
        // The swap clears row 7, columns 0 to 2, for 10 points. Those columns fall by one, so the
        // 2s from row 4 land beside the 2 at row 5, column 3, and that falling run scores the
        // other 20.
        for (int col = 0; col < 3; col++) set(c, 7, col, 6);
        set(c, 7, 1, 1);
        set(c, 6, 1, 6);
        set(c, 4, 1, 2);
        set(c, 4, 2, 2);
        set(c, 5, 3, 2); // row 5, columns 1-3 line up once columns 0-2 fall by one
        int cascades = game.cascadeCount;
        assertEquals(10 + 20, swap(c, 6 * 8 + 1, -18));
        assertEquals(cascades + 1, game.cascadeCount);
    }

    @Test
    public void hintIsFoundOnlyOnABoardWithAMove() throws Exception {
        // The running game's cells are saved and restored under the lock, so the game continues on
        // its own board.
        synchronized (TileMatchGame.lock) {
            int[] saved = game.cells.clone();
            System.arraycopy(base(), 0, game.cells, 0, 64);
            assertFalse(game.findHint());
            set(game.cells, 7, 0, 6);
            set(game.cells, 7, 2, 6);
            set(game.cells, 6, 1, 6); // moves down between them
            assertTrue(game.findHint());
            int[] c = game.cells.clone();
            int h = game.hintIndex;
            boolean move = false;
            for (int j : new int[] {h - 1, h + 1, h - 8, h + 8}) {
                // Skips neighbours outside the board and wrap-arounds: for h = 8, j = 7 lies in
                // another row and column.
                if (j < 0 || j > 63 || j / 8 != h / 8 && j % 8 != h % 8) continue;
                int[] s = c.clone();
                s[h] = c[j];
                s[j] = c[h];
                move |= PlayJobsTest.run(s, h) || PlayJobsTest.run(s, j);
            }
            assertTrue("hint " + h + " makes a run", move);
            System.arraycopy(saved, 0, game.cells, 0, 64);
        }
    }

    /**
     * Joins the cells and counters into one string, so the whole state compares in one assertion.
     */
    static String stats(TileMatchGame g) {
        return Arrays.toString(g.cells) + " " + g.score + " " + g.level + " " + g.longestRun + " " + g.totalCleared + " " + g.cascadeCount;
    }

    @Test
    public void savedTimedGameIsReadBackAtItsLevelAndBarAndAnEndedGameIsNotOffered() throws Exception {
        PlayJobsTest.leave();
        PlayJobsTest.newGame(2);
        PlayJobsTest.ready();
        TileMatchGame timed = PlayJobsTest.game();
        LevelController bar = MicroEmuTestSupport.board().levelController;
        synchronized (TileMatchGame.lock) {
            timed.level = 2;
            timed.score = 1234;
            timed.longestRun = 5;
            timed.totalCleared = 7;
            timed.cascadeCount = 3;
            bar.progress = 77;
        }
        // Screen 17 is the one Board opens right after game.save().
        press(-7);
        MicroEmuTestSupport.waitForScreen(17);
        String saved = stats(timed);
        int progress = bar.progress;
        press(-2);
        press(-5); // Main menu
        MicroEmuTestSupport.waitForScreen(18);
        press(-5);
        MicroEmuTestSupport.waitForScreen(20);
        press(-2);
        press(-5);
        // Screen 23 is the resume dialog, which appears only because hasSave found the record
        // unfinished.
        MicroEmuTestSupport.waitForScreen(23);
        press(-5); // Yes
        MicroEmuTestSupport.waitForScreen(16);
        PlayJobsTest.ready();
        synchronized (TileMatchGame.lock) {
            assertEquals(saved, stats(PlayJobsTest.game()));
            assertEquals(120, bar.maxValue);
            // 75000 / 60 is 1250 ticks per step.
            assertEquals(75000 / 60, bar.ticksPerStep);
            // While the screens changed, the bar may have dropped by at most the steps that
            // elapsed.
            assertTrue(bar.progress <= progress && progress - bar.progress <= bar.elapsedTicks / bar.ticksPerStep);
            // Setting progress to 1 makes the timed game end soon, and screen 25 is the one Board
            // opens after game.save().
            bar.progress = 1;
        }
        MicroEmuTestSupport.waitForScreen(25);
        // An ended game stores 1 as its first byte, so hasSave rejects it.
        assertEquals(1, MicroEmuTestSupport.record("t.bin")[0]);
        press(-7);
        MicroEmuTestSupport.waitForScreen(18);
        press(-5);
        MicroEmuTestSupport.waitForScreen(20);
        press(-2);
        press(-5);
        // With no save offered, the menu goes straight to a new game, which starts at score 0.
        MicroEmuTestSupport.waitForScreen(16);
        PlayJobsTest.ready();
        assertEquals(0, PlayJobsTest.game().score);
        PlayJobsTest.leave();
    }
}

/*
 * Plays whole games in the emulator by key presses and checks the end of a game and the high score
 * tables as a player sees them. It covers the statistics screen, when Save is offered, T9 name
 * entry, insertion into the five-entry tables, the two table tabs, the reset dialog and the
 * shortening of long names. Every test starts on main menu screen 18, and the @Before hook
 * restarts the emulator when a previous test ended elsewhere. Tables are seeded and read directly
 * in Board's highScores and highScoreNames under TileMatchGame.lock. playTimedGameToTheEnd forces
 * the statistics and ends a Timed game by emptying its bar.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ca.jamdat.flight.J2MEApp;

/** End of game and high scores: statistics, name entry, the tables and their reset, as a player runs them. */
public class ScoreJobsTest {
    /**
     * Replaced on each restart, so stop is always given the running instance.
     */
    static J2MEApp app;

    @BeforeClass
    public static void startGame() throws Exception {
        MicroEmuTestSupport.init("en-US");
        app = MicroEmuTestSupport.start();
        // Screen 18 is the main menu, where each test expects to begin.
        MicroEmuTestSupport.waitForScreen(18);
    }

    @Before
    public void atMainMenu() throws Exception {
        // A failed test can leave the game on any screen; a full restart gets back to the menu
        // without knowing which keys would lead there.
        if (MicroEmuTestSupport.screenId() != 18) restart();
    }

    private static void restart() throws Exception {
        // The restart also makes the game load its stored tables again, which the name test uses
        // to show that a saved entry was written to storage.
        MicroEmuTestSupport.stop(app);
        app = MicroEmuTestSupport.start();
        MicroEmuTestSupport.waitForScreen(18);
    }

    private static GameScreen screen() {
        // The Board's focused node is the screen currently shown; it is read without the lock,
        // only to reach fields the tests assert on.
        return (GameScreen) MicroEmuTestSupport.board().focusNode;
    }

    private static void press(int... keys) throws InterruptedException {
        // Positive codes are keypad characters such as '2' or '#'; negative codes are the
        // emulator's special keys, -7 being the right soft key as the name entry steps show.
        for (int k : keys) MicroEmuTestSupport.press(k);
    }

    private static String text(ByteText t) {
        return TileMatchGame.toJavaString(t);
    }

    /** Sets one mode's table (mode 1 Classic, 2 Timed) through Board's own arrays. */
    private static void setTable(int mode, int[] scores, String[] names) {
        synchronized (TileMatchGame.lock) {
            for (int i = 0; i < 5; i++) {
                // Mode m uses slots (m-1)*5 to (m-1)*5+4 of the shared arrays: Classic rank 0 is
                // slot 0, Timed rank 0 is slot 5, Timed rank 4 is slot 9.
                MicroEmuTestSupport.board().highScores[(mode - 1) * 5 + i] = scores[i];
                MicroEmuTestSupport.board().highScoreNames[(mode - 1) * 5 + i] = TileMatchGame.toByteString(names[i]);
            }
        }
    }

    private static void assertTable(int mode, int[] scores, String[] names) {
        synchronized (TileMatchGame.lock) {
            for (int i = 0; i < 5; i++) {
                assertEquals("score " + i, scores[i], MicroEmuTestSupport.board().highScores[(mode - 1) * 5 + i]);
                // Names are compared as Java strings after converting from the game's byte text.
                assertEquals("name " + i, names[i], text(MicroEmuTestSupport.board().highScoreNames[(mode - 1) * 5 + i]));
            }
        }
    }

    /**
     * From the main menu, plays a Timed game (past the tutorial with "Play"), gives it this score and lets the
     * game's own bar run out; waits for the statistics screen.
     */
    private static void playTimedGameToTheEnd(int score, int cleared, int cascades, int best) throws Exception {
        // -5 opens the first main menu row, Play, giving mode menu 20; -2 then moves from Classic
        // to Timed and -5 starts it on game screen 16.
        press(-5);
        MicroEmuTestSupport.waitForScreen(20);
        press(-2, -5);
        MicroEmuTestSupport.waitForScreen(16);
        // The game gets 20 seconds to come out of any tutorial and run in Timed mode before the
        // loop fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            boolean tutorial;
            synchronized (TileMatchGame.lock) {
                TileMatchGame game = MicroEmuTestSupport.board().game;
                tutorial = game.tutorial;
                // The statistics are written inside the same locked block that finds the Timed
                // game running and not finished, so the game cannot change its state between the
                // check and the writes.
                if (!tutorial && MicroEmuTestSupport.board().levelController.mode == 2 && !MicroEmuTestSupport.board().levelController.finished) {
                    game.score = score;
                    game.totalCleared = cleared;
                    game.cascadeCount = cascades;
                    game.longestRun = best;
                    // Progress 0 empties the Timed bar, and the game then ends the round itself,
                    // which leads to statistics screen 25.
                    MicroEmuTestSupport.board().levelController.progress = 0;
                    break;
                }
            }
            assertTrue("timed game not running", System.currentTimeMillis() < end);
            // While a tutorial is shown, -5 advances it; the loop polls every 300 ms.
            if (tutorial) press(-5);
            Thread.sleep(300);
        }
        MicroEmuTestSupport.waitForScreen(25);
    }

    @Test
    public void gameOverShowsTheStatisticsOfTheGame() throws Exception {
        playTimedGameToTheEnd(70, 7, 2, 4);
        SettingsScreen stats = (SettingsScreen) screen();
        // The four value boxes hold score, tiles cleared, cascades and best line in that order,
        // here 70, 7, 2 and 4 as passed in.
        assertEquals("70", text(stats.buttons[0].text));
        assertEquals("7", text(stats.buttons[1].text));
        assertEquals("2", text(stats.buttons[2].text));
        assertEquals("4", text(stats.buttons[3].text));
        assertEquals("Game over", text(stats.backButton.text));
        press(-7);
        MicroEmuTestSupport.waitForScreen(18);
    }

    @Test
    public void savedNameIsStoredHighlightedAndSurvivesARestart() throws Exception {
        // With Timed scores 90 and 50, a score of 60 lands between them at index 1.
        setTable(2, new int[] {90, 50, 0, 0, 0}, new String[] {"Old", "Two", "", "", ""});
        playTimedGameToTheEnd(60, 1, 0, 3);
        // When the score earns a place, the game sets the top soft key's frameStart to 91;
        // MakeData builds this key with action 0.
        assertEquals(91, screen().topItem.frameStart);
        press(-5);
        MicroEmuTestSupport.waitForScreen(24);
        // Here pressed tells whether OK is offered; it stays false while the field is empty.
        assertFalse("OK offered with no name", screen().topItem.pressed);
        // '2' A, '*' lower case, '2' '2' b, '#' space, '3' d; right soft key twice deletes "d" and the space
        press('2', '*', '2', '2', '#', '3');
        assertEquals("Ab d", text(((T9TextField) screen().currentScreen).font.text));
        press(-7, -7);
        Thread.sleep(300);
        // After the two deletions the field holds "Ab", so OK must be offered.
        assertTrue("OK not offered with a name", screen().topItem.pressed);
        press(-5);
        MicroEmuTestSupport.waitForScreen(22);
        // 60 goes in at index 1, moving Two and 50 down one place and dropping the last 0.
        assertTable(2, new int[] {90, 60, 50, 0, 0}, new String[] {"Old", "Ab", "Two", "", ""});
        ItemMenuScreen table = (ItemMenuScreen) screen();
        // highlightRank points at the new entry, and the table's selection follows it.
        assertEquals(1, MicroEmuTestSupport.board().highlightRank);
        assertEquals(1, ((SelectionList) table.currentScreen).selectedIndex);
        // The highlighted row's name uses child 2 of package 8, the yellow font, checked by
        // identity.
        assertSame(MicroEmuTestSupport.board().loadResource((byte) 8, true).getChild(2), table.itemPanels[1].font);
        restart();
        assertTable(2, new int[] {90, 60, 50, 0, 0}, new String[] {"Old", "Ab", "Two", "", ""});
    }

    @Test
    public void rightSoftKeyOnTheStatisticsSkipsTheName() throws Exception {
        setTable(2, new int[] {0, 0, 0, 0, 0}, new String[] {"", "", "", "", ""});
        playTimedGameToTheEnd(40, 1, 0, 3);
        // With an empty table any positive score qualifies, so the Save soft key is visible.
        assertTrue(screen().topItem.visible);
        press(-7);
        MicroEmuTestSupport.waitForScreen(18);
        // Leaving the statistics with the right soft key must not write the score.
        assertTable(2, new int[] {0, 0, 0, 0, 0}, new String[] {"", "", "", "", ""});
    }

    @Test
    public void highScoresFromTheMainMenuShowBothTables() throws Exception {
        setTable(1, new int[] {900, 800, 700, 600, 500}, new String[] {"Ann", "Bob", "Cy", "Dee", "Eve"});
        setTable(2, new int[] {95, 85, 75, 65, 55}, new String[] {"Fay", "Gus", "Hal", "Ivy", "Jo"});
        // -2 moves to the second main menu row, High scores, and -5 opens screen 22.
        press(-2, -5);
        MicroEmuTestSupport.waitForScreen(22);
        ItemMenuScreen table = (ItemMenuScreen) screen();
        // itemPanels 0 to 4 hold the names and 5 to 9 the scores, the order in which package 22
        // lists the items: names, scores, then ranks.
        assertEquals("Ann", text(table.itemPanels[0].text));
        assertEquals("Eve", text(table.itemPanels[4].text));
        assertEquals("900", text(table.itemPanels[5].text));
        assertEquals("500", text(table.itemPanels[9].text));
        // -4 switches to the Timed table and -3 back to Classic; 500 ms lets the panels be
        // refilled.
        press(-4);
        Thread.sleep(500);
        assertEquals("Fay", text(table.itemPanels[0].text));
        assertEquals("Jo", text(table.itemPanels[4].text));
        assertEquals("95", text(table.itemPanels[5].text));
        assertEquals("55", text(table.itemPanels[9].text));
        press(-3);
        Thread.sleep(500);
        assertEquals("Ann", text(table.itemPanels[0].text));
        press(-7);
        MicroEmuTestSupport.waitForScreen(18);
    }

    @Test
    public void resetAsksAndEmptiesBothTablesOnlyOnYes() throws Exception {
        int[] classic = {300, 200, 100, 0, 0};
        int[] timed = {30, 20, 10, 0, 0};
        String[] names = {"A", "B", "C", "", ""};
        setTable(1, classic, names);
        setTable(2, timed, names);
        press(-2, -5);
        MicroEmuTestSupport.waitForScreen(22);
        // '#' opens reset dialog 23; -7 answers No and leaves both tables as they were, while -5
        // answers Yes and empties both.
        press('#');
        MicroEmuTestSupport.waitForScreen(23);
        press(-7);
        MicroEmuTestSupport.waitForScreen(22);
        assertTable(1, classic, names);
        assertTable(2, timed, names);
        press(-5);
        MicroEmuTestSupport.waitForScreen(23);
        press(-5);
        MicroEmuTestSupport.waitForScreen(22);
        String[] empty = {"", "", "", "", ""};
        // new int[5] is five zeros, and the names must come back empty.
        assertTable(1, new int[5], empty);
        assertTable(2, new int[5], empty);
        press(-7);
        MicroEmuTestSupport.waitForScreen(18);
    }

    @Test
    public void onlyAScoreReachingTheFifthEntryOffersSaveAndTiesRankAboveTheOlder() throws Exception {
        String[] names = {"N1", "N2", "N3", "N4", "N5"};
        setTable(2, new int[] {500, 400, 300, 200, 100}, names);
        playTimedGameToTheEnd(99, 1, 0, 3);
        // 99 is below the fifth entry of 100, so Save stays hidden and the bottom key keeps action
        // 2, the one package 25 gives it.
        assertFalse("Save offered below the fifth entry", screen().topItem.visible);
        assertEquals(2, screen().bottomItem.frameStart);
        press(-5);
        Thread.sleep(1500);
        // -5 must do nothing here: 1.5 s later the statistics screen is still shown.
        assertEquals(25, MicroEmuTestSupport.screenId());
        press(-7);
        MicroEmuTestSupport.waitForScreen(18);

        playTimedGameToTheEnd(300, 1, 0, 3);
        press(-5);
        MicroEmuTestSupport.waitForScreen(24);
        // A single '9' enters "W" while the field starts in upper case, and -5 saves it.
        press('9', -5);
        MicroEmuTestSupport.waitForScreen(22);
        // 300 ties the third entry and goes above the older 300, so N3 and the rest move down one
        // place and 100 drops out.
        assertTable(2, new int[] {500, 400, 300, 300, 200}, new String[] {"N1", "N2", "W", "N3", "N4"});
        assertEquals(2, MicroEmuTestSupport.board().highlightRank);
        press(-7);
        MicroEmuTestSupport.waitForScreen(18);
    }

    @Test
    public void aNameWiderThanItsColumnIsShortenedWithADot() throws Exception {
        setTable(1, new int[] {5, 4, 3, 2, 1},
            new String[] {"ABCDEFGHIJKLMNOPQ ST", "ABCDEFGHIJKLMNOPQRS", "                         ", "Zed", ""});
        press(-2, -5);
        MicroEmuTestSupport.waitForScreen(22);
        ItemMenuScreen table = (ItemMenuScreen) screen();
        // With a 5 px glyph advance the 96 px name column holds 19 characters: the 19-letter name
        // fits, and the 20-character one is cut to 17 characters and a dot. A name made only of
        // spaces shows as one space.
        assertEquals("ABCDEFGHIJKLMNOPQ.", text(table.itemPanels[0].text));
        assertEquals("ABCDEFGHIJKLMNOPQRS", text(table.itemPanels[1].text));
        assertEquals(" ", text(table.itemPanels[2].text));
        assertEquals("Zed", text(table.itemPanels[3].text));
        // Only the shown text is shortened; the stored name keeps all 20 characters.
        assertEquals("ABCDEFGHIJKLMNOPQ ST", text(MicroEmuTestSupport.board().highScoreNames[0]));
        press(-7);
        MicroEmuTestSupport.waitForScreen(18);
    }
}

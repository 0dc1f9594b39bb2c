/*
 * Drives the menus of a running MIDlet by key presses through MicroEmuTestSupport, then checks the
 * resulting screen ids, board fields and app.bin bytes. All tests share one MIDlet in the static
 * field app. The @Before method expects screen 18, the main menu, and replaces the MIDlet only
 * when it is missing or quitting, so each test must end back on screen 18. Reads of game objects
 * take TileMatchGame.lock, the lock the support class also polls under.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MicroEmuTestSupport.board;
import static unnamed.MicroEmuTestSupport.press;
import static unnamed.MicroEmuTestSupport.record;
import static unnamed.MicroEmuTestSupport.screenId;
import static unnamed.MicroEmuTestSupport.waitForScreen;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import ca.jamdat.flight.J2MEApp;

/** The menu jobs, run with keys from the main menu of a device set to English. */
public class MenuJobsTest {
    /**
     * Tests that restart the MIDlet assign this field again, so later setups see the live
     * instance.
     */
    static J2MEApp app;

    @BeforeClass
    public static void device() {
        MicroEmuTestSupport.init("en-US");
    }

    /** Every test starts on the main menu of a running MIDlet. */
    @Before
    public void mainMenu() throws Exception {
        // quitting stays set after the exit test; a fresh MIDlet then has to reach the main menu
        // within the 20 s wait.
        if (app == null || app.quitting) {
            app = MicroEmuTestSupport.start();
            waitForScreen(18);
        }
        assertEquals(18, screenId());
    }

    /**
     * Assumes the focus is a GameScreen; the cast fails otherwise.
     */
    static GameScreen focused() {
        synchronized (TileMatchGame.lock) {
            return (GameScreen) board().focusNode;
        }
    }

    /** Moves down the focused menu and selects the row; then waits for the screen it opens. */
    static void choose(int downs, int screen) throws Exception {
        // -2 moves down one row, so downs is the row index chosen. For example, choose(2, 19) from
        // the main menu selects the third row and waits for screen 19.
        for (int i = 0; i < downs; i++) press(-2);
        press(-5);
        waitForScreen(screen);
    }

    static String text(TextBox box) {
        synchronized (TileMatchGame.lock) {
            return TileMatchGame.toJavaString(box.text);
        }
    }

    @Test
    public void startShowsBothSplashesThenTheMainMenu() throws Exception {
        // Stops the shared MIDlet so the splashes replay from a fresh start.
        MicroEmuTestSupport.stop(app);
        app = MicroEmuTestSupport.start();
        int[] seen = new int[3];
        int n = 0;
        long end = System.currentTimeMillis() + 20000;
        boolean lateEarly = false, lateLater = false;
        while (n < 3 && System.currentTimeMillis() < end) {
            int id = screenId();
            // -1 means the screen is still loading and is skipped. An id is recorded only when it
            // differs from the last one, so a screen polled many times counts once. The expected
            // order is 26, 27, then 18.
            if (id != -1 && (n == 0 || seen[n - 1] != id)) seen[n++] = id;
            synchronized (TileMatchGame.lock) {
                // Only phase 3 of a PhaseController focus is sampled, and each sample falls on one
                // side of 1600 ms of elapsed time.
                if (board().focusNode instanceof PhaseController && ((PhaseController) board().focusNode).phase == 3) {
                    PhaseController splash = (PhaseController) board().focusNode;
                    // the late track waits for 1600 ms of the last part, then runs
                    if (splash.elapsed < 1600) lateEarly |= !splash.lateTrack.shown;
                    else lateLater |= !splash.lateTrack.shown;
                }
            }
            Thread.sleep(20);
        }
        assertEquals("26 27 18", seen[0] + " " + seen[1] + " " + seen[2]);
        assertFalse("late track ran before 1600 ms", lateEarly);
        assertTrue("late track did not run after 1600 ms", lateLater);
        waitForScreen(18);
    }

    @Test
    public void languageChangedFromOptionsShowsItsTexts() throws Exception {
        // Options (row 2, screen 19), then its row 1 (screen 31), then row 3; picking a language
        // returns to the main menu.
        choose(2, 19);
        choose(1, 31);
        choose(3, 18); // Espanol
        assertEquals(4, board().language);
        ToggleControl play = ((SelectionList) focused().currentScreen).getItem2(0);
        assertEquals("Jugar", text((TextBox) play.getChildAt(0)));
        // Byte 0 of the app record holds the language index, 4 here.
        assertEquals(4, record("app.bin")[0]);
        // Switches back to English so later tests on the shared MIDlet see English texts.
        choose(2, 19);
        choose(1, 31);
        choose(0, 18); // the current language is preselected: up to English
    }

    @Test
    public void soundSwitchesAtOnceAndIsKeptAfterARestart() throws Exception {
        choose(2, 19);
        // -4 turns sound off at once, before Options is left; -7 then returns to the main menu and
        // stores the setting in byte 1.
        press(-4);
        assertFalse(board().soundOn);
        press(-7);
        waitForScreen(18);
        assertEquals(0, record("app.bin")[1]);
        // After the restart, the value is read back from the in-memory record store, so sound
        // stays off.
        MicroEmuTestSupport.stop(app);
        app = MicroEmuTestSupport.start();
        waitForScreen(18);
        assertFalse(board().soundOn);
        choose(2, 19);
        press(-5);
        assertTrue(board().soundOn);
        press(-7);
        waitForScreen(18);
        assertEquals(1, record("app.bin")[1]);
    }

    @Test
    public void tutorialsAreShownAgainOnlyAfterYes() throws Exception {
        // Clears both flags first, so only the Yes answer can set them again.
        board().tutorialFlags[0] = false;
        board().tutorialFlags[1] = false;
        choose(2, 19);
        // Row 2 of Options opens the yes/no screen 23; both answers return to 19.
        choose(2, 23);
        press(-7); // No
        waitForScreen(19);
        assertFalse(board().needsTutorial(1));
        choose(2, 23);
        press(-5); // Yes
        waitForScreen(19);
        assertTrue(board().needsTutorial(1) && board().needsTutorial(2));
        // The AND gives 1 only if both bytes have bit 0 set; for example, 1 & 1 = 1 but 1 & 0 = 0.
        assertEquals(1, record("app.bin")[2] & record("app.bin")[3]);
        press(-7);
        waitForScreen(18);
    }

    @Test
    public void helpOpensATopicAndGoesBack() throws Exception {
        choose(3, 21);
        MenuScreen help = (MenuScreen) focused();
        // Six downs reach index 6, and -1 moves back up to 5, so the test also checks that up
        // works.
        for (int i = 0; i < 6; i++) press(-2);
        assertEquals(6, ((SelectionList) help.currentScreen).selectedIndex);
        press(-1);
        press(-5);
        waitFor(help, 4);
        assertEquals(5, help.selectedIndex);
        assertTrue(help.itemWidgets[5].visible && !help.currentScreen.visible);
        assertEquals("Hints", text((TextBox) help.level.getChildAt(1)));
        // Arrow keys inside an open topic leave the state at 4.
        press(-2);
        press(-1);
        assertEquals(4, help.state);
        // -7 closes the topic and the state returns to 0; a second -7 leaves Help.
        press(-7);
        waitFor(help, 0);
        assertTrue(help.currentScreen.visible && !help.itemWidgets[5].visible);
        press(-7);
        waitForScreen(18);
    }

    /**
     * Polls every 50 ms for up to 10 s, then asserts, so a timeout reports the expected and actual
     * state.
     */
    static void waitFor(MenuScreen help, int state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (help.state != state && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(state, help.state);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        choose(4, 14);
        TextBox version = (TextBox) focused().pendingDialog.getChild(4);
        // 1.5.23 is the MIDlet-Version that MicroEmuTestSupport.init puts into the app properties.
        assertTrue(text(version), text(version).startsWith("VERSION 1.5.23"));
        press(-7);
        waitForScreen(18);
    }

    /** pauseApp pauses the application and stops the ticks; startApp resumes both (keys and menu actions work). */
    @Test
    public void pauseStopsTheTicksAndStartResumes() throws Exception {
        // Calls the lifecycle methods directly, as the emulator does on an interruption.
        MIDletBridge.getMIDletAccess(app).pauseApp();
        assertTrue(board().expanded);
        assertNull(app.ticker);
        MIDletBridge.getMIDletAccess(app).startApp();
        assertFalse(board().expanded);
        assertNotNull(app.ticker);
        // One down and a select of row 1 show that keys and menu actions work again after
        // resuming.
        press(-2);
        assertEquals(1, ((SelectionList) focused().currentScreen).selectedIndex);
        choose(0, 22);
        press(-7);
        waitForScreen(18);
    }

    @Test
    public void exitEndsTheMidletTwoSecondsLater() throws Exception {
        board().soundOn = true;
        // Way 0 selects the sixth row of the main menu (five downs); way 1 presses the -7 soft
        // key.
        for (int way = 0; way < 2; way++) {
            int before = MicroEmuTestSupport.destroyNotifications;
            if (way == 0) {
                for (int i = 0; i < 5; i++) press(-2);
                press(-5);
            } else {
                press(-7);
            }
            long start = System.currentTimeMillis();
            while (MicroEmuTestSupport.destroyNotifications == before && System.currentTimeMillis() - start < 10000)
                Thread.sleep(20);
            long took = System.currentTimeMillis() - start;
            assertEquals(before + 1, MicroEmuTestSupport.destroyNotifications);
            // The window of 1500 to 6000 ms checks for a delay of about two seconds without
            // relying on exact timing.
            assertTrue("ended after " + took + " ms", took > 1500 && took < 6000);
            // Replaces the quitting MIDlet so the second way starts from a fresh main menu.
            mainMenu();
        }
    }
}

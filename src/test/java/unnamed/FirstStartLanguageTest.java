/*
 * Starts the app under the locale pt-BR and expects screen 26 and then screen 31, the screen Board
 * opens for actions 10 and 20, while isReady is still false. Choosing an entry must set language 5
 * and French texts, and the language must be stored as the first byte of app.bin. A second start
 * then reaches the main menu, screen 18, with the language kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MicroEmuTestSupport.press;
import static unnamed.MicroEmuTestSupport.screenId;

import org.junit.Test;

import ca.jamdat.flight.J2MEApp;

/** First start on a device whose language the game does not have. */
public class FirstStartLanguageTest {

    @Test
    public void languageMenuFollowsTheSplashesAndSetsTheLanguage() throws Exception {
        MicroEmuTestSupport.init("pt-BR");
        J2MEApp app = MicroEmuTestSupport.start();
        // Polls for up to five seconds, since startApp shows screen 26 first.
        long end = System.currentTimeMillis() + 5000;
        while (screenId() != 26 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(26, screenId());
        MicroEmuTestSupport.waitForScreen(31);
        Board board = (Board) TileMatchGame.game.screen;
        assertFalse(board.isReady());
        MenuJobsTest.choose(1, 18); // Francais
        assertEquals(5, board.language);
        ToggleControl play = ((SelectionList) MenuJobsTest.focused().currentScreen).getItem2(0);
        assertEquals("Jouer", MenuJobsTest.text((TextBox) play.getChildAt(0)));

        // the choice is kept: the next start goes straight to the main menu
        assertEquals(5, MicroEmuTestSupport.record("app.bin")[0]);
        // The restart runs with the stored record, so readSettings supplies the language this
        // time.
        MicroEmuTestSupport.stop(app);
        MicroEmuTestSupport.start();
        MicroEmuTestSupport.waitForScreen(18);
        assertEquals(5, ((Board) TileMatchGame.game.screen).language);
        assertTrue(((Board) TileMatchGame.game.screen).isReady());
    }
}

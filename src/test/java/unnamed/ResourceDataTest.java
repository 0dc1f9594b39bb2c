/*
 * Starts the game once in the emulator with US English, takes its Board, and checks what the
 * resource packages decode to. It checks each package's phase and value count, the widget types of
 * the main menu package, font measuring and the decoded size of a tile image. It also checks that
 * package 12's texts come from the text package of the current language. Every load goes through
 * load, which holds TileMatchGame.lock around Board.loadResource. The language test restores the
 * language and releases package 12 again, so later loads start from the same state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource packages, loaded the way Board loads them in the running game. */
public class ResourceDataTest {
    /**
     * Taken once after start from TileMatchGame.game.screen and shared by every test here; the
     * cast requires the first screen to be the Board.
     */
    static Board board;

    @BeforeClass
    public static void startGame() throws Exception {
        // The locale must be set before start, which launches the game with it.
        MicroEmuTestSupport.init("en-US");
        MicroEmuTestSupport.start();
        board = (Board) TileMatchGame.game.screen;
    }

    static StateDecoder load(int id) {
        synchronized (TileMatchGame.lock) {
            // The flag true is passed on every load here; the language test compares children by
            // identity, so loading an id that is still held must give back the same objects.
            return board.loadResource((byte) id, true);
        }
    }

    @Test
    public void everyPackageDecodesWithItsValues() {
        // Pairs of package id and expected value count; ids 1, 32, 37, 42 and 47 are the five text
        // packages and each holds 71 values, one per entry of MakeData.TEXTS.
        int[][] packages = { {1, 71}, {32, 71}, {37, 71}, {42, 71}, {47, 71}, {5, 1}, {6, 16}, {7, 30}, {8, 6},
            {10, 21}, {11, 25}, {12, 10}, {14, 6}, {15, 53}, {16, 26}, {17, 4}, {18, 4}, {19, 4}, {20, 4},
            {21, 21}, {22, 16}, {23, 22}, {24, 6}, {25, 10}, {26, 2}, {27, 4}, {31, 5} };
        for (int i = 0; i < packages.length; i++) {
            StateDecoder dec = load(packages[i][0]);
            // Each package must end in phase 6 and hold exactly the number of values MakeData
            // builds for it; the message names the failing id.
            assertEquals("phase of " + packages[i][0], 6, dec.phase);
            assertEquals("values of " + packages[i][0], packages[i][1], dec.valueCount);
        }
    }

    @Test
    public void mainMenuPackageHoldsItsScreenAndSoftKeys() {
        StateDecoder menu = load(18);
        assertTrue(menu.getChild(0) instanceof WidgetContainer);
        assertTrue(menu.getChild(1) instanceof SelectionList);
        // Children 2 and 3 are the soft keys, and their frameStart values 4 and 6 are the action
        // bytes MakeData gives skl and skr in package 18.
        assertEquals(4, ((ToggleControl) menu.getChild(2)).frameStart);
        assertEquals(6, ((ToggleControl) menu.getChild(3)).frameStart);
    }

    @Test
    public void fontMeasuresText() {
        // Child 1 of package 8 is the white font built by MakeData.font.
        Font font = (Font) load(8).getChild(1);
        int one = font.stringWidth(TileMatchGame.toByteString("M"));
        assertTrue(one > 0);
        // Three glyphs must measure more than two single ones, so the width has to grow with the
        // text.
        assertTrue(font.stringWidth(TileMatchGame.toByteString("MMM")) > 2 * one);
        assertTrue(font.getHeight() > 0);
    }

    @Test
    public void tileImageDecodesToItsSize() {
        // Value 10 of package 15 is the first of the seven tile sheets, after the ten values that
        // precede them in MakeData.board.
        Frame tiles = ((SpriteSheet) load(15).getChild(10)).sheet;
        javax.microedition.lcdui.Image image = ((ImageAsset) tiles).image;
        assertEquals(tiles.width, image.getWidth());
        assertEquals(tiles.height, image.getHeight());
        assertTrue(image.getWidth() > 0);
    }

    @Test
    public void languageParentResolvesToTheCurrentLanguage() {
        byte saved = board.language;
        try {
            // Package 12 has only parent 1, which the loader maps to the current language, so it
            // is released first to make the next load map it again.
            board.releaseResource((byte) 12);
            // With en-US the mapping must give package 32, the English texts, by identity.
            assertSame(load(32).getChild(1), load(12).getChild(1));
            // Language 4 must map package 12 to package 37, the Spanish texts, and no longer to
            // 32.
            board.language = 4;
            board.releaseResource((byte) 12);
            Object spanish = load(12).getChild(1);
            assertSame(load(37).getChild(1), spanish);
            assertNotSame(load(32).getChild(1), spanish);
        } finally {
            // Restored in finally, so a failed assertion does not leave the other tests in Spanish
            // or with a stale package 12.
            board.language = saved;
            board.releaseResource((byte) 12);
        }
    }
}

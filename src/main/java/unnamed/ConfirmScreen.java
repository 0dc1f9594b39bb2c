/*
 * Prepares a confirmation-style menu screen when it loads. On screen 18 with status 0 it drops one
 * menu entry, then it optionally arms the cursor, resets the selection and runs the base loading.
 */
package unnamed;

public class ConfirmScreen extends GameScreen {

    public boolean autoRefresh;

    public ConfirmScreen(byte screenId, boolean refresh) {
        super(screenId);
        autoRefresh = refresh;
    }

    public void loadScreen() {
        // On screen 18 with status 0, item 6 takes the place of item 5
        if (screenId == 18) {
            // Item 6 moves into slot 5 and the count drops to 6, so the hidden item 5 can no
            // longer be reached in the list.
            int status = TileMatchGame.midlet.getStatus();
            if (status == 0) {
                SelectionList menu = (SelectionList) currentScreen;
                menu.getItem(5).setVisible(false);
                Sprite3 next = menu.getItem(6);
                menu.items[5] = next;
                menu.itemCount = 6;
                menu.getItem(5).setPosition((short) 0, (short) 75);
                menu.updateScrollHints();
                menu.updateArrows();
            }
        }

        if (autoRefresh) {
            ensureCursor();
            waitingForStart = true;
        }

        ((SelectionList) currentScreen).setSelectedIndex(0, false);
        super.loadScreen();
    }

    public final void flushPending() {
        
    }
}

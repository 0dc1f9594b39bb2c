/*
 * Menu screen that switches between a selection list and the entry opened from it, using page
 * transitions of the Board's PageFlipper. The state field drives it: 0 list shown, 1 waiting for
 * the cursor intro, 2 waiting for the outgoing transition, 3 waiting for the incoming one, 4 entry
 * shown. onCommand starts the sequence from 0 or 4. onEvent advances it when the cursor or the
 * flipper reaches the expected phase. init must run before any switch, because the swap reads the
 * texts and widgets it collects.
 */
package unnamed;

public final class MenuScreen extends ConfirmScreen {

    public int state;

    public ListMenu listMenu;

    public int selectedIndex;                          // index of the opened entry
    public ByteText titleText;                         // title restored with the list
    public ByteText helpText;                          // text restored at position 4 with the list
    public ByteText[] labelTexts = new ByteText[7];    // titles of the entries
    public Sprite3[] itemWidgets = new Sprite3[7];     // widgets shown for the entries

    public MenuScreen(byte screenId, boolean refresh) {
        super(screenId, refresh);
        state = 0;
        for (int i = 0; i < labelTexts.length; i++) {
            labelTexts[i] = null;
        }
        for (int i = 0; i < itemWidgets.length; i++) {
            itemWidgets[i] = null;
        }
    }

    public final void init() {
        super.init();
        // Dialog children 4, 5 and 6 are the list that hosts text entries, the list title and the
        // help text. Children 7 to 13 hold the entry titles and 14 to 20 the entry widgets, one
        // pair per entry.
        titleText = (ByteText) pendingDialog.getChild(5);
        helpText = (ByteText) pendingDialog.getChild(6);
        listMenu = (ListMenu) pendingDialog.getChild(4);
        listMenu.scrollToFocus();
        for (int i = 0; i < 7; i++) {
            labelTexts[i] = (ByteText) pendingDialog.getChild(7 + i);
            itemWidgets[i] = (Sprite3) pendingDialog.getChild(14 + i);
        }
    }

    public final void exit() {
        for (int i = 0; i < labelTexts.length; i++) {
            labelTexts[i] = null;
        }
        for (int i = 0; i < itemWidgets.length; i++) {
            itemWidgets[i] = null;
        }
        listMenu = null;
        titleText = null;
        helpText = null;
        super.exit();
    }

    public final boolean onCommand(Sprite3 source, int param) {
        if (param == 0) {
            PageFlipper flipper = ((Board) TileMatchGame.game.screen).getMenuController();
            byte startFrame = ((ToggleControl) source).frameStart;
            // From the list, a source whose frameStart is 4 opens the selected entry after the
            // cursor intro. From an open entry, frameStart 1 goes straight to the transition back.
            // Other commands in states 0 and 4 go to the base screen, and commands during a
            // transition return false.
            if (state == 0 && startFrame == 4) {
                TileMatchGame.game.screen.setCurrent(TileMatchGame.game.screen);
                cursor.startIntro();
                state = 1;
            } else if (state == 4 && startFrame == 1) {
                TileMatchGame.game.screen.setCurrent(TileMatchGame.game.screen);
                flipper.startTransition(1, -1);
                setFade(true);
                state = 2;
            } else if (state == 0 || state == 4) {
                return super.onCommand(source, param);
            }
        }
        return false;
    }

    /**
     * The state parameter shadows the field: the switch uses this.state, and the parameter is what
     * goes to super.onEvent.
     */
    public final void onEvent(int param, int state) {
        PageFlipper flipper = ((Board) TileMatchGame.game.screen).getMenuController();
        switch (this.state) {
            case 1: // cursor reached 600 -> start the transition
                // The transition begins once the cursor phase reaches 600.
                if (cursor.phase >= 600) {
                    flipper.startTransition(1, -1);
                    setFade(true);
                    this.state = 2;
                }
                break;
            case 2: // transition finished -> swap between the list and the opened entry
                if (flipper.phase == 1) {
                    flipper.startTransition(0, -1);
                    setFade(false);
                    boolean shown = currentScreen.visible;
                    ByteText title, help;
                    // If the list is still visible, the selected entry is opened; otherwise the
                    // list is restored.
                    if (shown) {
                        int faderIdx = ((SelectionList) currentScreen).selectedIndex;
                        selectedIndex = faderIdx;
                        title = new ByteText(labelTexts[faderIdx]);
                        help = new ByteText();
                        // A TextBox entry is shown inside listMenu by placing it as its first
                        // item; other entries are ListMenus made current directly.
                        if (itemWidgets[faderIdx] instanceof TextBox) {
                            listMenu.setVisible(true);
                            listMenu.items[0] = itemWidgets[faderIdx];
                            listMenu.scrollToFocus();
                            TileMatchGame.game.screen.setCurrent(listMenu);
                        } else {
                            ((ListMenu) itemWidgets[faderIdx]).scrollToFocus();
                            TileMatchGame.game.screen.setCurrent(itemWidgets[faderIdx]);
                        }
                        ((Board) TileMatchGame.game.screen).pen.reset();
                        invalidate();
                    } else {
                        // Back to the list: restore the saved texts
                        title = new ByteText(titleText);
                        help = new ByteText(helpText);
                        ((SelectionList) currentScreen).setSelectedIndex(0, false);
                        listMenu.setVisible(false);
                        TileMatchGame.game.screen.setCurrent(currentScreen);
                    }
                    // The list and the opened entry widget swap visibility, and the title at child
                    // 1 of level changes with them.
                    setSoftKeyText(4, help);
                    currentScreen.setVisible(!shown);
                    cursor.setVisible(!shown);
                    topItem.setPressed(!shown);
                    itemWidgets[selectedIndex].setVisible(shown);
                    ((TextBox) level.getChildAt(1)).setText(title);
                    this.state = 3;
                    break;
                }
                break;
            case 3: // second transition finished
                // The state after the incoming transition depends on which side is visible: 0 for
                // the list, 4 for an entry.
                if (flipper.phase == 1) {
                    if (currentScreen.visible) {
                        this.state = 0;
                    } else {
                        this.state = 4;
                    }
                }
                break;
            default:
                break;
        }
        super.onEvent(param, state);
    }
}

/*
 * Shows two high-score tables of five rows each in a menu screen, one table per entry of its
 * selection list. init collects ten text panels: the first five hold names and the next five hold
 * scores. updateItems fills them from the Board's tables for the selected mode and highlights the
 * Board's highlightRank row. loadScreen picks the starting entry from the game's mode and scrolls
 * the highlighted row into view; exit clears highlightRank and the panels.
 */
package unnamed;

public final class ItemMenuScreen extends GameScreen {

    public TextBox[] itemPanels = null;

    public ItemMenuScreen(byte screenId) {
        super(screenId);
    }

    public final boolean handleEvent(Sprite3 source, int eventType, int param) {
        // Event -127 with param 1 refills the panels.
        if (eventType == -127 && param == 1) {
            updateItems();
        }
        return super.handleEvent(source, eventType, param);
    }

    public final boolean handleSoftKeys(int keyCode, boolean pressed) {
        // Key 16 queues action 92 on press and is consumed.
        if (pressed && keyCode == 16) {
            queueAction(92);
            return true;
        }
        return super.handleSoftKeys(keyCode, pressed);
    }

    public final void exit() {
        ((Board) TileMatchGame.game.screen).highlightRank = -1;
        if (itemPanels != null) {
            for (int i = 0; i < 10; i++) {
                itemPanels[i] = null;
            }
            itemPanels = null;
        }
        super.exit();
    }

    public final void init() {
        itemPanels = new TextBox[10];
        for (int i = 0; i < 10; i++) {
            // Children 6 to 15 of the dialog become panels 0 to 9.
            itemPanels[i] = (TextBox) pendingDialog.getChild(6 + i);
        }
        super.init();
    }

    public final void loadScreen() {
        super.loadScreen();
        SelectionList menu = (SelectionList) currentScreen;
        menu.setSelectedIndex(0, true);

        Board board = (Board) TileMatchGame.game.screen;
        TileMatchGame owner = board.game;
        // A game in any mode other than 1 starts on entry 1; otherwise entry 0 stays selected and
        // the panels are filled directly.
        if (owner != null && owner.mode != 1) {
            menu.setSelectedIndex(1, false);
        } else {
            updateItems();
        }

        // Scrolling applies only when highlightRank is 3 or more.
        int next = board.highlightRank + 1;
        if (next > 0) {
            int over = next - 4;
            if (over >= 0) {
                // Scroll the list so the selected entry is visible
                WidgetContainer scroll = (WidgetContainer) 
                    pendingDialog.getChild(4);
                
                // Rows are 15 units tall. For example, highlightRank 4 gives next 5, over 1 and
                // offset 1 + (5 - 5) = 1, a 15-unit scroll.
                int offset = (next + 2 < 5) ?  
                    over + 2 : 
                    over + (5 - next);
                
                scroll.scrollBy((short) 0, (short) (offset * 15));
                
                ListMenu list = (ListMenu) (menu.getItem2(menu.selectedIndex)).self();
                list.updateScrollHints();
                list.updateArrows();
            }
        }
    }

    private void updateItems() {
        Board board = (Board) TileMatchGame.game.screen;
        // Entry 0 shows mode 1 and any other entry shows mode 2. Each mode owns five consecutive
        // slots of highScoreNames and highScores, so mode 2 reads indexes 5 to 9.
        int mode = ((SelectionList) currentScreen).selectedIndex == 0 ? 1 : 2;
        TileMatchGame owner = board.game;
        int selected = board.highlightRank;

        for (int i = 0; i < 5; i++) {
            ByteText name = new ByteText();
            name.assign(board.highScoreNames[i + (mode - 1) * 5]);
            short maxW = itemPanels[i].width;
            Font font = itemPanels[i].font;
            // Names that do not fit are shortened and end with '.'
            while (true) {
                // A name that is too wide first loses its trailing spaces. It then gets '.'
                // appended and loses the characters just before the dot until it fits, then any
                // spaces left before the dot. A name reduced to nothing becomes a single space
                // instead.
                if (font.stringWidth(name) <= maxW) {
                    break; 
                }
                
                int last = TileMatchGame.strlen(name.bytes);
                while (last > 0 && name.bytes[last - 1] == ' ') {
                    name.deleteAt(last - 1);
                    last--;
                }
                
                if (name.bytes[0] == 0) {
                    name.append(TileMatchGame.toByteString(" "));
                } else {
                    name.append(TileMatchGame.toByteString("."));
                    while (font.stringWidth(name) > maxW) {
                        int len = TileMatchGame.strlen(name.bytes);
                        name.deleteAt(len - 2);
                    }
                    
                    while (true) {
                        int tail = TileMatchGame.strlen(name.bytes) - 2;
                        if (name.bytes[tail] != ' ') {
                            break;
                        }
                        int pos = TileMatchGame.strlen(name.bytes) - 2;
                        name.deleteAt(pos);
                    }
                }
                break; 
            }
            itemPanels[i].setText(name);
            // The score goes into the matching panel five places later.
            ByteText quantity = new ByteText(board.highScores[i + (mode - 1) * 5]);
            itemPanels[i + 5].setText(quantity);
        }

        if (selected != -1 && owner != null) {
            // The highlighted row uses font child 2 of resource 8 when this table's mode is the
            // game's current mode, and font child 1 otherwise. The font is applied to the row item
            // at selected + 10 and to both of the row's panels.
            boolean active = mode == owner.mode;
            StateDecoder src = board.loadResource((byte) 8, true);
            Font font = active ? 
                (Font) src.getChild(2) : 
                (Font) src.getChild(1);

            TextBox box = (TextBox) 
                ((ListMenu) pendingDialog.getChild(5)).getItem(selected + 10);
            box.setFont(font);
            itemPanels[selected].setFont(font);
            itemPanels[selected + 5].setFont(font);
        }
    }
}

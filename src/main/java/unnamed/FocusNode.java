/*
 * Links screen nodes into a back chain through previous and handles the commands that unwind it.
 * Going back forwards the command to the previous node, or, at the start of the chain, makes this
 * node the scene's focus node and closes the current screen. removeFromFocus puts this node in
 * place of the pressed or previous node.
 */
package unnamed;

public class FocusNode extends WidgetContainer {
    public FocusNode previous;      // the screen to go back to

    public final boolean handleKey(Sprite3 m1, int cmd, int arg) {
        switch (cmd) {
            // Walks from m1 along previous links until it reaches this node, cutting each link and
            // asking the next node to detach the one just left; this node must be on m1's chain.
            case -117:
                FocusNode m = (FocusNode) m1;

                FocusNode walker;    // walks back along the previous screens
                while (m != this) {
                    FocusNode next = m.previous;
                    walker = m;
                    m = next;
                    walker.previous = null;
                    m.dispatch(walker, -119, -1);
                }
                return true;
            case -118:
                removeFromFocus();
                return true;

            case -119:
                m1.setOwner(null);
                return true;
            case -116:
                if (previous != null) {
                    setOwner(null);
                    previous.dispatch(m1, cmd, arg);
                    return true;
                }
                // With no earlier node, the scene's current focus chain is unwound back to this
                // node before this node takes focus.
                NavigableContainer e1 = TileMatchGame.game.screen;
                dispatch(e1.focusNode, -117, -1);
                e1.focusNode = this;
                e1.pressed = 0;
                TileMatchGame.closeScreen(-3);
                return true;

            default:
                return false;
        }
    }

    public final void removeFromFocus() {
        NavigableContainer scene = TileMatchGame.game.screen;
        byte phase = scene.pressed;
        // In phase 1 the scene's focus node is the one replaced; in any other phase it is the node
        // in previous.
        Sprite3 pressedKey = (phase == 1) ? scene.focusNode : previous;

        if (pressedKey != null) {
            Sprite3 owner = pressedKey;
            // Take over the previous screen's parent only if this node has none
            WidgetContainer scroll = (parent == null) ? owner.parent : null;

            // Phase 1 unwinds the focus chain to this node, and phase 2 detaches the old node; in
            // either case the parent was read above, before these steps.
            if (phase == 1) {
                dispatch(pressedKey, -117, -1);
                scene.focusNode = this;
            } else if (phase == 2) {
                pressedKey.setOwner(null);
            }
            if (scroll != null)
                setOwner(scroll);
        }
        scene.activeKey = 0;
        TileMatchGame.game.screen.setCurrent(this);
        scene.pressed = 0;
    }
}

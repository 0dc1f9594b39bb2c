/*
 * Full-screen canvas that turns device key codes into game events and forwards visibility changes
 * to the application's pause and start. It draws the game through a dirty-rectangle list held by
 * TileMatchGame.spriteCanvas. paint runs under TileMatchGame.lock: it merges the surface's pending
 * slots, renders the scene once per remaining slot with the clip narrowed to that slot, then
 * empties the list and clears framePending. tick is called with a timestamp; it repeats a held
 * key, advances the scene timer and sets framePending again, so tick and paint alternate through
 * that flag.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {

    // Set once the view rectangle has been loaded
    public boolean loaded;

    public GameCanvas() {
        // The two soft keys are matched against these codes in getGameAction and become -9996 and
        // -9997.
        softKeyCodes[0] = -6;
        softKeyCodes[1] = -7;
        // The renderer and the surface painted below are the same object as
        // TileMatchGame.spriteCanvas, seen through different types.
        screen = (LineRenderer) TileMatchGame.spriteCanvas; // Same persistence object
    }

    public final void hideNotify() {
        TileMatchGame.appInstance.pauseApp();
    }

    public final void showNotify() {
        TileMatchGame.appInstance.startApp();
    }

    // Screen dimensions
    public final int getWidth() { 
        // Reports a fixed 176 by 208 size regardless of the device.
        return 176;
    }
    
    public final int getHeight() {
        return 208;
    }

    // Soft key codes (Nokia-specific)
    public int[] softKeyCodes = new int[2];

    // Game renderer
    public LineRenderer screen;

    // View rectangle
    public short viewX;
    public short viewY;
    public short viewW;
    public short viewH;
    
    public long lastTickTime; // For tick timing

    // ===== Key mapping =====

    public final int getGameAction(int keyCode) {
        // Digits, '#', '*' and the codes 1, 2, 5, 6 and -12 pass through unchanged
        if ((keyCode < '0' || keyCode > '9') &&
            keyCode != '#' &&
            keyCode != '*' &&
            keyCode != 1 &&
            keyCode != 6 &&
            keyCode != 5 &&
            keyCode != 2 &&
            keyCode != -12) {
            // Codes -8 and 99999 also pass through unchanged; every other code goes through
            // soft-key and game-action mapping.
            if (keyCode != -8 && keyCode != 99999) {
                if (keyCode == softKeyCodes[0]) {
                    return -9996;
                }
                if (keyCode == softKeyCodes[1]) {
                    return -9997;
                }
                int action;
                try {
                    // An exception from the platform lookup yields Integer.MAX_VALUE.
                    action = super.getGameAction(keyCode);
                } catch (Exception e) {
                    action = Integer.MAX_VALUE;
                }
                // FIRE from key -5 is reported like the left soft key (-9996); FIRE from any other
                // key becomes 99999.
                if (action == Canvas.FIRE) {
                    if (keyCode != -5) {
                        return 99999;
                    }
                    return -9996;
                }
                // -10 is checked only after FIRE, so it becomes Integer.MAX_VALUE unless the
                // platform maps it to FIRE.
                if (keyCode == -10) {
                    return Integer.MAX_VALUE;
                }
                return action;
            }
        }
        return keyCode;
    }

    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Presses are sent with 0 and releases with 1 as the second onEvent argument.
        TileMatchGame.appInstance.onEvent(action, 0);
    }

    public final void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        TileMatchGame.appInstance.onEvent(action, 1);
    }

    // ===== Canvas paint =====

    public final void paint(Graphics graphics) {
        boolean found;
        synchronized (TileMatchGame.lock) {
            
            // Load view settings once
            if (!loaded) {
                short[] layout = TileMatchGame.spriteCanvas.layout;
                viewX = layout[0];
                viewY = layout[1];
                viewW = layout[2];
                viewH = layout[3];
                loaded = true;
            }

            // Set up renderer
            screen.setBounds(viewX, viewY, viewW, viewH);
            screen.graphics = graphics;

            Surface sprite = TileMatchGame.spriteCanvas;
            
            // An untiled surface repaints everything: the slot list is replaced by one rectangle
            // covering its full dims.
            if (!sprite.tiled) {

                // Reset to a single rectangle covering the full size
                sprite.usedSlots = 0;
                sprite.placeRect((short) 0, (short) 0, 
                    (short) sprite.dims[0], 
                    (short) sprite.dims[1]);
            }

            // Merge adjacent slots
            int[] areas = sprite.slotArea;

            // Each pair of slots is merged when their bounding box exceeds their summed areas by
            // no more than tolerance. For example, (0,0,10,10) and (10,0,10,10) give a 20 by 10
            // box of area 200 against 100 + 100, a waste of 0.
            for (int i = 0; i < sprite.usedSlots - 1; i++) {
                // Current slot
                short x1 = sprite.slotX[i];
                short y1 = sprite.slotY[i];
                short w1 = sprite.slotW[i];
                short h1 = sprite.slotH[i];

                for (int j = i + 1; j < sprite.usedSlots; j++) {
                    // Other slot
                    short x2 = sprite.slotX[j];
                    short y2 = sprite.slotY[j];
                    short w2 = sprite.slotW[j];
                    short h2 = sprite.slotH[j];

                    // Merge bounding box
                    short left = (x1 < x2) ? x1 : x2;
                    short top = (y1 < y2) ? y1 : y2;
                    
                    short right1 = (short)(x1 + w1);
                    short right2 = (short)(x2 + w2);
                    short right = (right1 > right2) ? right1 : right2;
                    
                    short newW = (short)(right - left);
                    
                    short bottom1 = (short)(y1 + h1);
                    short bottom2 = (short)(y2 + h2);
                    short bottom = (bottom1 > bottom2) ? bottom1 : bottom2;
                    
                    short newH = (short)(bottom - top);
                    
                    // Check area
                    int newArea = newW * newH;
                    // areas holds the stored area of each slot. After a merge it holds the
                    // bounding area, so later tests against the merged slot include its earlier
                    // waste.
                    int oldArea = areas[i] + areas[j];
                    
                    if (newArea - oldArea <= sprite.tolerance) {
                        // Merge succeeded
                        sprite.slotX[i] = left;
                        sprite.slotY[i] = top;
                        sprite.slotW[i] = newW;
                        sprite.slotH[i] = newH;
                        areas[i] = newArea;
                        
                        // Later slots shift down by one to close the gap left by slot j.
                        for (int k = j + 1; k < sprite.usedSlots; k++) {
                            sprite.slotX[k - 1] = sprite.slotX[k];
                            sprite.slotY[k - 1] = sprite.slotY[k];
                            sprite.slotW[k - 1] = sprite.slotW[k];
                            sprite.slotH[k - 1] = sprite.slotH[k];
                            areas[k - 1] = areas[k];
                        }
                        // Reload merged slot
                        x1 = sprite.slotX[i];
                        y1 = sprite.slotY[i];
                        w1 = sprite.slotW[i];
                        h1 = sprite.slotH[i];
                        sprite.usedSlots--;
                        // j steps back so the slot shifted into position j is also compared with
                        // the enlarged slot i.
                        j--;
                    }
                }
            }

            // focusSlot walks the slot list and is advanced before rendering, so during render it
            // points one past the slot being drawn.
            sprite.focusSlot = 0;
            // The clip fields before the loop are saved, so each slot is intersected with the same
            // original clip and the saved values are set again afterwards.
            short saveX = sprite.clipLeft;
            short saveY = sprite.clipTop;
            short saveW = sprite.clipWidth;
            short saveH = sprite.clipHeight;

            while (true) {
                if (sprite.focusSlot < sprite.usedSlots) {
                    int slotIndex = sprite.focusSlot;
                    short sx = sprite.slotX[slotIndex];
                    short sy = sprite.slotY[slotIndex];
                    int sw = sx + sprite.slotW[slotIndex];
                    int clipR = sprite.clipLeft + sprite.clipWidth;
                    int sh = sy + sprite.slotH[slotIndex];
                    int clipB = sprite.clipTop + sprite.clipHeight;

                    if (sx > sprite.clipLeft) {
                        sprite.clipLeft = sx;
                    }
                    if (sy > sprite.clipTop) {
                        sprite.clipTop = sy;
                    }

                    // right and bottom are compared as ints before being narrowed back to short.
                    int right = (sw < clipR) ? sw : clipR;
                    int bottom = (sh < clipB) ? sh : clipB;

                    sprite.clipWidth = (short)(right - sprite.clipLeft);
                    sprite.clipHeight = (short)(bottom - sprite.clipTop);

                    found = true;
                    sprite.focusSlot++;
                } else {
                    found = false;
                }

                if (!found) {
                    break;
                }

                // Set clip to overlap
                short oldX = sprite.clipLeft;
                short oldY = sprite.clipTop;
                short oldW = sprite.clipWidth;

                int intersectRight = saveX + saveW;
                int oldRight = oldX + oldW;
                int intersectBottom = saveY + saveH;
                int oldBottom = oldY + sprite.clipHeight;

                // The slot-narrowed clip is intersected again with the saved clip, and setBounds
                // receives the overlap; the saved values are passed back after render.
                short left = (saveX > oldX) ? saveX : oldX;
                short top = (saveY > oldY) ? saveY : oldY;
                int right = (intersectRight < oldRight) ? intersectRight : oldRight;
                int bottom = (intersectBottom < oldBottom) ? intersectBottom : oldBottom;

                sprite.setBounds(left, top, (short)(right - left), (short)(bottom - top));
                TileMatchGame.game.screen.render(sprite);
                sprite.setBounds(saveX, saveY, saveW, saveH);
            }

            // Resetting focusSlot to -1 and usedSlots to 0 leaves an empty dirty list for the next
            // frame.
            sprite.focusSlot = -1;
            sprite.usedSlots = 0;
        }

        // Cleared outside the lock; tick sets it again.
        TileMatchGame.framePending = false;
    }
    
    public static void pressKey(int keyCode) {
        // mapKey returning 0 means the key has no button. A press for the button that is already
        // active is ignored, so a held key is not pressed twice.
        int button = TileMatchGame.mapKey(keyCode);
        if (button != 0 && TileMatchGame.engine.activeKey != button) {
            TileMatchGame.engine.pressKey(button, false);
        }
    }

    public static void releaseKey(int keyCode) {
        int button = TileMatchGame.mapKey(keyCode);
        if (button != 0) {
            // The second argument true marks the call as a release.
            TileMatchGame.engine.pressKey(button, true);
        }
    }

    /**
     * Timer tick: repeats the held key on the scene and advances the scene timer.
     */
    public final void tick(long timestamp) {
        NavigableContainer input = TileMatchGame.game.screen;
        int total = (int) timestamp;
        // On the first tick lastTickTime is 0, so delta is the whole timestamp.
        int delta = (int) (timestamp - lastTickTime);
        int key = input.activeKey;

        if (key != 0) {
            // 0x7fffffff marks a key that has just become active. The counter then starts at -350,
            // so the first repeat waits until it passes 150, more than 500 time units in all.
            // Later repeats come each time it passes 150 again from 0.
            if (input.pendingTime == 0x7fffffff) {
                input.pendingTime = -0x15e;
            } else {
                input.pendingTime += delta;
                if (input.pendingTime > 0x96) {
                    int keyCode = key;
                    // A non-zero keyBindings entry replaces the held key before it is dispatched
                    // to the current widget with event -120.
                    if (input.keyBindings[keyCode] != 0) {
                        keyCode = input.keyBindings[keyCode];
                    }
                    input.currentWidget.dispatch(
                        input.currentWidget, -0x78, keyCode);
                    input.pendingTime = 0;
                }
            }
        }

        // The scene timer gets the absolute timestamp, truncated to int, and the elapsed delta.
        input.timer.onEvent(total, delta);
        lastTickTime = timestamp;
        TileMatchGame.framePending = true;
    }
}

package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas (not served by any registry): a MIDP 2.0 Canvas
 * that is always full screen. Only what the game uses is here.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Unlike Nokia's FullCanvas, addCommand does not throw IllegalStateException here.
     */
    protected FullCanvas() {
        super();
        setFullScreenMode(true);
    }
}

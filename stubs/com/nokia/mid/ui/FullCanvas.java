/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves. It is not Nokia's code: only what this program needs, a Canvas that fills the whole
 * screen, so the game runs in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas with no title, ticker or command area: it puts itself in full-screen mode.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Nokia's class also declares soft-key codes, absent here.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

/*
 * Stand-in for Nokia's UI API FullCanvas, which no package registry serves. It is not Nokia's
 * code: only what SanguoCanvas uses of it, a Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

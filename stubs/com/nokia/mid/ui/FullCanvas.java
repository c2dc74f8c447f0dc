/*
 * Stand-in for the Nokia UI API's FullCanvas, a device API that no registry serves: a Canvas
 * that takes the whole screen. Like the keypad of a Nokia phone, it reports the keys 2, 4, 6
 * and 8 as the game actions UP, LEFT, RIGHT and DOWN.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            default:
                return super.getGameAction(keyCode);
        }
    }
}

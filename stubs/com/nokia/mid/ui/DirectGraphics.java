package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the mirrored
 * image draw that the game calls.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}

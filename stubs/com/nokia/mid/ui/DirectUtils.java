package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: its DirectGraphics draws
 * through the MIDP Graphics it wraps, mirrored with Sprite.TRANS_MIRROR for FLIP_HORIZONTAL.
 */
public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}

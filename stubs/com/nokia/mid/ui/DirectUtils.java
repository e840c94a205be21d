// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
// DirectGraphics that draws flipped images through MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Rotation bits in manipulation are ignored here, unlike Nokia's, which rotates.
                int transform = Sprite.TRANS_NONE;
                boolean horizontal = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean vertical = (manipulation & FLIP_VERTICAL) != 0;
                if (horizontal && vertical) {
                    transform = Sprite.TRANS_ROT180;
                } else if (horizontal) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (vertical) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}

package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * A region of the sprite sheet. setPosition draws it at x,y and does not store them.
 */
public final class Frame {

    public int left,
               top,
               width,
               height,
               transform;

    public Frame() {
    }

    // remaps the frame rectangle into the coordinates of the transformed sheet
    public final void setTransform(int trans) {
        transform = trans;
        // MIRROR flips left across the sheet width. On a 100-wide sheet, left=10 with width 20
        // becomes left=70.
        if (transform == Sprite.TRANS_MIRROR) {
            left = SpriteSheet.width - left - width;
        }
        // Rotations (ROT270, ROT90) swap width and height first, so the offsets below use the
        // already swapped sizes.
        if (transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_ROT90) {
            int swap = width;
            width = height;
            height = swap;
            if (transform == Sprite.TRANS_ROT270) {
                int tmp = left;
                left = top;
                top = SpriteSheet.width - tmp - height;
            } else {
                int tmp = left;
                left = SpriteSheet.height - top - width;
                top = tmp;
            }
        }
    }

    public final Rect getRect() {
        return new Rect(this.left,
            this.top,
            this.width,
            this.height
        );
    }
    
    public final void setPosition(int x, int y) {
        SpriteSheet.drawRegion(x, y, this);
    }

}

package unnamed;

/**
 * A region of the sprite sheet. setPosition draws it at x,y and does not store them.
 */
public final class Frame {

    public int left,
               top,
               width,
               height;

    public Frame() {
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

/*
 * Holds one frame rectangle of the sprite sheet along with its MIDP transform, and can remap the
 * rectangle into the transformed sheet's coordinates.
 */
package unnamed;

public final class SpriteFrame {

    public int x, y, width, height, transform;

    // remaps the frame rectangle into the coordinates of the transformed sheet
    public final void setTransform(int trans) {
        transform = trans;
        if (transform == 2) {
            // For a mirror on a 100 px wide sheet, x=10 with w=30 becomes 100-10-30 = 60.
            x = SpriteSheet.width - x - width;
        }
        // Calling the method twice remaps the rectangle twice.
        if (transform == 6 || transform == 5) {
            int swap = width;
            width = height;
            height = swap;
            if (transform == 6) {
                int tmp = x;
                x = y;
                // For rot270 with x=10, y=20, w=30, h=40 on a 100 px wide sheet, the result is
                // w=40, h=30, x=20, y=100-10-30 = 60.
                y = SpriteSheet.width - tmp - height;
            } else {
                int tmp = x;
                x = SpriteSheet.height - y - width;
                y = tmp;
            }
        }
    }

    public final void draw(int x, int y) {
        SpriteSheet.drawFrame(x, y, this);
    }

    public final Rect toRect() {
        return new Rect(x, y, width, height);
    }
}

/*
 * Static drawing helpers on GameCanvas.graphics: placing a sprite frame with optional anchor
 * adjustment, drawing an image if it is not null, and drawing coloured text through BitmapFont
 * while keeping the previous colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

    /**
     * Without an anchor, x and y are the frame's top-left corner.
     */
    public static final void placeSprite(Frame frame, int x, int y) {
        if (frame != null) {
            frame.setPosition(x, y);
        }
    }

    /**
     * A 12-wide frame with HCENTER at x=50 is drawn at 44. Unlike BitmapFont, this handles
     * VCENTER.
     */
    public static final void placeSprite(Frame frame, int x, int y, int anchor) {
        if (frame == null) {
            return;
        }

        Rect rect = frame.getRect();
        
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= rect.width  >> 1;

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= rect.width;

        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            y -= rect.height >> 1;

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= rect.height;

        frame.setPosition(x, y);
    }

    public static final void drawImage(Image img, int x, int y, int anchor) {
        if (img != null) {
            GameCanvas.graphics.drawImage(img, x, y, anchor);
        }
    }

    public static final void drawText(String text, int x, int y, int color, int anchor) {
        // The caller's colour is restored after drawing.
        int gcolor = GameCanvas.graphics.getColor();

        GameCanvas.graphics.setColor(color);
        BitmapFont.drawText(GameCanvas.graphics, text, x, y, anchor);
        GameCanvas.graphics.setColor(gcolor);
    }
}

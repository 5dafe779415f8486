/*
 * Loads a sprite sheet into static state: a frame table from name.txt and four transformed Sprites
 * built over name.png. A frame is drawn by clipping to its size and placing the whole transformed
 * sheet so that the frame's region falls at the target point. Constructing a new sheet replaces
 * all of this state, so it must happen before getFrame or drawRegion is used.
 */
package unnamed;

import gamelib.GameLib;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

    public static Hashtable frames = new Hashtable();
    public static Sprite sprite, spriteRot270, spriteRot90, spriteMirror;
    public static Graphics graphics;
    public static int width, height;

    public SpriteSheet(String name) throws IOException {
        // Clearing the table first leaves only the new sheet's frame names.
        frames.clear();
        graphics = GameCanvas.graphics;

        DataInputStream stream = new DataInputStream(GameLib.getResource(name + ".txt"));
        String line;
        try {
            // Each line is name;left;top;width;height. Reading stops at null or at EOFException. A
            // malformed number or a line with too few fields throws out of the constructor.
            while ((line = Config.readLine(stream, false)) != null) {
                String[] parts = Config.split(line, ';');
                int[] frameData = new int[4];
                frameData[0] = Integer.parseInt(parts[1]);
                frameData[1] = Integer.parseInt(parts[2]);
                frameData[2] = Integer.parseInt(parts[3]);
                frameData[3] = Integer.parseInt(parts[4]);
                frames.put(parts[0], frameData);
            }
        } catch (EOFException e) {
        }
        stream.close();
        System.gc();

        Image img = Image.createImage(name + ".png");
        // Four Sprites share the image, each with a fixed MIDP transform. Drawing never changes a
        // transform.
        sprite = new Sprite(img);
        spriteRot270 = new Sprite(img);
        spriteRot270.setTransform(Sprite.TRANS_ROT270);
        spriteRot90 = new Sprite(img);
        spriteRot90.setTransform(Sprite.TRANS_ROT90);
        spriteMirror = new Sprite(img);
        spriteMirror.setTransform(Sprite.TRANS_MIRROR);

        // These are the untransformed image size, which Frame.setTransform uses to remap
        // frames.
        width = sprite.getWidth();
        height = sprite.getHeight();
    }

    public static final void drawRegion(int x, int y, Frame frame) {
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();
        // clipRect intersects with the caller's clip, and the saved clip is restored at the end.
        graphics.clipRect(x, y, frame.width, frame.height);
        if (frame.transform == Sprite.TRANS_NONE) {
            // A frame with left 32 and top 16 drawn at (100,50) places the sheet at (68,34), so
            // the frame's pixels land at (100,50).
            sprite.setPosition(x - frame.left, y - frame.top);
            sprite.paint(graphics);
        } else if (frame.transform == Sprite.TRANS_ROT270) {
            spriteRot270.setPosition(x - frame.left, y - frame.top);
            spriteRot270.paint(graphics);
        } else if (frame.transform == Sprite.TRANS_ROT90) {
            spriteRot90.setPosition(x - frame.left, y - frame.top);
            spriteRot90.paint(graphics);
        } else if (frame.transform == Sprite.TRANS_MIRROR) {
            spriteMirror.setPosition(x - frame.left, y - frame.top);
            spriteMirror.paint(graphics);
        }
        // Any other transform value draws nothing, but the clip is still restored.
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public static final Frame getFrame(String name) {
        int transform = Sprite.TRANS_NONE;
        int nameLen = name.length();
        // The _dn and _mr suffixes select ROT90 and MIRROR. The lookup uses the name without the
        // suffix, and null is returned for unknown names.
        if (name.endsWith("_dn")) {
            // getFrame never produces ROT270, only none, ROT90 or MIRROR.
            nameLen -= 3;
            transform = Sprite.TRANS_ROT90;
        }
        if (name.endsWith("_mr")) {
            nameLen -= 3;
            transform = Sprite.TRANS_MIRROR;
        }
        Frame frame = new Frame();
        int[] data = (int[]) frames.get(name.substring(0, nameLen));
        if (data == null) {
            return null;
        }
        frame.left = data[0];
        frame.top = data[1];
        frame.width = data[2];
        frame.height = data[3];
        frame.setTransform(transform);
        return frame;
    }
}

/*
 * Draws text either with the platform default font (a black outline of eight offset copies, then a
 * red fill) or with up to three bitmap fonts. Each bitmap font is a PNG strip plus a table holding
 * a glyph count, a spacing byte, then a character string and a width for each glyph. The widths
 * are summed into x offsets within the strip. To draw a glyph, drawText clips to that glyph's
 * cell, draws the whole strip shifted left so the glyph lands at the pen, then restores the saved
 * clip. Sets are searched in load order and the first match wins. useSystemFont must be decided
 * before load.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
    
    private static Image[]   fontImages;

    /**
     * charOffsets[i][a] is the x of glyph a inside strip i. Entry 0 is 0 and the extra last entry
     * is the strip's total width.
     */
    private static int[][]   charOffsets;

    private static byte[][]  charWidths;
    
    /**
     * The concatenated glyph strings of each set. The position of a character in this string is
     * used as its glyph index.
     */
    private static String[] charSets;

    /**
     * There is one spacing for all sets, and each table read overwrites it, so the last set loaded
     * decides it.
     */
    private static int spacing    = 0;

    /**
     * drawText and getWidth search only sets 0 to loadedCount-1.
     */
    private static int loadedCount = 0;

    public static boolean useSystemFont = false;

    public static void load(MIDlet midlet, String path) {
        if(useSystemFont) return;

        loadedCount = 0;
        charSets = new String[3];
        fontImages = new Image[3];
        charOffsets = new int[3][];
        charWidths = new byte[3][];
        
        for(int i = 0; i < fontImages.length; i++) {
            try {
                fontImages[i] = Image.createImage(path + "font_" + i + ".png");

                StringBuffer buffer = new StringBuffer();
                DataInputStream stream = new DataInputStream(midlet.getClass(
                ).getResourceAsStream(path + "font_" + i + ".dat"));

                try {
                    // The count is a signed byte, so a set holds at most 127 glyphs.
                    byte size = stream.readByte();
                    spacing   = stream.readByte();

                    charOffsets[i] = new int[size + 1];
                    charWidths[i] = new byte[size + 1];

                    for (int a = 0; a < size; a++) {
                        buffer.append(stream.readUTF());
                        
                        charWidths[i][a] = stream.readByte();
                        // Running offsets. Widths 5 and 3 give offsets 0, 5, 8.
                        charOffsets[i][a + 1] = charOffsets[i][a] + charWidths[i][a];
                    }

                    // Counted only when the whole table was read without an exception.
                    loadedCount++;
                } catch(Exception e) {}
        
            
                // Whatever glyphs were read are kept, even if the table stopped partway.
                charSets[i] = buffer.toString();
                stream.close();
            } catch(Exception e) {}
        }
    }
    
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        if(useSystemFont) {
            try {
                graphics.setColor(0x000000);
                graphics.drawString(text, x - 1, y, anchor);
                graphics.drawString(text, x - 1, y - 1, anchor);
                graphics.drawString(text, x, y - 1, anchor);
                graphics.drawString(text, x + 1, y - 1, anchor);
                graphics.drawString(text, x + 1, y, anchor);
                graphics.drawString(text, x + 1, y + 1, anchor);
                graphics.drawString(text, x, y + 1, anchor);
                graphics.drawString(text, x - 1, y + 1, anchor);

                graphics.setColor(0xCC0022);
                graphics.drawString(text, x, y, anchor);
            } catch(Exception e) {}

            return;
        }

        if(fontImages == null) return;

        // The clip is read from GameCanvas.graphics, not from the graphics argument, and is
        // restored after every glyph because clipRect narrows it.
        int clipX = GameCanvas.graphics.getClipX();
        int clipY = GameCanvas.graphics.getClipY();
        int clipW = GameCanvas.graphics.getClipWidth();
        int clipH = GameCanvas.graphics.getClipHeight();

        // Width 40 with HCENTER at x=100 starts drawing at 80. BASELINE is treated as a vertical
        // centre, and VCENTER is not handled.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= getWidth(text) >> 1;

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= getWidth(text);

        if ((anchor & Graphics.BASELINE) == Graphics.BASELINE)
            y -= getHeight() >> 1;
        
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= getHeight();
        
        int solvedX = x;

        for(int i = 0; i < text.length(); i++) {
            if(text.charAt(i) != ' ') {
                for(int f = 0; f < loadedCount; f++) {
                    int charPos;

                    // A character found in no set draws nothing and does not move the pen.
                    if((charPos = charSets[f].indexOf(text.charAt(i))) != -1) {			
                        graphics.clipRect(solvedX, y, 
                            charWidths[f][charPos], 
                            fontImages[f].getHeight()
                        );

                        // A glyph at offset 5 with the pen at 50 puts the strip at 45, so that
                        // glyph lands at the pen inside the clip.
                        graphics.drawImage(fontImages[f], solvedX - charOffsets[f][charPos], y, Graphics.LEFT|Graphics.TOP);

                        graphics.setClip(clipX, clipY, clipW, clipH); 
                        
                        solvedX += charWidths[f][charPos] + spacing;

                        break;
                    }
                }
            } else {
                // A space advances by the width of glyph 0 of set 0 plus spacing.
                solvedX += charWidths[0][0] + spacing;
            }
        }
    }
    
    public static int getHeight() {
        if(useSystemFont) return Font.getDefaultFont().getHeight();
        
        // Uses set 0's strip height, so set 0 must have loaded.
        return fontImages[0].getHeight();
    }

    /**
     * Uses the same advance rules as drawText, including the spacing added after the last
     * character.
     */
    public static int getWidth(String text) {
        if(useSystemFont) return Font.getDefaultFont().stringWidth(text);

        int width = 0;

        for(int i = 0; i < text.length(); i++) {
            if(text.charAt(i) != ' ')  {
                int charPos;

                for(int f = 0; f < loadedCount; f++) {
                    if((charPos = charSets[f].indexOf(text.charAt(i))) != -1) {
                        width += charWidths[f][charPos] + spacing;

                        break;
                    }
                }
            } else {
                width += charWidths[0][0] + spacing;
            }
        }

        return width;
    }
}

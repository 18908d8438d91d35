import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pixel font of the printable ASCII characters. The resource holds the glyph height, then for
 * each character from the space on its width and one byte per glyph row (bit 7 the leftmost
 * pixel). Glyphs are drawn white with a black shadow one pixel right and down.
 */
public class BitmapFont {
    public int lineHeight;
    /** A name cell of the text input is 2 * cellRadius + 1 pixels wide. */
    public int cellRadius;
    private int[] widths;
    private Image[] glyphs;

    public BitmapFont(String path) {
        try {
            DataInputStream in = new DataInputStream(BitmapFont.class.getResourceAsStream(path));
            lineHeight = in.readByte();
            widths = new int[in.readByte()];
            glyphs = new Image[widths.length];
            for (int c = 0; c < widths.length; ++c) {
                widths[c] = in.readByte();
                cellRadius = Math.max(cellRadius, widths[c] >> 1);
                int w = widths[c] + 1;
                int[] argb = new int[w * (lineHeight + 1)];
                for (int row = 0; row < lineHeight; ++row) {
                    int bits = in.readByte();
                    for (int col = 0; col < widths[c]; ++col) {
                        if ((bits << col & 0x80) != 0) {
                            argb[row * w + col] = 0xFFFFFFFF;
                            if (argb[(row + 1) * w + col + 1] == 0) {
                                argb[(row + 1) * w + col + 1] = 0xFF000000;
                            }
                        }
                    }
                }
                glyphs[c] = Image.createRGBImage(argb, w, lineHeight + 1, true);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    private int index(char c) {
        return c >= 32 && c - 32 < widths.length ? c - 32 : '?' - 32;
    }

    public int charWidth(char c) {
        return widths[index(c)] + 1;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = s.length(); i-- != 0;) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    /**
     * anchor is TOP with LEFT, HCENTER or RIGHT.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        for (int i = 0; i < s.length(); ++i) {
            g.drawImage(glyphs[index(s.charAt(i))], x, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth(s.charAt(i));
        }
    }

    /**
     * Splits text into lines no wider than width, breaking at line breaks and spaces. A word wider
     * than width gets a line of its own.
     */
    public String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int word = start;
            while (word < end) {
                int space = text.indexOf(' ', word);
                if (space < 0 || space > end) {
                    space = end;
                }
                String next = line.length() == 0 ? text.substring(word, space) : line + " " + text.substring(word, space);
                if (line.length() > 0 && stringWidth(next) > width) {
                    lines.addElement(line);
                    line = text.substring(word, space);
                } else {
                    line = next;
                }
                word = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font. No font image ships, so it draws with a device font, with spacing extra
 * pixels after every character and below every line.
 */
public final class BitmapFont {
    public final Font font;
    // Extra pixels after each character and below each line; run() widens it on larger screens.
    public int spacing;
    // Pixels of the device font below its baseline.
    public int descent;

    public BitmapFont(Font font) {
        this.font = font;
        spacing = 1;
        descent = font.getHeight() - font.getBaselinePosition();
    }

    // Height of one line, spacing included.
    public int getHeight() {
        return font.getHeight() + spacing;
    }

    public int charWidth(char c) {
        return font.charWidth(c) + spacing;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    // Draws in the current colour; anchor as Graphics.drawString takes it.
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // The width counts the spacing after the last character too, so centring includes it.
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            // BOTTOM lifts the text by the full line, spacing included.
            y -= getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            // Characters are drawn TOP-anchored, so a baseline anchor is turned into a top by the
            // font's baseline position.
            y -= font.getBaselinePosition();
        }
        g.setFont(font);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // One character at a time, so spacing goes between them; Graphics.drawString would not
            // add it.
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth(c);
        }
    }
}

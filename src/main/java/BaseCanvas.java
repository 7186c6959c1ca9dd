import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the game draws on, with its translucent fills and the mapping of device
 * key codes to the standard ones (-1..-7) that GameScreen.keyPressed folds into digits.
 */
public abstract class BaseCanvas extends Canvas {
    // The canvas whose game actions mapKey reads.
    private static BaseCanvas current;

    public BaseCanvas() {
        setFullScreenMode(true);
        // mapKey asks the most recently created canvas for game actions. Before any canvas exists,
        // a code outside -7..57 fails here.
        current = this;
    }

    /**
     * A code that is not a digit, '*', '#' or one of -1..-7 is taken by its game action: up -1,
     * down -2, left -3, right -4, fire -5; any other stays as it is. A code the device does not
     * know throws, and the caller keeps it.
     */
    public static int mapKey(int keyCode) {
        // The whole range passes unchanged: -7..-1 are already standard, digits are 48..57, '*' is
        // 42 and '#' is 35.
        if (keyCode >= -7 && keyCode <= 57) {
            return keyCode;
        }
        switch (current.getGameAction(keyCode)) {
            case UP:
                return -1;
            case DOWN:
                return -2;
            case LEFT:
                return -3;
            case RIGHT:
                return -4;
            case FIRE:
                return -5;
        }
        return keyCode;
    }

    // Fills the area with color at the given alpha (0..255) over what is drawn.
    public static void fillTranslucent(Graphics g, int x, int y, int width, int height, int color, int alpha) {
        fill(g, x, y, width, height, color, alpha, false);
    }

    // Like fillTranslucent, but shaded: clear at the top, growing to the given alpha at the bottom.
    public static void fillShaded(Graphics g, int x, int y, int width, int height, int color, int alpha) {
        fill(g, x, y, width, height, color, alpha, true);
    }

    private static void fill(Graphics g, int x, int y, int width, int height, int color, int alpha, boolean shaded) {
        // An empty area draws nothing, which also keeps height from dividing by zero.
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] row = new int[width];
        for (int i = 0; i < height; i++) {
            // A flat fill builds its row once and reuses it; a shaded one rebuilds it for every
            // line.
            if (i == 0 || shaded) {
                // Shaded alpha climbs by row: alpha 128 over 4 rows gives 32, 64, 96, 128.
                int argb = (shaded ? alpha * (i + 1) / height : alpha) << 24 | color & 0xFFFFFF;
                for (int j = 0; j < width; j++) {
                    row[j] = argb;
                }
            }
            g.drawRGB(row, 0, width, x, y + i, width, 1, true);
        }
    }
}

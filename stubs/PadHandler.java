// Stand-in for an outside service's second layer (a promotion screen) that the game lets paint over
// everything and take the keys first; the game never opens it. It shows nothing and hands every key on.
public final class PadHandler {
    public static void init(javax.microedition.lcdui.Canvas canvas, Object font) {
    }

    public static boolean paint(javax.microedition.lcdui.Graphics g) {
        return false;
    }

    public static boolean handleKeyPressed(int keyCode) {
        return false;
    }

    public static boolean handleKeyReleased() {
        return false;
    }
}

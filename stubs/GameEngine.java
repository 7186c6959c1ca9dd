// Stand-in for an outside service's layer (an ad or promotion screen) that the game lets paint over
// everything, take the keys first and answer at start-up. It shows nothing, hands every key on,
// never asks to exit or to open the menu, and counts as run once begun.
public final class GameEngine {
    public static Object activeDialog;
    public static long delay;
    public static boolean pointerEnabled;
    private static boolean begun;

    public static void init(javax.microedition.lcdui.Canvas canvas, Object font) {
    }

    public static boolean checkResume(boolean resume) {
        return resume;
    }

    public static boolean shouldExit() {
        return false;
    }

    public static boolean shouldOpenMenu(boolean menuUp) {
        return false;
    }

    public static boolean isBusy() {
        return false;
    }

    public static void begin() {
        begun = true;
    }

    public static boolean isActive() {
        return begun;
    }

    public static boolean isFinished() {
        return true;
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

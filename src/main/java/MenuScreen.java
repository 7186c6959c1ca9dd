/**
 * What the records screen of the main menu shares with GameScreen.buildMessages: the font and the
 * width that the records lines are wrapped to (both set by GameContext.initialize), and the name
 * of the last entry read, the player's own, which initialize writes at the end of the records.
 */
public final class MenuScreen {
    public static BitmapFont font;
    /**
     * Set by GameContext.initialize to the screen width less 8, leaving 4 pixels each side.
     */
    public static int lineWidth;
    public static String lastEntry;
}

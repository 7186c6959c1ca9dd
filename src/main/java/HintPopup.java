// Pops a hint over the game: the lines of row n of the talk table "tlk" for hint n (1 the player,
// 2 another side has taken the table, 3 a won game, 4 a lost one), drawn as the screen's text
// panel (cachedImage), which paintFrame shows centred until a key or a tap on it closes it.
public final class HintPopup {
    // The screen the hints pop over; null until attach().
    public static GameScreen canvas;
    // The hint texts, a row of lines for each hint; null until load().
    public static String[][] content;

    public static void attach(GameScreen screen) {
        canvas = screen;
    }

    public static void load() {
        content = Resources.textReader.getTable("tlk");
    }

    /**
     * Before attach() or load(), or for a hint beyond the table, the call throws and cachedImage
     * keeps the panel it had.
     */
    public static void show(int hint) {
        try {
            // A new hint replaces the panel already shown.
            canvas.cachedImage = canvas.renderTextImage(content[hint], GameContext.font);
        } catch (Exception e) {
            // a hint with no text pops nothing
        }
    }
}

import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet {
    public static NET_Lizard instance;
    public static GameScreen screen;
    /**
     * Both fields hold the same screen.
     */
    public static GameScreen game;

    public NET_Lizard() {
        // Kept for quit() and for reading the MIDlet properties in Link.
        instance = this;
    }

    public final void startApp() {
        // The screen is created once; a later start is the return from a pause.
        if (game == null) {
            game = new GameScreen();
            screen = game;
            game.startGame();
            return;
        }
        // The screen is still current: setting it again would make the emulator call hideNotify
        // after showNotify and leave the hide counted.
        GameScreen.suspended = false;
        game.showNotify();
    }

    public final void pauseApp() {
        GameScreen.suspended = true;
        if (game != null) {
            game.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        // Ending the loop lets run() save the settings and the game before it quits.
        if (game != null) {
            game.running = false;
        }
    }

    public static void quit() {
        // notifyDestroyed does not call destroyApp, so this does not end the game loop.
        instance.notifyDestroyed();
    }

    // Draws a frame before the blocking creation of the sound player.
    public final void preparePlayback() {
        screen.repaint();
        screen.serviceRepaints();
    }
}

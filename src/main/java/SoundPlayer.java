import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// The game's sounds over MMAPI. Sound id n is the WAV resource /n.wav and a named sound /name.wav;
// ids below GameScreen.musicId are effects, ids from it on are music and loop. One plays at a time.
public final class SoundPlayer {
    // The player of the sound started last; null before the first sound and after close().
    public static Player player;
    private static Class owner = SoundPlayer.class;

    // Resources are read through the MIDlet's class, as MIDP finds them in the suite's jar.
    public static void init(MIDlet midlet) {
        owner = midlet.getClass();
    }

    public static void play(int id) {
        start("/" + id + ".wav", id >= GameScreen.musicId);
    }

    public static void play(String name) {
        start("/" + name + ".wav", false);
    }

    private static void start(String file, boolean loop) {
        // Closing first keeps one sound at a time: the last one stops even when the new one then
        // fails to start.
        close();
        try {
            InputStream in = owner.getResourceAsStream(file);
            Player p = Manager.createPlayer(in, "audio/x-wav");
            if (loop) {
                // A loop count of -1 repeats the music until stop() or close().
                p.setLoopCount(-1);
            }
            p.start();
            // Set only after start() returned, so a sound that fails leaves player null.
            player = p;
        } catch (Throwable e) {
            // no sound device or no such sound: the game goes on silent
        }
    }

    public static void stop() {
        try {
            // With player null the NullPointerException is swallowed like any other failure.
            player.stop();
        } catch (Throwable e) {
        }
    }

    public static void close() {
        try {
            player.close();
        } catch (Throwable e) {
        }
        player = null;
    }
}

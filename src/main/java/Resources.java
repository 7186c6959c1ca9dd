import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * What the game keeps outside GameScreen: the text reader, the saved bytes (data, in the store
 * storePrefix + "d") and the settings bytes (settings, in storePrefix + "m"), the options the
 * settings hold, and the image helpers.
 */
public final class Resources {
    public static final TextReader textReader = new TextReader();
    // The saved game (1024 bytes a slot, the second for the three-player game) and the records.
    public static byte[] data;
    public static int dataSize;
    // Bytes 0-5 are packed from the options below; GameScreen keeps 11 (players) and 15 (link).
    public static byte[] settings = new byte[16];
    public static boolean soundEnabled = true;
    public static boolean effectsOn = true;
    public static boolean vibrationOn = true;
    public static boolean hintsEnabled = true;
    public static int level = 1;
    public static int maxLevel = 1;
    // The level being played, -1 while none is: run() sets up a level only from 0 on.
    public static int currentLevel = -1;
    public static int lastPlayedLevel;
    // 1 while a saved game is in progress, 0 once it has ended or a new one is asked for.
    public static int lastSaveMode;
    // Ticks since the last key; handleInput and a new level set it to 0.
    public static int idleTicks;
    // Set when a finished game may be kept as a replay.
    public static boolean recordReplay;
    // Set by run() once the texts are read, before the stores are.
    public static boolean initialized;
    // Cleared, no record store is written.
    public static boolean saveEnabled = true;

    // Reads the stores once; later calls keep what is in memory.
    public static void load() {
        if (data != null) {
            return;
        }
        // A record shorter than saveSize leaves the rest zero; a longer one is cut to it.
        data = loadRecord(GameScreen.storePrefix + "d", new byte[GameScreen.saveSize], false);
        dataSize = data.length;
        // Packed first, so with no settings store the bytes unpacked below are the defaults again.
        packSettings();
        // A shorter settings record keeps the packed bytes past its end.
        settings = loadRecord(GameScreen.storePrefix + "m", settings, false);
        soundEnabled = settings[0] > 0;
        effectsOn = settings[1] > 0;
        vibrationOn = settings[2] > 0;
        hintsEnabled = settings[3] > 0;
        // Level and maxLevel pass through a signed byte, so they keep their value only within
        // 0..127.
        level = settings[4];
        maxLevel = settings[5];
    }

    private static void packSettings() {
        settings[0] = (byte) (soundEnabled ? 1 : 0);
        settings[1] = (byte) (effectsOn ? 1 : 0);
        settings[2] = (byte) (vibrationOn ? 1 : 0);
        settings[3] = (byte) (hintsEnabled ? 1 : 0);
        settings[4] = (byte) level;
        settings[5] = (byte) maxLevel;
    }

    public static void saveSettings() {
        packSettings();
        writeRecord(GameScreen.storePrefix + "m", settings);
    }

    public static void commit() {
        writeRecord(GameScreen.storePrefix + "d", data);
    }

    // A new level: the idle count starts again and no replay is marked.
    public static void reset() {
        idleTicks = 0;
        recordReplay = false;
    }

    // Keeps bytes as record 1 of the store name.
    public static void writeRecord(String name, byte[] bytes) {
        if (!saveEnabled) {
            return;
        }
        // Any store failure is dropped, and the bytes are simply not kept.
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // A new store's first record gets id 1; setRecord replaces record 1 whole, at the
                // new length.
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            } finally {
                // The store is closed even when the write throws.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies record 1 of the store name into buffer, or returns the record itself when buffer is
     * null; buffer comes back unchanged when there is no such store or record.
     */
    public static byte[] loadRecord(String name, byte[] buffer, boolean create) {
        try {
            // With create false, a missing store throws; with true, it is made empty and
            // getRecord(1) throws instead.
            RecordStore store = RecordStore.openRecordStore(name, create);
            try {
                byte[] record = store.getRecord(1);
                if (buffer == null) {
                    return record;
                }
                // Copies the shorter length; bytes of buffer past the record stay as they were.
                System.arraycopy(record, 0, buffer, 0, Math.min(record.length, buffer.length));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // With buffer null, any failure returns null.
        return buffer;
    }

    // A name inside the jar as Image.createImage takes it.
    public static String imagePath(String name) {
        // "a.png" becomes "/a.png"; a name starting with '/' is used as is, and an empty name
        // throws.
        return name.charAt(0) == '/' ? name : "/" + name;
    }

    public static Image loadImage(String path) throws java.io.IOException {
        return Image.createImage(path);
    }

    // null where the image is missing or cannot be read.
    public static Image tryLoadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // A mutable copy, to draw on.
    public static Image copyImage(Image image) {
        Image copy = Image.createImage(image.getWidth(), image.getHeight());
        // A new mutable image starts white, so transparent pixels of image come out white in the
        // copy.
        copy.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        return copy;
    }

    /**
     * Scales the part (x, y, w, h) of image to w2 x h2, nearest pixel; keepAspect shrinks one side
     * so that it fits inside w2 x h2 with its proportions. transform is a Sprite transform.
     */
    public static Image scaleImage(Image image, int x, int y, int w, int h, int w2, int h2, int transform,
                                   boolean alpha, boolean keepAspect) {
        if (keepAspect) {
            // Keeps the side that fits: 40 x 20 into 30 x 30 becomes 30 x 15.
            if (w2 * h > h2 * w) {
                w2 = w * h2 / h;
            } else {
                h2 = h * w2 / w;
            }
        }
        int[] from = new int[w * h];
        image.getRGB(from, 0, w, x, y, w, h);
        int[] to = new int[w2 * h2];
        for (int j = 0; j < h2; j++) {
            for (int i = 0; i < w2; i++) {
                // Each target pixel takes source pixel (i * w / w2, j * h / h2): at w 40 and w2
                // 30, column 29 reads column 38.
                to[j * w2 + i] = from[j * h / h2 * w + i * w / w2];
            }
        }
        Image scaled = Image.createRGBImage(to, w2, h2, alpha);
        // The transform turns the already scaled image, so w2 and h2 are its size before turning;
        // 0 leaves it as is.
        return transform == 0 ? scaled : Image.createImage(scaled, 0, 0, w2, h2, transform);
    }
}

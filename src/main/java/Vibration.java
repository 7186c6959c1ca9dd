import javax.microedition.lcdui.Display;

// Short vibrations of the phone, through the MIDlet's Display.
public final class Vibration {
    public static void start(int millis) {
        // Needs NET_Lizard.instance set; vibrate's result is not used.
        Display.getDisplay(NET_Lizard.instance).vibrate(millis);
    }

    public static void stop() {
        // A length of 0 ends a vibration that is still running.
        Display.getDisplay(NET_Lizard.instance).vibrate(0);
    }
}

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The link to the second phone. The host opens "socket://:port" and waits for the other side,
 * the guest opens "socket://host:port"; host and port come from the MIDlet properties Link-Host
 * and Link-Port, else this machine and 5077. After both sides have sent the same token, the
 * thread swaps the fixed-size outBuffer for the other side's inBuffer and raises dataReady; the
 * game reads inBuffer, fills outBuffer and clears dataReady for the next swap.
 */
public final class Link implements Runnable {
    public static final int SIZE = 128;
    public final byte[] inBuffer = new byte[SIZE];
    public final byte[] outBuffer = new byte[SIZE];
    // Game id: applyDefaultKey writes its key over the tail; only the same token connects.
    public String token = "00000000000000000000000000000000";
    public Connection connection;
    public StreamConnection stream;
    public Object remote;
    public Object pending;
    public volatile boolean dataReady;
    public volatile boolean connected;
    public volatile boolean alive;
    public volatile boolean searching;
    public volatile boolean closing;
    public volatile boolean closed;
    public volatile boolean active;
    public volatile boolean busy;
    public volatile boolean finished;
    public volatile boolean success;
    public volatile boolean needsRepaint;
    public volatile boolean stopRequested;
    public boolean saveReady;
    public boolean disabled;
    public boolean fullVersion;
    public volatile int status;
    public int mode;

    private static String property(String name, String fallback) {
        String value = null;
        try {
            value = NET_Lizard.instance.getAppProperty(name);
        } catch (Exception e) {}
        if (value == null || value.trim().length() == 0) {
            return fallback;
        }
        return value.trim();
    }

    // Opens the host's server socket (saveReady) or the guest's socket; start() runs the session.
    public void connect() {
        closed = false;
        closing = false;
        stopRequested = false;
        success = false;
        dataReady = false;
        status = 0;
        // mode 1 is the host, 2 the guest.
        mode = saveReady ? 1 : 2;
        String port = property("Link-Port", "5077");
        try {
            if (saveReady) {
                // With no host, the URL opens a server connection, on which run() accepts one
                // client.
                connection = Connector.open("socket://:" + port);
            } else {
                connection = Connector.open("socket://" + property("Link-Host", "localhost") + ":" + port);
            }
            alive = true;
            searching = true;
        } catch (SecurityException e) {
            disabled = true;
        } catch (Exception e) {
            // Any other failure leaves no connection; run() then fails at once and sets status -1.
            connection = null;
        }
        needsRepaint = true;
    }

    public void start() {
        finished = false;
        Thread thread = new Thread(this);
        pending = thread;
        thread.start();
    }

    public void run() {
        try {
            if (connection instanceof StreamConnectionNotifier) {
                // Blocks until the guest connects.
                stream = ((StreamConnectionNotifier) connection).acceptAndOpen();
            } else {
                stream = (StreamConnection) connection;
            }
            if (stream instanceof SocketConnection) {
                remote = ((SocketConnection) stream).getAddress();
            }
            InputStream in = stream.openInputStream();
            OutputStream out = stream.openOutputStream();
            byte[] id = token.getBytes();
            byte[] peer = new byte[id.length];
            // Each side writes its token before reading, so neither waits for the other to go
            // first.
            out.write(id);
            out.flush();
            readFully(in, peer);
            if (!token.equals(new String(peer))) {
                // A different token ends the session with status -1.
                throw new IOException();
            }
            searching = false;
            connected = true;
            active = true;
            success = true;
            status = 1;
            needsRepaint = true;
            while (!closed) {
                // The game has not yet taken the last exchange; nothing is sent until it clears
                // dataReady.
                while (dataReady && !closed) {
                    Thread.sleep(7L);
                }
                // The closing code 125 from the other side was handed to the game: stop here.
                if (closed || closing) {
                    break;
                }
                busy = true;
                // Each exchange is one full 128-byte write, then one full 128-byte read, in step
                // with the other side.
                out.write(outBuffer);
                out.flush();
                readFully(in, inBuffer);
                busy = false;
                // Code 125 in byte 0 makes this the last exchange; dataReady still hands it to the
                // game.
                closing = inBuffer[0] == 125;
                dataReady = true;
            }
        } catch (Exception e) {}
        busy = false;
        // A failure before the handshake reports -1; a drop after it that close() did not ask for
        // raises stopRequested.
        if (!success) {
            status = -1;
        } else if (!closed) {
            stopRequested = true;
        }
        close();
        finished = true;
    }

    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        // read may return fewer bytes than asked, so this loops until the buffer is full; end of
        // stream throws.
        for (int read = 0; read < buffer.length; ) {
            int n = in.read(buffer, read, buffer.length - read);
            if (n < 0) {
                throw new IOException();
            }
            read += n;
        }
    }

    public void close() {
        // Set first, so run()'s loops stop at their next check.
        closed = true;
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {}
        try {
            // On the guest, stream and connection are the same object and are closed once.
            if (connection != null && connection != stream) {
                connection.close();
            }
        } catch (Exception e) {}
        connected = false;
        alive = false;
        searching = false;
        active = false;
        needsRepaint = true;
    }
}

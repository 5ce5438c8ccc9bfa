package garmelix.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import garmelix.Main2;
import garmelix.battle.GameCanvas;
import garmelix.game.model.ItemRegistry;
import garmelix.hero.Message;
import garmelix.hero.TextMenuScreen;
import garmelix.link.PacketReader;
import garmelix.link.PacketWriter;
import garmelix.link.protocol.PacketCodec;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;

/**
 * The socket link to the game server (reader and writer threads), its reply wait, the dispatcher of
 * server messages and the debug log.
 */
public final class Logger {

    public static Logger outbox;

    public static short headerSize = 6;
    public static int maxRetries = 3;
    // seconds of silence before a ping
    public static int pingInterval = 30;

    // awaited reply code and the wait start (0 = none)
    public short waitCode;
    public long sentAt;
    public boolean reconnecting;

    private final String address;
    private final PacketReader reader;
    private final PacketWriter writer;
    private StreamConnection socket;
    private InputStream input;
    private OutputStream output;
    private boolean connected;
    private boolean running = true;
    private boolean closing;
    private int retries;
    // the next server screen replaces the current one: the start screen, or the screen sent again on resume
    private boolean replaceScreen;

    public Logger(String address) {
        this.address = address;
        this.reader = new PacketReader(this, null);
        this.writer = new PacketWriter(this, null);
    }

    public static int payloadSize() {
        return 1024;
    }

    public static boolean isConnected(Logger l) {
        return l.connected;
    }

    public static boolean isRunning(Logger l) {
        return l.running;
    }

    public static boolean isClosing(Logger l) {
        return l.closing;
    }

    /** Marks the link lost: the reader reconnects (a closing link just closes). */
    public static void dropConnection(Logger l) {
        l.disconnect();
        if (l.closing) {
            l.close();
            return;
        }
        l.reconnecting = true;
        l.retries = 0;
    }

    public static void countRetry(Logger l) {
        l.retries++;
    }

    public static int retryCount(Logger l) {
        return l.retries;
    }

    public static byte readPiecesCount(byte[] piece) {
        return piece[2];
    }

    /** Piece header: sequence, total pieces, piece index, payload length. */
    public static void writeHeader(byte[] b, short sequence, byte total, byte index, short length) {
        b[0] = (byte) (sequence >> 8);
        b[1] = (byte) sequence;
        b[2] = total;
        b[3] = index;
        b[4] = (byte) (length >> 8);
        b[5] = (byte) length;
    }

    /** Queues a request; one that names a reply starts waiting for it. */
    public final boolean send(OrderRequest request) {
        if (!running) {
            return false;
        }
        writer.enqueue(request);
        if (request.replyCode != 0) {
            runGameCommand(request.replyCode, false);
        }
        return true;
    }

    /** Awaits a code; while the wait shows its time, the running wait keeps its start. */
    public final void runGameCommand(short code, boolean showTime) {
        waitCode = code;
        if (!showTime || sentAt == 0L) {
            sentAt = System.currentTimeMillis();
        }
    }

    public final void resetIdleTime() {
        waitCode = 0;
        sentAt = 0L;
    }

    /** No reply awaited. */
    public final boolean isEmpty() {
        return waitCode == 0;
    }

    /** Opens the socket again and hands the streams to the reader and writer threads. */
    public final void reconnect() {
        try {
            socket = (StreamConnection) Connector.open(address);
            input = socket.openInputStream();
            output = socket.openOutputStream();
            connected = true;
            reconnecting = false;
            replaceScreen = true;
            reader.setInput(input);
            writer.setOutput(output);
        } catch (Exception e) {
            disconnect();
            log("connect " + address + ": " + e);
        }
    }

    /** True while the link is up; a broken stream drops it. */
    public final boolean ensureConnection() {
        if (connected) {
            try {
                input.available();
            } catch (IOException e) {
                dropConnection(this);
            }
        }
        return connected;
    }

    /** Closes the link; a connected one first lets the writer send what is queued (it calls close again). */
    public final void close() {
        if (connected && !closing && !Main2.exiting) {
            closing = true;
            return;
        }
        closing = true;
        running = false;
        disconnect();
        if (outbox == this) {
            outbox = null;
        }
    }

    private void disconnect() {
        connected = false;
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log(e.getMessage());
        }
    }

    /** The dispatcher of server messages: reads the body and opens or updates screens; true = handled. */
    public boolean handleMessage(short code) {
        switch (code) {
            case MessageCodes.LOGIN:
                ItemRegistry.instance = new ItemRegistry();
                ItemRegistry.currentRoomId = PacketCodec.readInt();
                return true;
            case MessageCodes.MENU:
            case MessageCodes.PAGE: {
                boolean keep = !replaceScreen;
                replaceScreen = false;
                String name = PacketCodec.readUTF();
                String title = PacketCodec.readUTF();
                TextMenuScreen screen;
                if (code == MessageCodes.PAGE) {
                    screen = new TextMenuScreen(name, title, PacketCodec.readUTF());
                } else {
                    String[] items = new String[PacketCodec.readByte()];
                    int[] ids = new int[items.length];
                    for (int i = 0; i < items.length; i++) {
                        ids[i] = PacketCodec.readInt();
                        items[i] = PacketCodec.readUTF();
                    }
                    screen = new TextMenuScreen(name, title, items, ids);
                }
                // keys: choose the entry or link (sends CHOOSE, byte 0, int id), back
                Message choose = new Message((byte) 30);
                choose.command = MessageCodes.CHOOSE;
                screen.buttons.addButton(false, choose);
                screen.buttons.addButton(false, new Message((byte) 55));
                GameCanvas.canvas.show(screen, keep);
                return true;
            }
            // menus, pages, message view, purchase
            // chat
            // army and garrison
            // map objects and the map
            // shop and inventory
            // hero points, dialogs, forms, save, sound
            // battle
        }
        return false;
    }

    public static void log(String text) {
        System.out.println(text);
    }

    public static void log(String text, boolean flag) {
        log(text);
    }

    public static void log(Exception e) {
        log(e.toString());
        e.printStackTrace();
    }
}

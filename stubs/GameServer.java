// A plain stand-in for the Garmelix game server, NOT the real one: it speaks the client's wire format and keeps a
// small world in memory, no more than the client's screens need. Run: java stubs/GameServer.java 7070
import java.io.*;
import java.net.*;

public class GameServer {

    // Wire format: a piece = 6-byte header (short sequence, byte total pieces, byte piece index, short payload
    // length) + at most 1024 payload bytes. The payloads joined = a message: short code, short body length,
    // short awaited/next code, body (DataOutput layout: byte, short, int, writeUTF strings).
    static final int PAYLOAD = 1024;

    // Message codes (the client's MessageCodes, codes[i] == i).
    static final short PING = 54;   // c->s: empty; answered with an empty PING message
    static final short RESUME = 55; // c->s: int playerId, short lastPacketId; the current screen is sent again
    static final short LOGIN = 90;  // c->s: String version; s->c: int playerId
    static final short MENU = 91;   // s->c: String stateName, String title, byte n, n x (int key, String item)
    static final short PAGE = 92;   // s->c: String stateName, String title, String rich text (\idN links = keys)
    static final short CHOOSE = 93; // c->s: byte argument, int key (menu entry or page link); answered with its screen
    static final short SCREEN = 94; // c->s: byte screen, int objectId; answered with that screen of the object

    // The world: the player and the main menu (key = the entry's id; MENU_KEY = the menu itself).
    static final int MENU_KEY = 100;
    static final int ABOUT = 8;
    final int playerId = 1001;
    final String[] menuItems = {"Chat", "Army", "Objects", "Shop", "Hero", "Battle", "Map", "About"};
    final int[] menuKeys = {1, 2, 3, 4, 5, 6, 7, ABOUT};

    // The session.
    private OutputStream out;
    private short sequence = 1;
    private Msg current; // the screen shown, sent again on resume

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        GameServer server = new GameServer();
        try (ServerSocket listener = new ServerSocket(port)) {
            System.out.println("Garmelix stand-in server on port " + port);
            while (true) {
                try (Socket socket = listener.accept()) {
                    System.out.println("client " + socket.getRemoteSocketAddress());
                    server.serve(socket);
                } catch (EOFException e) {
                    System.out.println("client left");
                } catch (IOException e) {
                    System.out.println("client lost: " + e);
                }
            }
        }
    }

    /** Reads pieces, joins them and dispatches each whole message. */
    void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new BufferedOutputStream(socket.getOutputStream());
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] header = new byte[6];
        while (true) {
            in.readFully(header);
            int total = header[2], index = header[3];
            byte[] payload = new byte[((header[4] & 0x7f) << 8) | (header[5] & 0xff)];
            in.readFully(payload);
            if (index == 0) {
                message.reset();
            }
            message.write(payload);
            if (index == total - 1) {
                byte[] m = message.toByteArray();
                dispatch((short) (((m[0] & 0xff) << 8) | (m[1] & 0xff)),
                        new DataInputStream(new ByteArrayInputStream(m, 6, m.length - 6)));
            }
        }
    }

    /** One handler per client message code. */
    void dispatch(short code, DataInputStream body) throws IOException {
        switch (code) {
            case LOGIN -> login(body.readUTF());
            case CHOOSE -> {
                body.readByte();
                choose(body.readInt());
            }
            case SCREEN -> objectScreen(body.readByte(), body.readInt());
            case PING -> send(new Msg(PING));
            case RESUME -> {
                if (current != null) {
                    send(current);
                }
            }
            // menus, pages, message view, purchase
            // chat
            // army and garrison
            // map objects and the map
            // shop and inventory
            // hero points, dialogs, forms, save, sound
            // battle
            default -> System.out.println("unhandled code " + code);
        }
    }

    void login(String version) throws IOException {
        System.out.println("login, client version " + version);
        Msg m = new Msg(LOGIN);
        m.body.writeInt(playerId);
        send(m);
        choose(MENU_KEY);
    }

    /** Answers a menu key with that entry's screen. */
    void choose(int key) throws IOException {
        switch (key) {
            case MENU_KEY -> {
                Msg m = new Msg(MENU);
                m.body.writeUTF("menu");
                m.body.writeUTF("Garmelix");
                m.body.writeByte(menuItems.length);
                for (int i = 0; i < menuItems.length; i++) {
                    m.body.writeInt(menuKeys[i]);
                    m.body.writeUTF(menuItems[i]);
                }
                show(m);
            }
            // menu entry: chat (1)
            // menu entry: army (2)
            // menu entry: objects (3)
            // menu entry: shop (4)
            // menu entry: hero (5)
            // menu entry: battle (6)
            // menu entry: map (7)
            case ABOUT -> page("about", "About", "Garmelix, a hero-and-army strategy game.\n"
                    + "You are talking to the stand-in server, which keeps a small world in memory.\n\n"
                    + "\\id" + MENU_KEY + " Back to the menu");
            default -> {
                String name = "entry " + key;
                for (int i = 0; i < menuKeys.length; i++) {
                    if (menuKeys[i] == key) {
                        name = menuItems[i];
                    }
                }
                page(name.toLowerCase(), name, name + ": this part of the game is not served by the stand-in yet.\n\n"
                        + "\\id" + MENU_KEY + " Back to the menu");
            }
        }
    }

    /** Answers Main2.showScreen: screen 6 = the object's page. */
    void objectScreen(byte screen, int objectId) throws IOException {
        page("object", "Object " + objectId, "Map object " + objectId + " (screen " + screen + ").\n\n"
                + "\\id" + MENU_KEY + " Back to the menu");
    }

    void page(String stateName, String title, String text) throws IOException {
        Msg m = new Msg(PAGE);
        m.body.writeUTF(stateName);
        m.body.writeUTF(title);
        m.body.writeUTF(text);
        show(m);
    }

    void show(Msg screen) throws IOException {
        current = screen;
        send(screen);
    }

    /** Writes a message cut into pieces of at most PAYLOAD bytes, back to back. */
    void send(Msg m) throws IOException {
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(whole);
        d.writeShort(m.code);
        d.writeShort(m.bytes.size());
        d.writeShort(0); // code to await next: none
        m.bytes.writeTo(d);
        byte[] all = whole.toByteArray();
        int total = (all.length + PAYLOAD - 1) / PAYLOAD;
        DataOutputStream o = new DataOutputStream(out);
        for (int i = 0; i < total; i++) {
            int len = Math.min(PAYLOAD, all.length - i * PAYLOAD);
            o.writeShort(sequence);
            o.writeByte(total);
            o.writeByte(i);
            o.writeShort(len);
            o.write(all, i * PAYLOAD, len);
        }
        o.flush();
        sequence = (short) (sequence == Short.MAX_VALUE ? 1 : sequence + 1);
    }

    /** A message being built: code and body. */
    static final class Msg {
        final short code;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream body = new DataOutputStream(bytes);

        Msg(short code) {
            this.code = code;
        }
    }
}

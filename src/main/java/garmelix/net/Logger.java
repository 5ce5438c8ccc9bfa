/*
 * Keeps one socket link to the game server and turns its messages into screens. reconnect opens
 * the socket and hands the streams to the reader and writer, which are built once and kept across
 * drops; send queues a request with the writer and, if it names a reply, records the awaited code
 * and start time. A lost link is closed and marked for reconnecting, while close runs in two calls
 * so queued requests can go out first. handleMessage reads each message body from PacketCodec's
 * shared cursor in the exact order the fields arrive, then builds and shows screens through
 * GameCanvas.canvas. replaceScreen makes only the first server screen replace the current one;
 * later screens are stacked on top.
 */
package garmelix.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import garmelix.ImageLoader;
import garmelix.Main2;
import garmelix.battle.Assets;
import garmelix.battle.Battle;
import garmelix.battle.GameCanvas;
import garmelix.common.Strings;
import garmelix.battle.HeroWanderer;
import garmelix.battle.ImageAnimation;
import garmelix.battle.MenuForm;
import garmelix.battle.UnitAttackEffect;
import garmelix.battle.UnitPathEffect;
import garmelix.game.model.Garrison;
import garmelix.game.model.Item;
import garmelix.game.model.ItemRegistry;
import garmelix.game.model.ListItem;
import garmelix.game.model.player.Player;
import garmelix.hero.InventoryPanel;
import garmelix.game.model.StatEntry;
import garmelix.game.units.Unit;
import garmelix.hero.ArmyView;
import garmelix.hero.ChatScreen;
import garmelix.hero.ItemListScreen;
import garmelix.hero.Message;
import garmelix.hero.MessageView;
import garmelix.hero.HeroIncrease;
import garmelix.hero.ItemListScreen2;
import garmelix.hero.TextMenuScreen;
import garmelix.link.PacketReader;
import garmelix.link.PacketWriter;
import garmelix.link.protocol.PacketCodec;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;
import garmelix.tile.Cell;
import garmelix.tile.PlayerState;
import garmelix.ui.MenuItem;

/**
 * The socket link to the game server (reader and writer threads), its reply wait, the dispatcher of
 * server messages and the debug log.
 */
public final class Logger {

    /**
     * A link reachable from anywhere; close sets it to null, but only when it still refers to the
     * link being closed.
     */
    public static Logger outbox;

    /**
     * Size of the piece header that writeHeader fills (bytes 0 to 5); PacketCodec.decode copies a
     * piece's payload from this offset.
     */
    public static short headerSize = 6;
    public static int maxRetries = 3;
    // seconds of silence before a ping
    public static int pingInterval = 30;

    // awaited reply code and the wait start (0 = none)
    public short waitCode;
    /**
     * Milliseconds from System.currentTimeMillis; awaitReply sets it and resetIdleTime clears it.
     */
    public long sentAt;
    /**
     * Set by dropConnection unless the link is closing, and cleared only by a successful
     * reconnect.
     */
    public boolean reconnecting;

    private final String address;
    private final PacketReader reader;
    private final PacketWriter writer;
    /**
     * The streams stay in these fields after a drop, so disconnect can close them again without a
     * null check failing.
     */
    private StreamConnection socket;
    private InputStream input;
    private OutputStream output;
    /**
     * True only after the socket and both streams have opened; disconnect clears it first.
     */
    private boolean connected;
    /**
     * Once close has finished this is false, and send refuses every further request.
     */
    private boolean running = true;
    private boolean closing;
    /**
     * Set back to 0 on each drop and raised by countRetry, so it counts the attempts since the
     * latest loss.
     */
    private int retries;
    // the next server screen replaces the current one: the first one replaces the start screen (a resume
    // carries on the screens shown)
    private boolean replaceScreen = true;

    /**
     * No socket is opened here; the reader and writer start without streams until reconnect gives
     * them some.
     */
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
        // Disconnecting first means connected is already false when close is called, so close
        // skips its deferral and shuts the link down at once.
        l.disconnect();
        if (l.closing) {
            l.close();
            return;
        }
        // For a link that is not closing, this marks it for the reader to reconnect, with a fresh
        // retry count.
        l.reconnecting = true;
        l.retries = 0;
    }

    public static void countRetry(Logger l) {
        l.retries++;
    }

    public static int retryCount(Logger l) {
        return l.retries;
    }

    /**
     * Byte 2 of a piece is the total piece count, as laid out by writeHeader.
     */
    public static byte readPiecesCount(byte[] piece) {
        return piece[2];
    }

    /** Piece header: sequence, total pieces, piece index, payload length. */
    public static void writeHeader(byte[] b, short sequence, byte total, byte index, short length) {
        // Each short is big-endian: a length of 300 gives byte 4 = 1 and byte 5 = 44.
        // PacketCodec.decode reads the length back with the top bit of byte 4 masked off.
        b[0] = (byte) (sequence >> 8);
        b[1] = (byte) sequence;
        b[2] = total;
        b[3] = index;
        b[4] = (byte) (length >> 8);
        b[5] = (byte) length;
    }

    /** Queues a request; one that names a reply starts waiting for it. */
    public final boolean send(OrderRequest request) {
        // After close has finished, nothing is queued and the caller gets false.
        if (!running) {
            return false;
        }
        writer.enqueue(request);
        // A replyCode of 0 means the request needs no answer, so any running wait is left as it
        // is.
        if (request.replyCode != 0) {
            // With showTime false the wait start is always set to now.
            awaitReply(request.replyCode, false);
        }
        return true;
    }

    /** Awaits a code; while the wait shows its time, the running wait keeps its start. */
    public final void awaitReply(short code, boolean showTime) {
        waitCode = code;
        // For example, a wait that started at 1000 ms and is renewed with showTime at 4000 ms
        // keeps sentAt = 1000. Without showTime, or with no wait running (sentAt 0), it becomes
        // 4000.
        if (!showTime || sentAt == 0L) {
            sentAt = System.currentTimeMillis();
        }
    }

    /**
     * Clears both the code and the start, so isEmpty is true afterwards.
     */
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
        // The reader and writer get the new streams only after both have opened. On any failure,
        // connected stays false and reconnecting keeps its value, so another attempt can follow.
        try {
            socket = (StreamConnection) Connector.open(address);
            input = socket.openInputStream();
            output = socket.openOutputStream();
            connected = true;
            reconnecting = false;
            reader.setInput(input);
            writer.setOutput(output);
        } catch (Exception e) {
            // Closes whatever the failed attempt left open and makes sure connected is false.
            disconnect();
            log("connect " + address + ": " + e);
        }
    }

    /** True while the link is up; a broken stream drops it. */
    public final boolean ensureConnection() {
        if (connected) {
            try {
                // available() only probes the stream; an IOException is taken to mean the link is
                // broken.
                input.available();
            } catch (IOException e) {
                // dropConnection clears connected, so the method then returns false.
                dropConnection(this);
            }
        }
        return connected;
    }

    /** Closes the link; a connected one first lets the writer send what is queued (it calls close again). */
    public final void close() {
        // First call on a live link: it only sets closing and returns, so running stays true and
        // the writer can still send its queue. The next call, or any call while disconnected or
        // while the application is exiting, goes on to the full shutdown below.
        if (connected && !closing && !Main2.exiting) {
            closing = true;
            return;
        }
        closing = true;
        running = false;
        disconnect();
        // Another link may have taken the static slot, so it is cleared only if it still holds
        // this one.
        if (outbox == this) {
            outbox = null;
        }
    }

    /**
     * connected is cleared before anything is closed. The input is closed in its own try, so an
     * error there does not stop output and socket from closing. Errors are logged, not thrown.
     */
    private void disconnect() {
        connected = false;
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            log(e.getMessage());
        }
        try {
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
        // PacketCodec.decode resets the cursor to the body start for every message, so each case
        // reads from the first body field. A case that returns without reading leaves nothing
        // pending. Counts are single signed bytes. Codes not listed return false.
        switch (code) {
            case MessageCodes.LOGIN:
                // A new registry replaces any earlier one, and later cases such as ARMY and HERO
                // write into it. The player id comes first, then the base id.
                ItemRegistry.instance = new ItemRegistry();
                ItemRegistry.playerId = PacketCodec.readInt();
                ItemRegistry.instance.setBaseId(PacketCodec.readInt());
                return true;
            case MessageCodes.RESOURCE: {
                // Body: name, int length, then that many bytes, stored in the archive under the
                // name. A length of 0 stores an empty array.
                String name = PacketCodec.readUTF();
                byte[] data = new byte[PacketCodec.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = PacketCodec.readByte();
                }
                Main2.instance.archive.add(name, data);
                return true;
            }
            case MessageCodes.MENU:
            case MessageCodes.PAGE:
            case MessageCodes.UPDATE: {
                // keep is false only for the first server screen, which therefore replaces the
                // start screen. Clearing the flag makes every later screen stack on top.
                boolean keep = !replaceScreen;
                replaceScreen = false;
                String name = PacketCodec.readUTF();
                String title = PacketCodec.readUTF();
                TextMenuScreen screen;
                // PAGE and UPDATE carry a third string, the page text. MENU carries instead a byte
                // count and, for each entry, an int id followed by its text.
                if (code != MessageCodes.MENU) {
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
                // 55 is the state that ButtonList.takeMessage skips unless a back key is asked
                // for.
                screen.buttons.addButton(false, new Message((byte) 55));
                GameCanvas.canvas.show(screen, keep);
                return true;
            }
            // menus, pages, message view, purchase
            case MessageCodes.MESSAGE: {
                // The int follows the text and comes before the type byte. A second int is present
                // only when the type byte is 3, so it must be read only in that case.
                String text = PacketCodec.readUTF();
                MessageView view = new MessageView(text, PacketCodec.readInt());
                if (PacketCodec.readByte() == 3) {
                    // a question: its key asks in a form, whose OK sends codes[78] with the value
                    Message answer = new Message((byte) 3, (short) 520);
                    answer.setText(Strings.get(521));
                    answer.setOptions(new String[] {text});
                    answer.values = new int[] {PacketCodec.readInt()};
                    view.buttons.addButton(false, answer);
                }
                // Always shown with keep true, so the view stacks on the current screen and leaves
                // replaceScreen as it is.
                GameCanvas.canvas.show(view, true);
                return true;
            }
            // chat
            case MessageCodes.CHAT_OPEN:
                // getInstance is called only for its effect of opening or fetching the chat
                // screen.
                ChatScreen.getInstance();
                return true;
            // the replies below are for the open chat only (a late one after the close is dropped)
            case 61: // codes[61]: byte 0 the rooms (byte n, n x (int id, String name)), or byte 1 a user page
                // When the chat is not open, the body is left unread; the next message resets the
                // cursor anyway.
                if (!ItemRegistry.inChat) {
                    return true;
                }
                if (PacketCodec.readByte() == 0) {
                    String[] rooms = new String[PacketCodec.readByte()];
                    int[] ids = new int[rooms.length];
                    for (int i = 0; i < rooms.length; i++) {
                        ids[i] = PacketCodec.readInt();
                        rooms[i] = PacketCodec.readUTF();
                    }
                    ChatScreen.getInstance().setRooms(rooms, ids);
                } else {
                    Object[] l = readChatLines();
                    // Java evaluates arguments left to right, so the two flag bytes are read after
                    // the lines, matching their order in the body.
                    ChatScreen.getInstance().showRoomsWithFlags((String[]) l[0], (String[]) l[1], (int[]) l[2],
                            (int[]) l[3], PacketCodec.readByte() != 0, PacketCodec.readByte() != 0);
                }
                return true;
            case 57: // codes[57]: int lines, int users (-1, -1 = refused)
                if (ItemRegistry.inChat) {
                    // The first int read is the lines value and the second the users value, in
                    // argument order.
                    ChatScreen.getInstance().selectDetail(PacketCodec.readInt(), PacketCodec.readInt());
                }
                return true;
            case 56: // codes[56]: a message page, then byte up, byte down, byte next
                if (ItemRegistry.inChat) {
                    Object[] l = readChatLines();
                    ChatScreen.getInstance().showRoomsWithFlagsAndLive((String[]) l[0], (String[]) l[1], (int[]) l[2],
                            (int[]) l[3], PacketCodec.readByte() != 0, PacketCodec.readByte() != 0,
                            PacketCodec.readByte() != 0);
                }
                return true;
            case MessageCodes.CHAT_LINES:
                if (ItemRegistry.inChat) {
                    Object[] l = readChatLines();
                    ChatScreen.getInstance().addPendingMessages((String[]) l[0], (String[]) l[1], (int[]) l[2],
                            (int[]) l[3]);
                }
                return true;
            case 79: // codes[79]: the chat search form (FORM layout)
                // Uses the same body layout as MessageCodes.FORM.
                openForm();
                return true;
            // army and garrison
            case MessageCodes.ARMY: {
                boolean keep = !replaceScreen;
                replaceScreen = false;
                // Body: type byte, own stacks, other stacks, then a garrison name and its stacks
                // only when the type is -4.
                byte type = PacketCodec.readByte();
                ItemRegistry.instance.setStacks(readStacks());
                ItemRegistry.instance.setOthers(readStacks());
                if (type == -4) {
                    GameCanvas.canvas.panel.garrison = new Garrison(PacketCodec.readUTF(), readStacks());
                }
                GameCanvas.canvas.show(new ArmyView(type), keep);
                return true;
            }
            case 17: // codes[17]: the army after a split or merge; the list reloads
                // Only the own stacks are replaced; reloadItems makes the open list rebuild from
                // them.
                ItemRegistry.instance.setStacks(readStacks());
                ItemListScreen.reloadItems = true;
                return true;
            case 7: { // codes[7]: the reserve (reply to codes[67])
                // The same array goes to both the registry and GameCanvas.secondaryItems.
                Item[] reserve = readStacks();
                ItemRegistry.instance.setOthers(reserve);
                GameCanvas.secondaryItems = reserve;
                ItemListScreen.reloadItems = true;
                return true;
            }
            // map objects and the map
            case MessageCodes.OBJECT_LIST: {
                boolean keep = !replaceScreen;
                replaceScreen = false;
                String title = PacketCodec.readUTF();
                Cell[] objects = new Cell[PacketCodec.readByte()];
                for (int i = 0; i < objects.length; i++) {
                    // Per object: short, three bytes, a string and an int, read in the order of
                    // the Cell constructor's arguments.
                    objects[i] = new Cell(PacketCodec.readShort(), PacketCodec.readByte(), PacketCodec.readByte(),
                            PacketCodec.readByte(), PacketCodec.readUTF(), PacketCodec.readInt());
                }
                ItemListScreen2 screen = new ItemListScreen2(objects);
                screen.setTitle(title);
                GameCanvas.canvas.show(screen, keep);
                return true;
            }
            case MessageCodes.MAP: {
                // The tile count is not sent; the body always holds exactly getMapDataSize() tile
                // bytes.
                byte[] tiles = new byte[ImageLoader.getMapDataSize()];
                for (int i = 0; i < tiles.length; i++) {
                    tiles[i] = PacketCodec.readByte();
                }
                // The old map is cleared before the new tiles are set.
                ImageLoader.clearMap();
                ImageLoader.setMapData(tiles);
                // The first object after the tiles is the current one; a byte count of further
                // objects follows.
                PlayerState.current = placeMapObject();
                for (int n = PacketCodec.readByte(); n > 0; n--) {
                    placeMapObject();
                }
                return true;
            }
            case MessageCodes.SHOW_MAP:
                // Two position bytes, then the view switches to mode 2.
                GameCanvas.canvas.mapView.centerOn(PacketCodec.readByte(), PacketCodec.readByte(), false);
                GameCanvas.canvas.setMode((byte) 2);
                return true;
            case MessageCodes.MOVE_OBJECT: {
                // The int and byte select the unit by kind. A null result means no such unit is on
                // the map, so the move is skipped, but x and y are still read.
                Assets object = ImageLoader.getUnit(ImageLoader.indexOfUnitByKind(PacketCodec.readInt(),
                        PacketCodec.readByte()));
                byte x = PacketCodec.readByte(), y = PacketCodec.readByte();
                if (object != null) {
                    object.moveTo(x, y, false);
                }
                return true;
            }
            // shop and inventory
            case MessageCodes.PLAYER:
                readPlayer();
                return true;
            case MessageCodes.SHOP:
                // readShop runs before !replaceScreen is evaluated, and the flag is cleared only
                // after it has been used as keep.
                GameCanvas.canvas.show(readShop(), !replaceScreen);
                replaceScreen = false;
                return true;
            // hero points, dialogs, forms, save, sound
            case MessageCodes.HERO:
                openHero(!replaceScreen);
                replaceScreen = false;
                return true;
            case MessageCodes.FORM:
                openForm();
                return true;
            // battle
            case MessageCodes.BATTLE: {
                // Two field bytes. Each unit brings a slot byte, then five values in Unit
                // constructor order; obstacles follow as byte pairs.
                Battle field = new Battle(PacketCodec.readByte(), PacketCodec.readByte());
                for (int n = PacketCodec.readByte(); n > 0; n--) {
                    byte slot = PacketCodec.readByte();
                    field.placeUnit(slot, new Unit(PacketCodec.readByte(), PacketCodec.readByte(), PacketCodec.readInt(),
                            PacketCodec.readByte(), PacketCodec.readByte()));
                }
                for (int n = PacketCodec.readByte(); n > 0; n--) {
                    field.setObstacle(PacketCodec.readByte(), PacketCodec.readByte());
                }
                // Later BATTLE_MOVE, BATTLE_ATTACK and BATTLE_SPELL messages add their effects to
                // this field, so they rely on it being set.
                GameCanvas.canvas.battle = field;
                GameCanvas.canvas.setMode((byte) 3);
                return true;
            }
            case MessageCodes.BATTLE_MOVE: {
                byte slot = PacketCodec.readByte();
                // Path length byte, then that many path bytes, given with the slot to a
                // UnitPathEffect.
                byte[] path = new byte[PacketCodec.readByte()];
                for (int i = 0; i < path.length; i++) {
                    path[i] = PacketCodec.readByte();
                }
                GameCanvas.canvas.battle.addEffect(new UnitPathEffect(GameCanvas.canvas.battle, path, slot));
                return true;
            }
            case MessageCodes.BATTLE_ATTACK:
                GameCanvas.canvas.battle.addEffect(new UnitAttackEffect(GameCanvas.canvas.battle,
                        PacketCodec.readByte(), PacketCodec.readInt(), PacketCodec.readByte()));
                return true;
            case MessageCodes.BATTLE_SPELL: {
                Battle field = GameCanvas.canvas.battle;
                byte row = PacketCodec.readByte(), col = PacketCodec.readByte();
                // The image is found by name on each spell. Its y is the cell's y minus the image
                // height, so the image's bottom edge sits at the cell.
                Image spell = ImageLoader.getImage(ImageLoader.registerImage("spell.png"));
                field.addEffect(new ImageAnimation(field, spell, Battle.rowToScreenX(field, row),
                        (short) (Battle.colToScreenY(field, col) - GameCanvas.imageHeight(spell))));
                return true;
            }
            case MessageCodes.BATTLE_END:
                // Drops the field and returns to mode 0.
                GameCanvas.canvas.battle = null;
                GameCanvas.canvas.setMode((byte) 0);
                return true;
        }
        return false;
    }

    // a map object of the MAP message (a wanderer when its mode is 2), placed on the map
    private static Assets placeMapObject() {
        int id = PacketCodec.readInt();
        byte type = PacketCodec.readByte(), x = PacketCodec.readByte(), y = PacketCodec.readByte();
        byte mode = PacketCodec.readByte(), radius = PacketCodec.readByte();
        // The radius byte is read for every object but used only for a wanderer.
        Assets object = mode == 2 ? new HeroWanderer(radius) : new Assets();
        object.place(id, type, x, y, mode);
        return object;
    }

    // HERO: the hero's derived values and attributes, then HeroIncrease with each attribute's changes per point
    private static void openHero(boolean keep) {
        // A move flag of 1 selects the two-argument HeroIncrease constructor, with 0 as its first
        // argument.
        boolean move = PacketCodec.readByte() == 1;
        int points = PacketCodec.readInt();
        StatEntry[] derived = new StatEntry[PacketCodec.readByte()];
        for (int i = 0; i < derived.length; i++) {
            derived[i] = new StatEntry(PacketCodec.readByte(), PacketCodec.readUTF(), PacketCodec.readInt());
        }
        StatEntry[] attributes = new StatEntry[PacketCodec.readByte()];
        // One table per attribute of {resourceId, delta} rows. For example, an attribute with two
        // modifiers reads into {{r1, d1}, {r2, d2}}.
        int[][][] modifiers = new int[attributes.length][][];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = new StatEntry(PacketCodec.readByte(), PacketCodec.readUTF(), PacketCodec.readInt());
            modifiers[i] = new int[PacketCodec.readByte()][];
            for (int j = 0; j < modifiers[i].length; j++) {
                modifiers[i][j] = new int[] {PacketCodec.readByte(), PacketCodec.readInt()};
            }
        }
        ItemRegistry.instance.resourceItems = derived;
        ItemRegistry.instance.heroItems = attributes;
        HeroIncrease screen = move ? new HeroIncrease(0, points) : new HeroIncrease(points);
        // The count is set before the per-attribute selections are filled.
        screen.setSelectionCount((byte) attributes.length);
        for (byte i = 0; i < attributes.length; i++) {
            screen.setSelection(i, (byte) attributes[i].id, modifiers[i]);
        }
        GameCanvas.canvas.show(screen, keep);
    }

    // FORM: the server's field form; MenuForm shows itself and sends the fields under its id
    private static void openForm() {
        String title = PacketCodec.readUTF();
        short id = PacketCodec.readShort(), param = PacketCodec.readShort();
        MenuItem[] fields = new MenuItem[PacketCodec.readByte()];
        for (int i = 0; i < fields.length; i++) {
            MenuItem field = fields[i] = new MenuItem();
            field.id = PacketCodec.readInt();
            field.type = PacketCodec.readByte();
            field.label = PacketCodec.readUTF();
            // Type 1 is a number field with min and max. Type 2 is a choice list, each choice
            // carrying a selected byte where 1 means selected. Any other type carries a text.
            if (field.type == 1) {
                field.minValue = PacketCodec.readInt();
                field.maxValue = PacketCodec.readInt();
            } else if (field.type == 2) {
                field.choices = new String[PacketCodec.readByte()];
                field.selected = new boolean[field.choices.length];
                for (int j = 0; j < field.choices.length; j++) {
                    field.choices[j] = PacketCodec.readUTF();
                    field.selected[j] = PacketCodec.readByte() == 1;
                }
            } else {
                field.text = PacketCodec.readUTF();
            }
        }
        new MenuForm(fields, title, id, param);
    }

    // army stacks: byte n, n x (int id, byte type, short icon, String name, String text, int count)
    private static Item[] readStacks() {
        Item[] stacks = new Item[PacketCodec.readByte()];
        for (int i = 0; i < stacks.length; i++) {
            // Only the first six values come from the body; the price list, weight, kinds and
            // active flag are fixed as null, 0, 0 and true.
            stacks[i] = new Item(PacketCodec.readInt(), PacketCodec.readByte(), PacketCodec.readShort(),
                    PacketCodec.readUTF(), PacketCodec.readUTF(), PacketCodec.readInt(), null, 0, (byte) 0, true);
        }
        return stacks;
    }

    // chat lines: byte n, n x (String name, String line, int uid, int when) -> {names, lines, uids, when};
    // in pages the names and lines are rich text ("\id<uid> Name", "\id<lineId> text"); when 1-9: another font
    private static Object[] readChatLines() {
        // The four arrays are parallel and share the count byte.
        String[] names = new String[PacketCodec.readByte()];
        String[] lines = new String[names.length];
        int[] uids = new int[names.length];
        int[] when = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = PacketCodec.readUTF();
            lines[i] = PacketCodec.readUTF();
            uids[i] = PacketCodec.readInt();
            when[i] = PacketCodec.readInt();
        }
        return new Object[] {names, lines, uids, when};
    }

    // the hero's money, stats, worn items and spells (MessageCodes.PLAYER)
    private static void readPlayer() {
        // Two ints for money.
        Player.setMoney(PacketCodec.readInt(), PacketCodec.readInt());
        Player.stats = new StatEntry[PacketCodec.readByte()];
        for (int i = 0; i < Player.stats.length; i++) {
            Player.stats[i] = new StatEntry(PacketCodec.readByte(), PacketCodec.readUTF(), PacketCodec.readInt());
        }
        // Every equipment slot is emptied first, so a slot not named in the body ends up empty.
        for (int i = 0; i < Player.getEquipment().length; i++) {
            Player.setEquipment(i, null);
        }
        for (int n = PacketCodec.readByte(); n > 0; n--) {
            Player.setEquipment(PacketCodec.readByte(), readTradeItem());
        }
        // The spell list's length gives the number of spell slots to clear before the listed
        // spells are set by index.
        for (int i = 0; i < Player.getSpells((byte) -1).length; i++) {
            Player.setSpell(i, null);
        }
        for (int n = PacketCodec.readByte(); n > 0; n--) {
            Player.setSpell(PacketCodec.readByte(), readTradeItem());
        }
    }

    // the trade panel with its two rows (MessageCodes.SHOP)
    private static InventoryPanel readShop() {
        InventoryPanel panel = new InventoryPanel(PacketCodec.readInt(), PacketCodec.readShort());
        panel.setTitle(PacketCodec.readUTF());
        panel.skipPrompt = PacketCodec.readByte() != 0;
        panel.setRate(0, PacketCodec.readByte(), PacketCodec.readByte());
        panel.setRate(1, PacketCodec.readByte(), PacketCodec.readByte());
        // Group 0 is read in full (row, notices, flags, frame, weight, limit) before group 1
        // starts.
        for (byte group = 0; group < 2; group++) {
            ListItem[] row = new ListItem[PacketCodec.readShort()];
            for (int i = 0; i < row.length; i++) {
                // A leading byte of 0 marks an empty slot and is followed by no item data.
                row[i] = PacketCodec.readByte() == 0 ? null : readTradeItem();
            }
            panel.setItems(group, row);
            String[] notices = new String[PacketCodec.readByte()];
            for (int i = 0; i < notices.length; i++) {
                notices[i] = PacketCodec.readUTF();
            }
            panel.setLabels(notices, group);
            panel.setClamps(group, PacketCodec.readByte() != 0, PacketCodec.readByte() != 0);
            panel.setFrame(group, PacketCodec.readShort());
            panel.setWeight(group, PacketCodec.readByte());
            panel.setLimit(group, PacketCodec.readShort());
        }
        return panel;
    }

    // trade item: int id, byte type, short icon, String name, String text, int owned, byte n, n x int price,
    // int weight, byte kinds, byte active
    private static Item readTradeItem() {
        int id = PacketCodec.readInt();
        byte type = PacketCodec.readByte();
        short icon = PacketCodec.readShort();
        String name = PacketCodec.readUTF();
        String text = PacketCodec.readUTF();
        int owned = PacketCodec.readInt();
        int[] prices = new int[PacketCodec.readByte()];
        for (int i = 0; i < prices.length; i++) {
            prices[i] = PacketCodec.readInt();
        }
        // The final three arguments are read in order: int weight, kinds byte, active byte, where
        // nonzero means true.
        return new Item(id, type, icon, name, text, owned, prices, PacketCodec.readInt(), PacketCodec.readByte(),
                PacketCodec.readByte() != 0);
    }

    public static void log(String text) {
        System.out.println(text);
    }

    public static void log(String text, boolean flag) {
        log(text);
    }

    /**
     * Prints the exception and then its stack trace.
     */
    public static void log(Exception e) {
        log(e.toString());
        e.printStackTrace();
    }
}

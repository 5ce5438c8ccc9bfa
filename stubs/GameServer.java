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
    static final short RESUME = 55; // c->s: int playerId, short lastPacketId; the lost connection's later messages
                                    // are sent again
    static final short LOGIN = 90;  // c->s: String version; s->c: int playerId, int baseId, next = MENU
    static final short MENU = 91;   // s->c: String stateName, String title, byte n, n x (int key, String item)
    static final short PAGE = 92;   // s->c: String stateName, String title, String rich text (\idN links = keys)
    static final short CHOOSE = 93; // c->s: byte argument, int key (menu entry or page link); answered with its screen
    static final short SCREEN = 94; // c->s: byte screen, int objectId; answered with that screen of the object

    // The world: the player and the main menu (key = the entry's id; MENU_KEY = the menu itself).
    static final int MENU_KEY = 100;
    static final int ABOUT = 8;
    final int playerId = 1001;
    // last, the place of the client's own entries (MenuItemRegistry); the client does not list the marker
    final String[] menuItems = {"Chat", "Army", "Objects", "Shop", "Hero", "Battle", "Map", "About", ""};
    final int[] menuKeys = {1, 2, 3, 4, 5, 6, 7, ABOUT, CLIENT_ENTRIES};

    // The session.
    private OutputStream out;
    private short sequence = 1;
    // the messages (pieces as sent) of this connection and of the lost one, for a resume
    private java.util.List<byte[]> sent = new java.util.ArrayList<>();
    private java.util.List<byte[]> lost = sent;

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
        lost = sent;
        sent = new java.util.ArrayList<>();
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
            case RESUME -> resume(body.readInt(), body.readShort());
            // menus, pages, message view, purchase
            case ANSWER -> answer(body.readInt());
            case PURCHASE -> purchase(body.readInt());
            case UPDATE -> {
                body.readByte();
                body.readInt();
                updatePage();
            }
            // chat
            case CHAT, CHAT_ROOM, CHAT_NAV, CHAT_PAGE, CHAT_LIST, CHAT_SEARCH, CHAT_FIND, CHAT_REPORT, CHAT_FRIEND,
                    CHAT_IGNORE -> chatDispatch(code, body);
            // army and garrison
            case RESERVE -> {
                body.readByte();
                sendStacks(RESERVE_STACKS, reserve);
            }
            case SPLIT -> split(body.readInt(), body.readInt());
            case MERGE -> merge(body.readInt());
            case DISMISS -> dismiss(body.readByte(), body.readInt());
            // map objects and the map
            case OBJECT_ORDER -> objectOrder(body.readByte(), body.readInt());
            // shop and inventory
            case ORDER -> order(body);
            case DISCARD -> discard(body);
            case CLOSE_TRADE -> {
                // the trade panel is closed: nothing to answer
            }
            // hero points, dialogs, forms, save, sound
            case HERO_POINTS -> placePoints(body);
            case FIND_HEROES -> findHeroes(body);
            // battle
            case BATTLE_EXIT -> endBattle();
            default -> System.out.println("unhandled code " + code);
        }
    }

    void login(String version) throws IOException {
        System.out.println("login, client version " + version);
        Msg m = new Msg(LOGIN);
        m.body.writeInt(playerId);
        m.body.writeInt(BASE_FRAME);
        m.next = MENU;
        send(m);
        choose(MENU_KEY);
    }

    /** Answers a menu key with that entry's screen. */
    void choose(int key) throws IOException {
        switch (key) {
            case MENU_KEY -> {
                menu("menu", "Garmelix", menuKeys, menuItems);
            }
            // menu entry: chat (1)
            case 1 -> send(new Msg(CHAT_OPEN));
            // menu entry: army (2)
            case 2 -> {
                menu("army", "Army", new int[] {ARMY_KEY, TOWN_KEY},
                        new String[] {"Hero's army", "Garrison of " + townName});
            }
            case ARMY_KEY -> show(armyScreen((byte) -3));
            case TOWN_KEY -> show(armyScreen((byte) -4));
            // menu entry: objects (3)
            case 3 -> {
                sendMap();
                objectList();
            }
            // menu entry: shop (4)
            case 4 -> shopMenu();
            case MERCHANT_KEY, INVENTORY_KEY, MAGE_KEY -> openShop(key);
            // menu entry: hero (5)
            case 5 -> heroMenu();
            case HERO_POINTS_KEY -> heroScreen();
            case FIND_HEROES_KEY -> findHeroesForm();
            // menu entry: battle (6)
            case 6 -> startBattle();
            // menu entry: map (7)
            case 7 -> {
                sendMap();
                Msg m = new Msg(SHOW_MAP);
                m.body.writeByte(hero.x);
                m.body.writeByte(hero.y);
                send(m);
            }
            case ABOUT -> page("about", "About", "\\a=1\\v=2\f4Garmelix\f0 stand-in\n"
                    + "\\a=1\f5a hero-and-army strategy game\n"
                    + "\\bgr=6 \\bgc=5316104 \f7\\id" + NEWS_KEY + " News of the realm\n\f1\n"
                    + "You are talking to the stand-in server, not the real one. It keeps a small world in memory: "
                    + "a hero with points, an army, a town with its garrison, a few objects on a map of 50 by 50 "
                    + "tiles, goods in the shop, chat rooms and one battle.\n\n" + HOW_TO_PLAY
                    + "\f7\\id" + MENU_KEY + " Back to the menu");
            case NEWS_KEY -> message("The " + tournament + " starts today: answer to join it. The shop has offers, "
                    + "and a new version may be out.", 1 | 2 | 8 | 16, 3, TOURNAMENT);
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
        MapObject o = find(objectId);
        String text = o == null ? "There is no object " + objectId + " on the map."
                : o.name + " stands at " + o.x + "," + o.y + (o.mode == 2 ? ", wandering within " + o.radius
                + " steps." : ".");
        page("object", o == null ? "Object" : o.name, text + "\n\n\\id" + MENU_KEY + " Back to the menu");
    }

    /** A menu screen (TextMenuScreen list): its entries' keys and names. */
    void menu(String stateName, String title, int[] keys, String[] items) throws IOException {
        Msg m = new Msg(MENU);
        m.body.writeUTF(stateName);
        m.body.writeUTF(title);
        m.body.writeByte(items.length);
        for (int i = 0; i < items.length; i++) {
            m.body.writeInt(keys[i]);
            m.body.writeUTF(items[i]);
        }
        show(m);
    }

    void page(String stateName, String title, String text) throws IOException {
        Msg m = new Msg(PAGE);
        m.body.writeUTF(stateName);
        m.body.writeUTF(title);
        m.body.writeUTF(text);
        show(m);
    }

    void show(Msg screen) throws IOException {
        send(screen);
    }

    // Battle (menu entry 6): one field of BATTLE_ROWS x BATTLE_COLS cells (rows along the screen x), two units on
    // each side; a unit's slot is its index (1..4) in the arrays below; count 0 = it has left the field.
    static final short BATTLE_EXIT = 39;    // c->s: empty (surrender); answered with BATTLE_END
    static final short BATTLE = 125;        // s->c: byte rows, byte cols, byte n, n x (byte slot, byte kind, byte side,
                                            // int count, byte row, byte col), byte m, m x (byte row, byte col) obstacles
    static final short BATTLE_MOVE = 126;   // s->c: byte slot, byte n, n x byte (row << 4 | col), its own cell first
    static final short BATTLE_ATTACK = 127; // s->c: byte slot, int loss, byte type (0 melee, 1 ranged, 2 magic)
    static final short BATTLE_SPELL = 128;  // s->c: byte row, byte col
    static final short BATTLE_END = 129;    // s->c: empty; the client returns to its screens
    static final int BATTLE_ROWS = 6, BATTLE_COLS = 5;
    static final int[][] BATTLE_OBSTACLES = {{2, 2}, {3, 4}};
    final int[] unitKind = {0, 1, 2, 3, 4}, unitSide = {0, 0, 0, 1, 1};
    int[] unitCount, unitRow, unitCol;

    /** Starts the battle and plays its turns: unit 1 walks up to unit 3 and kills it, 4 shoots at 2, 1 casts at 4. */
    void startBattle() throws IOException {
        unitCount = new int[] {0, 20, 12, 15, 30};
        unitRow = new int[] {0, 0, 0, BATTLE_ROWS - 1, BATTLE_ROWS - 1};
        unitCol = new int[] {0, 1, 3, 1, 3};
        Msg m = new Msg(BATTLE);
        m.body.writeByte(BATTLE_ROWS);
        m.body.writeByte(BATTLE_COLS);
        m.body.writeByte(unitCount.length - 1);
        for (int slot = 1; slot < unitCount.length; slot++) {
            m.body.writeByte(slot);
            m.body.writeByte(unitKind[slot]);
            m.body.writeByte(unitSide[slot]);
            m.body.writeInt(unitCount[slot]);
            m.body.writeByte(unitRow[slot]);
            m.body.writeByte(unitCol[slot]);
        }
        m.body.writeByte(BATTLE_OBSTACLES.length);
        for (int[] cell : BATTLE_OBSTACLES) {
            m.body.writeByte(cell[0]);
            m.body.writeByte(cell[1]);
        }
        send(m);
        walk(1, unitRow[3] - 1, unitCol[3]);
        attack(3, unitCount[3], 0);
        attack(2, unitCount[2] / 2, 1);
        spell(unitRow[4], unitCol[4]);
    }

    /** Walks a unit to a cell, along the rows first, then along the columns. */
    void walk(int slot, int row, int col) throws IOException {
        ByteArrayOutputStream path = new ByteArrayOutputStream();
        path.write(unitRow[slot] << 4 | unitCol[slot]);
        while (unitRow[slot] != row || unitCol[slot] != col) {
            if (unitRow[slot] != row) {
                unitRow[slot] += Integer.signum(row - unitRow[slot]);
            } else {
                unitCol[slot] += Integer.signum(col - unitCol[slot]);
            }
            path.write(unitRow[slot] << 4 | unitCol[slot]);
        }
        Msg m = new Msg(BATTLE_MOVE);
        m.body.writeByte(slot);
        m.body.writeByte(path.size());
        path.writeTo(m.body);
        send(m);
    }

    /** A hit on a unit: its count drops by the loss; at 0 it leaves the field. */
    void attack(int slot, int loss, int type) throws IOException {
        unitCount[slot] -= loss;
        Msg m = new Msg(BATTLE_ATTACK);
        m.body.writeByte(slot);
        m.body.writeInt(loss);
        m.body.writeByte(type);
        send(m);
    }

    void spell(int row, int col) throws IOException {
        Msg m = new Msg(BATTLE_SPELL);
        m.body.writeByte(row);
        m.body.writeByte(col);
        send(m);
    }

    /** Surrender: the battle is over. */
    void endBattle() throws IOException {
        unitCount = null;
        send(new Msg(BATTLE_END));
    }

    // Map objects and the map (menu entries 3 and 7): a 50x50 map of grass (terrain 2) with a river (1) along
    // x = RIVER_X, crossed by a road (4) at y = BRIDGE_Y, and mountains (6) in MOUNTAINS {x0, y0, x1, y1}; the
    // player's hero and the objects on it (type = the frame in objects.png and the image_size.bin key; 2 = a 2x2 town).
    static final short OBJECT_ORDER = 62; // c->s: byte order (4 = summon to the hero), int id; answered with MOVE_OBJECT
    static final short OBJECT_LIST = 110; // s->c: String title, byte n, n x (short frame, byte x, byte y, byte mask,
                                          // String label, int id); mask: 1 summon, 2 info, 4 show on map
    static final short MAP = 111;         // s->c: 2500 tiles (y * 50 + x), the hero, byte n, n objects; hero and
                                          // objects: int id, byte type, byte x, byte y, byte mode, byte radius
    static final short SHOW_MAP = 112;    // s->c: byte x, byte y: the map view, centred there
    static final short MOVE_OBJECT = 113; // s->c: int id, byte type, byte x, byte y
    static final int RIVER_X = 20, BRIDGE_Y = 30;
    static final int[] MOUNTAINS = {14, 5, 15, 6};

    /** A map object; mode 1 stands, 2 wanders within radius steps. */
    static final class MapObject {
        final int id, type, mode, radius, mask;
        final String name;
        int x, y;

        MapObject(int id, String name, int type, int x, int y, int mode, int radius, int mask) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.x = x;
            this.y = y;
            this.mode = mode;
            this.radius = radius;
            this.mask = mask;
        }
    }

    final MapObject hero = new MapObject(500, "Your hero", 0, 15, 12, 1, 0, 0);
    final MapObject[] objects = {
            new MapObject(501, "Town of Arvel", 2, 10, 5, 1, 0, 6),
            new MapObject(502, "Gold mine", 1, 27, 16, 1, 0, 6),
            new MapObject(503, "Wandering knight", 3, 17, 9, 2, 4, 7),
            new MapObject(504, "Scout", 0, 33, 40, 1, 0, 5),
            new MapObject(505, "Camp", 5, 18, 9, 1, 0, 4),
            new MapObject(506, "Old ruins", 4, 12, 20, 1, 0, 0)};

    void sendMap() throws IOException {
        Msg m = new Msg(MAP);
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 50; x++) {
                boolean mountain = x >= MOUNTAINS[0] && y >= MOUNTAINS[1] && x <= MOUNTAINS[2] && y <= MOUNTAINS[3];
                m.body.writeByte(x == RIVER_X ? (y == BRIDGE_Y ? 4 : 1) : mountain ? 6 : 2);
            }
        }
        writeObject(m, hero);
        m.body.writeByte(objects.length);
        for (MapObject o : objects) {
            writeObject(m, o);
        }
        send(m);
    }

    void writeObject(Msg m, MapObject o) throws IOException {
        m.body.writeInt(o.id);
        m.body.writeByte(o.type);
        m.body.writeByte(o.x);
        m.body.writeByte(o.y);
        m.body.writeByte(o.mode);
        m.body.writeByte(o.radius);
    }

    void objectList() throws IOException {
        Msg m = new Msg(OBJECT_LIST);
        m.body.writeUTF("Objects");
        m.body.writeByte(objects.length);
        for (MapObject o : objects) {
            m.body.writeShort(o.type);
            m.body.writeByte(o.x);
            m.body.writeByte(o.y);
            m.body.writeByte(o.mask);
            m.body.writeUTF(o.name + " at " + o.x + "," + o.y);
            m.body.writeInt(o.id);
        }
        show(m);
    }

    /** Summon (order 4): the object goes to the hero's tile; the client puts it on the nearest free place. */
    void objectOrder(byte order, int id) throws IOException {
        MapObject o = find(id);
        if (order != 4 || o == null || (o.mask & 1) == 0) {
            System.out.println("order " + order + " refused for object " + id);
            return;
        }
        o.x = hero.x;
        o.y = hero.y;
        Msg m = new Msg(MOVE_OBJECT);
        m.body.writeInt(o.id);
        m.body.writeByte(o.type);
        m.body.writeByte(o.x);
        m.body.writeByte(o.y);
        send(m);
    }

    MapObject find(int id) {
        for (MapObject o : objects) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    // Army and garrison (menu entry 2): stacks of the hero's army (at most 5), of the reserve and of the town's
    // garrison. stacks = byte n, n x (int id, byte type, short icon, String name, String text, int count).
    static final int ARMY_KEY = 201, TOWN_KEY = 202; // entries of the army menu
    static final short RESERVE_STACKS = 7; // s->c: stacks of the reserve (the answer to RESERVE)
    static final short ARMY_STACKS = 17;   // s->c: stacks of the army (the answer to SPLIT and MERGE)
    static final short RESERVE = 67;       // c->s: byte 1
    static final short DISMISS = 68;       // c->s: byte list (1 army: the stack goes to the reserve; 2 reserve: it
                                           // leaves), int id
    static final short SPLIT = 71;         // c->s: int id, int amount: a new stack of amount, taken from it
    static final short MERGE = 72;         // c->s: int id: the other stacks of its kind join it
    static final short ARMY = 105;         // s->c: byte screen (-3 army, -4 in the town), stacks of the army, of the
                                           // reserve, and for -4: String town, stacks of its garrison
    final String townName = "Arvel";
    final java.util.List<ArmyStack> army = new java.util.ArrayList<>(java.util.List.of(
            new ArmyStack(1, 1, 3, "Swordsmen", "Sturdy foot soldiers.", 10),
            new ArmyStack(2, 1, 5, "Archers", "They shoot from afar.", 4)));
    final java.util.List<ArmyStack> reserve = new java.util.ArrayList<>(java.util.List.of(
            new ArmyStack(3, 1, 4, "Pikemen", "They hold back riders.", 6)));
    final java.util.List<ArmyStack> garrison = java.util.List.of(
            new ArmyStack(4, 1, 6, "Guards", "The town's watch.", 12),
            new ArmyStack(5, 1, 7, "Crossbowmen", "They guard the walls.", 5));
    int nextStackId = 6;

    /** Units of one kind (type and icon). */
    static final class ArmyStack {
        final int id, type, icon;
        final String name, text;
        int count;

        ArmyStack(int id, int type, int icon, String name, String text, int count) {
            this.id = id;
            this.type = type;
            this.icon = icon;
            this.name = name;
            this.text = text;
            this.count = count;
        }
    }

    Msg armyScreen(byte screen) throws IOException {
        Msg m = new Msg(ARMY);
        m.body.writeByte(screen);
        writeStacks(m, army);
        writeStacks(m, reserve);
        if (screen == -4) {
            m.body.writeUTF(townName);
            writeStacks(m, garrison);
        }
        return m;
    }

    void writeStacks(Msg m, java.util.List<ArmyStack> stacks) throws IOException {
        m.body.writeByte(stacks.size());
        for (ArmyStack s : stacks) {
            m.body.writeInt(s.id);
            m.body.writeByte(s.type);
            m.body.writeShort(s.icon);
            m.body.writeUTF(s.name);
            m.body.writeUTF(s.text);
            m.body.writeInt(s.count);
        }
    }

    void sendStacks(short code, java.util.List<ArmyStack> stacks) throws IOException {
        Msg m = new Msg(code);
        writeStacks(m, stacks);
        send(m);
    }

    ArmyStack stack(java.util.List<ArmyStack> stacks, int id) {
        for (ArmyStack s : stacks) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /** A new stack of amount after the stack, while the army has room and the stack keeps some. */
    void split(int id, int amount) throws IOException {
        ArmyStack s = stack(army, id);
        if (s != null && army.size() < 5 && amount > 0 && amount < s.count) {
            s.count -= amount;
            army.add(army.indexOf(s) + 1, new ArmyStack(nextStackId++, s.type, s.icon, s.name, s.text, amount));
        }
        sendStacks(ARMY_STACKS, army);
    }

    void merge(int id) throws IOException {
        ArmyStack s = stack(army, id);
        for (java.util.Iterator<ArmyStack> i = army.iterator(); s != null && i.hasNext(); ) {
            ArmyStack other = i.next();
            if (other != s && other.type == s.type && other.icon == s.icon) {
                s.count += other.count;
                i.remove();
            }
        }
        sendStacks(ARMY_STACKS, army);
    }

    /** No answer: the client has already taken the stack off its list. The army keeps its last stack. */
    void dismiss(byte list, int id) throws IOException {
        ArmyStack s = stack(list == 1 ? army : reserve, id);
        if (s != null && list == 1 && army.size() > 1) {
            army.remove(s);
            reserve.add(s);
        } else if (s != null && list == 2) {
            reserve.remove(s);
        }
    }

    // Hero points: free points to place; attributes and derived values (id = index + 1 / index + 11); per attribute
    // what one point changes: {derived index, change}. Without free points, up to MOVE_POINTS may be moved.
    static final short HERO_POINTS = 53;  // c->s: byte n, n x (short attributeId, short change)
    static final short HERO = 120;        // s->c: byte mode (0 place, 1 move), int points, byte k, k x (byte id,
                                          // String name, int value), byte n, n x (byte id, String name, int value,
                                          // byte m, m x (byte derivedId, int change per point))
    static final short FORM = 121;        // s->c: String title, short id, short param, byte n, n x (int fieldId,
                                          // byte type, String label, 1: int min, int max; 2: byte c, c x (String
                                          // choice, byte selected); 3: String text)
    static final short FIND_HEROES = 122; // c->s (the form's id): short param, then per filled field int fieldId
                                          // and 1: int min, int max; 2: byte c, c x byte index; 3: String text
    static final int HERO_POINTS_KEY = 501, FIND_HEROES_KEY = 502, MOVE_POINTS = 3;
    int heroFreePoints = 3;
    final String[] attributeNames = {"Attack", "Defence", "Power"};
    final int[] attributeValues = {5, 1, 1};
    final String[] derivedNames = {"Health", "Mana", "Damage"};
    final int[] derivedValues = {40, 3, 6};
    final int[][][] perPoint = {{{2, 2}}, {{0, 5}}, {{1, 4}, {2, 1}}};
    // the other heroes the search form finds: name, level, faction
    final String[] factions = {"Knights", "Mages", "Rangers"};
    final String[] heroNames = {"Arden", "Brom", "Calla", "Arvid"};
    final int[] heroLevels = {5, 12, 7, 2};
    final int[] heroFactions = {0, 1, 2, 0};

    void heroMenu() throws IOException {
        menu("hero", "Hero", new int[] {HERO_POINTS_KEY, FIND_HEROES_KEY}, new String[] {"Skill points", "Find heroes"});
    }

    void heroScreen() throws IOException {
        Msg m = new Msg(HERO);
        m.body.writeByte(heroFreePoints > 0 ? 0 : 1);
        m.body.writeInt(heroFreePoints > 0 ? heroFreePoints : MOVE_POINTS);
        m.body.writeByte(derivedValues.length);
        for (int j = 0; j < derivedValues.length; j++) {
            m.body.writeByte(j + 11);
            m.body.writeUTF(derivedNames[j]);
            m.body.writeInt(derivedValues[j]);
        }
        m.body.writeByte(attributeValues.length);
        for (int i = 0; i < attributeValues.length; i++) {
            m.body.writeByte(i + 1);
            m.body.writeUTF(attributeNames[i]);
            m.body.writeInt(attributeValues[i]);
            m.body.writeByte(perPoint[i].length);
            for (int[] change : perPoint[i]) {
                m.body.writeByte(change[0] + 11);
                m.body.writeInt(change[1]);
            }
        }
        show(m);
    }

    /** Applies the placed or moved points; the hero screen shows them next time. */
    void placePoints(DataInputStream body) throws IOException {
        for (int n = body.readByte(); n > 0; n--) {
            int i = body.readShort() - 1, change = body.readShort();
            attributeValues[i] += change;
            heroFreePoints -= change;
            for (int[] d : perPoint[i]) {
                derivedValues[d[0]] += change * d[1];
            }
        }
    }

    void findHeroesForm() throws IOException {
        Msg m = new Msg(FORM);
        m.body.writeUTF("Find heroes");
        m.body.writeShort(FIND_HEROES);
        m.body.writeShort(0);
        m.body.writeByte(3);
        m.body.writeInt(1);
        m.body.writeByte(1);
        m.body.writeUTF("Level");
        m.body.writeInt(1);
        m.body.writeInt(20);
        m.body.writeInt(2);
        m.body.writeByte(2);
        m.body.writeUTF("Faction");
        m.body.writeByte(factions.length);
        for (String faction : factions) {
            m.body.writeUTF(faction);
            m.body.writeByte(1);
        }
        m.body.writeInt(3);
        m.body.writeByte(3);
        m.body.writeUTF("Name");
        m.body.writeUTF("");
        send(m);
    }

    /** Answers the search form with the heroes that match the filled fields. */
    void findHeroes(DataInputStream body) throws IOException {
        body.readShort();
        int min = 0, max = Integer.MAX_VALUE;
        boolean[] wanted = {true, true, true};
        String name = "";
        while (body.available() > 0) {
            switch (body.readInt()) {
                case 1 -> {
                    min = body.readInt();
                    max = body.readInt();
                }
                case 2 -> {
                    wanted = new boolean[factions.length];
                    for (int c = body.readByte(); c > 0; c--) {
                        wanted[body.readByte()] = true;
                    }
                }
                default -> name = body.readUTF();
            }
        }
        StringBuilder text = new StringBuilder("Level " + (max == Integer.MAX_VALUE ? "any" : min + "-" + max)
                + ", name " + (name.isEmpty() ? "any" : "\"" + name + "\"") + ":\n");
        for (int i = 0; i < heroNames.length; i++) {
            if (heroLevels[i] >= min && heroLevels[i] <= max && wanted[heroFactions[i]]
                    && heroNames[i].toLowerCase().startsWith(name.toLowerCase())) {
                text.append(heroNames[i]).append(", level ").append(heroLevels[i]).append(", ")
                        .append(factions[heroFactions[i]]).append('\n');
            }
        }
        page("heroes", "Heroes found", text.append("\n\\id" + MENU_KEY + " Back to the menu").toString());
    }

    // Menus, pages, the message view, purchase. The About page (8) links to the news (NEWS_KEY), a message with all
    // keys that asks to join the tournament; the main menu marks the place of the client's own entries.
    static final short ANSWER = 78;     // c->s: int value of a type-3 message; answered with a message
    static final short PURCHASE = 85;   // c->s: int offer index; billing is not rebuilt: answered "not paid"
    static final short UPDATE = 86;     // c->s: byte argument, int id (the message's update key); s->c: a page
    static final short MESSAGE = 95;    // s->c: String text, int flags (1/2/8/16 = keys 101/71/96/update), byte type,
                                        // int value (type 3: a question answered with ANSWER and the value)
    static final int CLIENT_ENTRIES = 66666;
    // the player's first frame in objects.png, sent at login; the purchase offers show frames base-1, base+4, 10,
    // 11, 12 and 12+base
    static final int BASE_FRAME = 1;
    static final int NEWS_KEY = 520;
    static final int TOURNAMENT = 7;
    static final String NEWEST_VERSION = "1.0.0";
    final String tournament = "spring tournament";
    boolean joined;

    void message(String text, int flags, int type, int value) throws IOException {
        Msg m = new Msg(MESSAGE);
        m.body.writeUTF(text);
        m.body.writeInt(flags);
        m.body.writeByte(type);
        m.body.writeInt(value);
        send(m);
    }

    void answer(int value) throws IOException {
        if (value != TOURNAMENT) {
            message("There is no tournament " + value + ".", 0, 0, 0);
        } else {
            message(joined ? "You have already joined the " + tournament + "."
                    : "You have joined the " + tournament + " (" + value + ").", 0, 0, 0);
            joined = true;
        }
    }

    void purchase(int offer) throws IOException {
        message("Offer " + (offer + 1) + " is not paid: there is no billing here.", 0, 0, 0);
    }

    void updatePage() throws IOException {
        Msg m = new Msg(UPDATE);
        m.body.writeUTF("update");
        m.body.writeUTF("Update");
        m.body.writeUTF("The newest version of Garmelix is " + NEWEST_VERSION + ".\n\n"
                + "\\id" + MENU_KEY + " Back to the menu");
        show(m);
    }

    // part of the About page; with it the page takes more than one piece
    static final String HOW_TO_PLAY = "\f4How to play\n\f1"
            + "Chat: pick a room to read its messages, write a line of your own, or answer the author of a line you "
            + "chose. The list of users shows who is in the room.\n\n"
            + "Army: your hero leads a few stacks of units. Split a stack in two, merge stacks of one kind, send a "
            + "stack away or take one from the town's garrison. The last stack never leaves.\n\n"
            + "Objects: the things on the map around your hero. Choose one to see where it stands, or to ask it for "
            + "an invitation.\n\n"
            + "Shop: choose goods and how many of them you want, then buy them. The price is taken from your money, "
            + "and the goods go to your hero's inventory.\n\n"
            + "Hero: spend the free skill points on the hero's attributes. Until you confirm, you can take points "
            + "back.\n\n"
            + "Battle: move your units over the field and attack the other side's units. The battle ends when one "
            + "side has no unit left, or when you leave it.\n\n"
            + "Map: the world of 50 by 50 tiles, with your hero in the middle and other heroes wandering about.\n\n"
            + "Keys: the arrows and FIRE move and choose, the left soft key runs the chosen key of the bar at the "
            + "bottom, # chooses the next key and the right soft key goes back. Taps work too.\n\n";

    /** Resumes the player's session: sends again what the lost connection sent after the client's last message. */
    void resume(int player, short lastPacketId) throws IOException {
        System.out.println("resume, player " + player + ", last message " + lastPacketId);
        boolean after = false;
        for (byte[] pieces : lost) {
            if (after) {
                out.write(pieces);
                sent.add(pieces);
            }
            after |= ((pieces[0] & 0xff) << 8 | (pieces[1] & 0xff)) == lastPacketId;
        }
        out.flush();
    }

    // Shop and inventory (menu entry 4): the merchant (row 0 the hero's bag, row 1 his goods, in gold), the hero's
    // inventory (row 0 the worn items, sent in PLAYER; row 1 the bag) and the mage (row 0 the hero's spells, sent in
    // PLAYER; row 1 his spells, in paid money). Ids are unique in the world: an order's pairs don't name their row.
    // ware = int id, byte type, short icon, String name, String text, int owned, byte n, n x int price (by
    // currency), int weight, byte kinds (1 weapon, 2 armour, 4 potion, 8 scroll, 16 other), byte active
    static final short CLOSE_TRADE = 15; // c->s: empty, the trade panel is closed
    static final short ORDER = 25;       // c->s: n x (int id, int amount), row 0 first; answered with PLAYER and the
                                         // panel again
    static final short DISCARD = 83;     // c->s: n x int id: the items leave the hero
    static final short PLAYER = 16;      // s->c (the reply kind-2 orders await; it ends a kind-1 order's wait too):
                                         // int gold, int paid, byte n, n stats x (byte id, String name, int value),
                                         // byte n, n worn x (byte slot, ware), byte n, n spells x (byte slot, ware)
    static final short SHOP = 116;       // s->c: int flags, short order label, String title, byte skipPrompt, byte
                                         // up, down, right, left (rates); rows 0 and 1: short n, n x (byte 0 empty, or
                                         // byte 1 + ware), byte k, k x String notice, byte capAtOwned, byte
                                         // floorAtZero, short frame ((currency + 1) << 8), byte weight, short limit
    static final int MERCHANT_KEY = 401, INVENTORY_KEY = 402, MAGE_KEY = 403; // entries of the shop menu
    // panel flags: keys (1 all, 2 select, 4 filters, 8 usable only, 32 discard), rules of row 1 (bits 8-15),
    // row 0 from the hero, amounts of row 0 / row 1 editable, kind
    static final int MONEY = 1 << 8, ROOM = 2 << 8, WEIGHT = 4 << 8, ACTIVE = 8 << 8, FROM_HERO = 1 << 27,
            EDIT0 = 1 << 28, EDIT1 = 1 << 29, ITEMS = 1 << 30, SPELLS = 2 << 30;
    int gold = 25, paid = 30;
    final java.util.List<Ware> bag = new java.util.ArrayList<>(java.util.List.of(
            new Ware(21, 1, 10, "Axe", "A woodcutter's axe.", 1, 8, 0, 30, 1, true),
            new Ware(22, 5, 11, "Anvil", "Far too heavy to carry.", 1, 40, 0, 150, 16, true),
            new Ware(23, 5, 12, "Cursed ring", "No one can wear it.", 1, 1, 0, 1, 16, false),
            new Ware(24, 3, 13, "Healing potion", "Heals 20 points.", 5, 5, 0, 2, 4, true),
            new Ware(25, 2, 14, "Leather cap", "Light head cover.", 1, 6, 0, 10, 2, true),
            new Ware(26, 2, 15, "Old boots", "Worn through.", 1, 1, 0, 10, 2, true)));
    final java.util.List<Ware> worn = new java.util.ArrayList<>(java.util.Arrays.asList(
            new Ware(31, 1, 20, "Sword", "A soldier's sword.", 1, 12, 0, 30, 1, true),
            new Ware(32, 2, 21, "Shield", "Oak and iron.", 1, 10, 0, 40, 2, true),
            new Ware(33, 2, 22, "Helmet", "Keeps the head.", 1, 9, 0, 20, 2, true),
            new Ware(34, 3, 13, "Healing potion", "Heals 20 points.", 3, 5, 0, 2, 4, true), null));
    final java.util.List<Ware> spells = new java.util.ArrayList<>(java.util.Collections.nCopies(30, (Ware) null));
    final java.util.List<Ware> goods = java.util.List.of(
            new Ware(11, 1, 16, "Dagger", "Short and sharp.", 1, 10, 0, 10, 1, true),
            new Ware(12, 2, 17, "Leather armour", "Light armour.", 1, 20, 0, 30, 2, true),
            new Ware(13, 3, 13, "Healing potion", "Heals 20 points.", 1, 5, 0, 2, 4, true),
            new Ware(14, 4, 18, "Scroll of light", "Lights a dark place.", 1, 15, 0, 1, 8, true));
    final java.util.List<Ware> mageSpells = java.util.List.of(
            new Ware(41, 6, 30, "Fireball", "Burns a unit.", 1, 0, 20, 0, 8, true),
            new Ware(42, 6, 31, "Ice wall", "Blocks a cell.", 1, 0, 25, 0, 8, true));
    int shopShown;
    int nextWareId = 100;

    /** An item of the hero or of a trader: a stack of a type and icon. */
    static final class Ware {
        final int id, type, icon, gold, paid, weight, kinds;
        final String name, text;
        final boolean active;
        int count;

        Ware(int id, int type, int icon, String name, String text, int count, int gold, int paid, int weight,
             int kinds, boolean active) {
            this.id = id;
            this.type = type;
            this.icon = icon;
            this.name = name;
            this.text = text;
            this.count = count;
            this.gold = gold;
            this.paid = paid;
            this.weight = weight;
            this.kinds = kinds;
            this.active = active;
        }

        void write(DataOutputStream d) throws IOException {
            d.writeInt(id);
            d.writeByte(type);
            d.writeShort(icon);
            d.writeUTF(name);
            d.writeUTF(text);
            d.writeInt(count);
            d.writeByte(2);
            d.writeInt(gold);
            d.writeInt(paid);
            d.writeInt(weight);
            d.writeByte(kinds);
            d.writeByte(active ? 1 : 0);
        }
    }

    void shopMenu() throws IOException {
        menu("shop", "Shop", new int[] {MERCHANT_KEY, INVENTORY_KEY, MAGE_KEY},
                new String[] {"Merchant", "Inventory", "Mage"});
    }

    /** Sends the hero, then the trade panel of the shop menu's entry. */
    void openShop(int key) throws IOException {
        shopShown = key;
        sendHero();
        Msg m = new Msg(SHOP);
        if (key == MERCHANT_KEY) {
            tradeHeader(m, ITEMS | EDIT0 | EDIT1 | MONEY | 1 | 2 | 4 | 8, 600, "Merchant", false);
            tradeRow(m, bag, new String[0], true, 0x100, -1);
            tradeRow(m, goods, new String[] {"You have not enough gold."}, false, 0x100, 1);
        } else if (key == INVENTORY_KEY) {
            tradeHeader(m, ITEMS | FROM_HERO | EDIT0 | EDIT1 | ROOM | WEIGHT | ACTIVE | 1 | 2 | 8 | 32, 601,
                    "Inventory", false);
            tradeRow(m, java.util.List.of(), new String[0], true, 0, 1);
            tradeRow(m, bag, new String[] {"All five places are taken.", "That is too heavy to carry.",
                    "You cannot use that."}, true, 0, 1);
        } else {
            tradeHeader(m, SPELLS | FROM_HERO | EDIT1 | MONEY | 2, 602, "Mage", true);
            tradeRow(m, java.util.List.of(), new String[0], true, 0x200, 1);
            tradeRow(m, mageSpells, new String[] {"You have not enough crystals."}, false, 0x200, 1);
        }
        show(m);
    }

    void tradeHeader(Msg m, int flags, int orderLabel, String title, boolean skipPrompt) throws IOException {
        m.body.writeInt(flags);
        m.body.writeShort(orderLabel);
        m.body.writeUTF(title);
        m.body.writeByte(skipPrompt ? 1 : 0);
        m.body.write(new byte[] {1, -1, 10, -10});
    }

    void tradeRow(Msg m, java.util.List<Ware> row, String[] notices, boolean capAtOwned, int frame, int weight)
            throws IOException {
        m.body.writeShort(row.size());
        for (Ware w : row) {
            m.body.writeByte(w == null ? 0 : 1);
            if (w != null) {
                w.write(m.body);
            }
        }
        m.body.writeByte(notices.length);
        for (String notice : notices) {
            m.body.writeUTF(notice);
        }
        m.body.writeByte(capAtOwned ? 1 : 0);
        m.body.writeByte(1);
        m.body.writeShort(frame);
        m.body.writeByte(weight);
        m.body.writeShort(0);
    }

    void sendHero() throws IOException {
        Msg m = new Msg(PLAYER);
        m.body.writeInt(gold);
        m.body.writeInt(paid);
        m.body.writeByte(1);
        m.body.writeByte(14);
        m.body.writeUTF("Capacity");
        m.body.writeInt(2);
        for (java.util.List<Ware> slots : java.util.List.of(worn, spells)) {
            m.body.writeByte((int) slots.stream().filter(w -> w != null).count());
            for (int i = 0; i < slots.size(); i++) {
                if (slots.get(i) != null) {
                    m.body.writeByte(i);
                    slots.get(i).write(m.body);
                }
            }
        }
        send(m);
    }

    /** Moves the ordered amounts: out of the hero's row (sold, or taken off into the bag) or into it (bought). */
    void order(DataInputStream body) throws IOException {
        java.util.List<Ware> heroRow = shopShown == MERCHANT_KEY ? bag : shopShown == INVENTORY_KEY ? worn : spells;
        java.util.List<Ware> other = shopShown == MERCHANT_KEY ? goods : shopShown == INVENTORY_KEY ? bag : mageSpells;
        while (body.available() > 0) {
            int id = body.readInt(), n = body.readInt();
            Ware w = findWare(heroRow, id);
            if (w != null) {
                take(heroRow, w, n);
                if (other == bag) {
                    put(bag, w, n);
                } else {
                    pay(w, -n);
                }
            } else if ((w = findWare(other, id)) != null) {
                if (other == bag) {
                    take(bag, w, n);
                } else {
                    pay(w, n);
                }
                put(heroRow, w, n);
            }
        }
        openShop(shopShown);
    }

    void discard(DataInputStream body) throws IOException {
        while (body.available() > 0) {
            int id = body.readInt();
            for (java.util.List<Ware> list : java.util.List.of(bag, worn, spells)) {
                Ware w = findWare(list, id);
                if (w != null) {
                    take(list, w, w.count);
                }
            }
        }
    }

    void pay(Ware w, int n) {
        if (shopShown == MAGE_KEY) {
            paid -= w.paid * n;
        } else {
            gold -= w.gold * n;
        }
    }

    Ware findWare(java.util.List<Ware> list, int id) {
        for (Ware w : list) {
            if (w != null && w.id == id) {
                return w;
            }
        }
        return null;
    }

    // worn items and spells keep their slots
    void take(java.util.List<Ware> list, Ware w, int n) {
        w.count -= n;
        if (w.count <= 0) {
            if (list == bag) {
                list.remove(w);
            } else {
                list.set(list.indexOf(w), null);
            }
        }
    }

    // onto a stack of the same type and icon, else into the first free slot
    void put(java.util.List<Ware> list, Ware w, int n) {
        for (Ware h : list) {
            if (h != null && h.type == w.type && h.icon == w.icon) {
                h.count += n;
                return;
            }
        }
        Ware copy = new Ware(nextWareId++, w.type, w.icon, w.name, w.text, n, w.gold, w.paid, w.weight, w.kinds,
                w.active);
        int free = list.indexOf(null);
        if (free >= 0) {
            list.set(free, copy);
        } else {
            list.add(copy);
        }
    }

    // Chat (menu entry 1): rooms of lines; a line is public (target 0) or private, seen only by its author and its
    // target. Room -1 holds the player's private lines: folder 1 those to him, folder 2 those from him. Pages show
    // the newest lines first (page 0); lines of ignored users and lines the player reported are left out for him.
    // In pages: name "\id<uid> Name", line "\id<lineId> text", when 1 = a friend (another font).
    static final short CHAT_PAGE = 56;   // c->s the post: byte private, int uid, String text; answered with page 0.
                                         // s->c a page: byte n, n x (String name, String line, int uid, int when),
                                         // byte newer pages, byte older pages, byte lines to report
    static final short CHAT_ROOM = 57;   // c->s int roomId (-100 = back to the list: no answer);
                                         // s->c int lines, int users (room -1: int folder 1, int folder 2),
                                         // then (not room -1) the unread private lines as live lines
    static final short CHAT_NAV = 58;    // c->s byte nav (0 first page, 1 older, 2 newer) [byte folder, room -1]
    static final short CHAT = 60;        // c->s empty: open, answered with the rooms, then the unread private lines
                                         // as live lines; byte 1: close, no answer
    static final short CHAT_LIST = 61;   // c->s byte nav: the room's users. s->c byte 0, byte n, n x (int id, String
                                         // name) the rooms; or byte 1, users as a page's lines, byte prev, byte next
    static final short CHAT_SEARCH = 79; // c->s byte 1: answered with the search form (the FORM layout)
    static final short CHAT_REPORT = 82; // c->s int lineId (complaint); answered with the page again
    static final short CHAT_FRIEND = 88; // c->s byte 0, int uid; answered with the page or the users again
    static final short CHAT_IGNORE = 89; // c->s byte 0, int uid; answered with the page or the users again
    static final short CHAT_LINES = 100; // s->c live lines: byte n, n x (String name, String text, int uid, int when)
    static final short CHAT_OPEN = 101;  // s->c empty: the client opens the chat
    static final short CHAT_FIND = 102;  // c->s the search form's OK: short roomId, [int 1, String name],
                                         // int 2, byte c, c x byte (0 this room, 1 all rooms); answered with users
    static final int CHAT_PAGE_SIZE = 5;
    final int[] chatUsers = {playerId, 1002, 1003, 1004};
    final String[] chatNames = {"Hero", "Anna", "Boris", "Clara"};
    final int[] roomIds = {1, 2, -1};
    final String[] roomNames = {"Tavern", "Guild", "Private"};
    record ChatLine(int id, int room, int author, int target, String text) {
    }
    final java.util.List<ChatLine> chatLines = new java.util.ArrayList<>(java.util.List.of(
            new ChatLine(1, 1, 1002, 0, "Welcome to the Tavern!"),
            new ChatLine(2, 1, 1003, 1002, "Meet me at the gate at dusk."),
            new ChatLine(3, 1, 1004, 0, "Anyone up for a raid tonight?"),
            new ChatLine(4, 1, 1002, 0, "The ale is cheap today."),
            new ChatLine(5, 2, 1003, 0, "Guild meeting at noon."),
            new ChatLine(6, 2, 1002, 0, "Bring your dues."),
            new ChatLine(7, 2, 1003, 0, "The smith has new blades."),
            new ChatLine(8, 2, 1002, 0, "Who guards the gate tonight?"),
            new ChatLine(9, 2, 1003, 0, "I will."),
            new ChatLine(10, 2, 1002, 0, "Thanks, Boris."),
            new ChatLine(11, 2, 1003, 0, "Meeting over."),
            new ChatLine(12, -1, 1002, playerId, "Welcome, Hero!"),
            new ChatLine(13, -1, 1003, playerId, "Your army waits at the gate."),
            new ChatLine(14, -1, 1002, playerId, "The guild meets at noon."),
            new ChatLine(15, -1, 1003, playerId, "I can sell you ten archers."),
            new ChatLine(16, -1, 1002, playerId, "Watch out for the river."),
            new ChatLine(17, -1, 1003, playerId, "See you in the Tavern.")));
    // the private lines to the player he has not read in folder 1 yet
    final java.util.Set<Integer> unread = new java.util.HashSet<>(java.util.List.of(12, 13, 14, 15, 16, 17));
    final java.util.Set<Integer> reported = new java.util.HashSet<>(), friends = new java.util.HashSet<>(),
            ignored = new java.util.HashSet<>();
    // where the player is: room, folder (room -1), page; the users listed and their page; users shown last
    int chatRoom, chatFolder = 1, chatPage, userPage;
    java.util.List<Integer> shownUsers = new java.util.ArrayList<>();
    boolean onUsers;

    void chatDispatch(short code, DataInputStream body) throws IOException {
        switch (code) {
            case CHAT -> {
                if (body.available() == 0) {
                    openChat();
                }
            }
            case CHAT_ROOM -> enterRoom(body.readInt());
            case CHAT_NAV -> {
                int nav = body.readByte();
                if (body.available() > 0) {
                    chatFolder = body.readByte();
                }
                chatPage = nav == 0 ? 0 : Math.max(0, chatPage + (nav == 1 ? 1 : -1));
                chatPage();
            }
            case CHAT_PAGE -> {
                boolean toOne = body.readByte() == 1;
                int uid = body.readInt();
                chatLines.add(new ChatLine(chatLines.size() + 1, chatRoom, playerId, toOne ? uid : 0, body.readUTF()));
                chatPage = 0;
                chatPage();
            }
            case CHAT_LIST -> {
                int nav = body.readByte();
                if (nav == 0) {
                    shownUsers = roomUsers(chatRoom);
                }
                userPage = nav == 0 ? 0 : Math.max(0, userPage + (nav == 1 ? 1 : -1));
                usersPage();
            }
            case CHAT_SEARCH -> searchForm();
            case CHAT_FIND -> findUsers(body);
            case CHAT_REPORT -> {
                reported.add(body.readInt());
                chatPage();
            }
            case CHAT_FRIEND, CHAT_IGNORE -> {
                body.readByte();
                (code == CHAT_FRIEND ? friends : ignored).add(body.readInt());
                if (onUsers) {
                    usersPage();
                } else {
                    chatPage();
                }
            }
        }
    }

    void openChat() throws IOException {
        Msg m = new Msg(CHAT_LIST);
        m.body.writeByte(0);
        m.body.writeByte(roomIds.length);
        for (int i = 0; i < roomIds.length; i++) {
            m.body.writeInt(roomIds[i]);
            m.body.writeUTF(roomNames[i]);
        }
        send(m);
        unreadLines();
    }

    // the unread private lines as live lines: on the chat's open and on entering a room
    void unreadLines() throws IOException {
        java.util.List<ChatLine> news = new java.util.ArrayList<>();
        for (ChatLine l : lines(-1, 1)) {
            if (unread.contains(l.id())) {
                news.add(l);
            }
        }
        if (!news.isEmpty()) {
            Msg m = new Msg(CHAT_LINES);
            m.body.writeByte(news.size());
            for (ChatLine l : news) {
                m.body.writeUTF(chatName(l.author()));
                m.body.writeUTF(l.text());
                m.body.writeInt(l.author());
                m.body.writeInt(0);
            }
            send(m);
        }
    }

    void enterRoom(int room) throws IOException {
        if (room == -100) {
            return;
        }
        chatRoom = room;
        chatFolder = 1;
        chatPage = 0;
        Msg m = new Msg(CHAT_ROOM);
        m.body.writeInt(lines(room, 1).size());
        m.body.writeInt(room == -1 ? lines(room, 2).size() : roomUsers(room).size());
        send(m);
        if (room != -1) {
            unreadLines();
        }
    }

    /** The lines of a room (or of a folder of room -1) the player sees, oldest first. */
    java.util.List<ChatLine> lines(int room, int folder) {
        java.util.List<ChatLine> list = new java.util.ArrayList<>();
        for (ChatLine l : chatLines) {
            boolean in = room != -1 ? l.room() == room && seen(l)
                    : folder == 1 ? l.target() == playerId : l.author() == playerId && l.target() != 0;
            if (in && !reported.contains(l.id()) && !ignored.contains(l.author())) {
                list.add(l);
            }
        }
        return list;
    }

    boolean seen(ChatLine l) {
        return l.target() == 0 || l.author() == playerId || l.target() == playerId;
    }

    /** The authors of the lines in a room the player sees (ignored ones too). */
    java.util.List<Integer> roomUsers(int room) {
        java.util.List<Integer> users = new java.util.ArrayList<>();
        for (int uid : chatUsers) {
            for (ChatLine l : chatLines) {
                if (l.room() == room && l.author() == uid && seen(l) && !users.contains(uid)) {
                    users.add(uid);
                }
            }
        }
        return users;
    }

    String chatName(int uid) {
        for (int i = 0; i < chatUsers.length; i++) {
            if (chatUsers[i] == uid) {
                return chatNames[i];
            }
        }
        return "?";
    }

    void chatPage() throws IOException {
        onUsers = false;
        boolean sentFolder = chatRoom == -1 && chatFolder == 2;
        java.util.List<ChatLine> list = lines(chatRoom, chatFolder);
        chatPage = Math.max(0, Math.min(chatPage, (list.size() - 1) / CHAT_PAGE_SIZE));
        int end = list.size() - chatPage * CHAT_PAGE_SIZE, start = Math.max(0, end - CHAT_PAGE_SIZE);
        Msg m = new Msg(CHAT_PAGE);
        m.body.writeByte(end - start);
        for (ChatLine l : list.subList(start, end)) {
            // the sent folder names the target: a reply goes to him
            int uid = sentFolder ? l.target() : l.author();
            String to = l.target() == 0 ? "" : ", to " + (l.target() == playerId ? "you" : chatName(l.target()));
            m.body.writeUTF("\\id" + uid + " " + (sentFolder ? "to " + chatName(uid) : chatName(uid) + to));
            m.body.writeUTF("\\id" + l.id() + " " + l.text());
            m.body.writeInt(uid);
            m.body.writeInt(friends.contains(uid) ? 1 : 0);
            if (chatRoom == -1 && chatFolder == 1) {
                unread.remove(l.id());
            }
        }
        m.body.writeBoolean(chatPage > 0);
        m.body.writeBoolean(start > 0);
        m.body.writeBoolean(end > start);
        send(m);
    }

    void usersPage() throws IOException {
        onUsers = true;
        userPage = Math.max(0, Math.min(userPage, (shownUsers.size() - 1) / CHAT_PAGE_SIZE));
        int start = userPage * CHAT_PAGE_SIZE, end = Math.min(shownUsers.size(), start + CHAT_PAGE_SIZE);
        Msg m = new Msg(CHAT_LIST);
        m.body.writeByte(1);
        m.body.writeByte(end - start);
        for (int uid : shownUsers.subList(start, end)) {
            int count = 0;
            for (ChatLine l : chatLines) {
                count += l.author() == uid && seen(l) ? 1 : 0;
            }
            m.body.writeUTF("\\id" + uid + " " + chatName(uid));
            m.body.writeUTF("\\id" + uid + " " + count + " lines" + (friends.contains(uid) ? ", friend" : "")
                    + (ignored.contains(uid) ? ", ignored" : ""));
            m.body.writeInt(uid);
            m.body.writeInt(friends.contains(uid) ? 1 : 0);
        }
        m.body.writeBoolean(start > 0);
        m.body.writeBoolean(end < shownUsers.size());
        send(m);
    }

    void searchForm() throws IOException {
        Msg m = new Msg(CHAT_SEARCH);
        m.body.writeUTF("Find users");
        m.body.writeShort(CHAT_FIND);
        m.body.writeShort(chatRoom);
        m.body.writeByte(2);
        m.body.writeInt(1);
        m.body.writeByte(3);
        m.body.writeUTF("Name");
        m.body.writeUTF("");
        m.body.writeInt(2);
        m.body.writeByte(2);
        m.body.writeUTF("Where");
        m.body.writeByte(2);
        m.body.writeUTF("This room");
        m.body.writeByte(1);
        m.body.writeUTF("All rooms");
        m.body.writeByte(0);
        send(m);
    }

    /** The users whose name holds the typed text, in the room or everywhere; shown as a users page. */
    void findUsers(DataInputStream body) throws IOException {
        int room = body.readShort();
        String name = "";
        boolean everywhere = false;
        while (body.available() > 0) {
            if (body.readInt() == 1) {
                name = body.readUTF().toLowerCase();
            } else {
                for (int c = body.readByte(); c > 0; c--) {
                    everywhere |= body.readByte() == 1;
                }
            }
        }
        shownUsers = new java.util.ArrayList<>();
        for (int uid : everywhere ? java.util.Arrays.stream(chatUsers).boxed().toList() : roomUsers(room)) {
            if (chatName(uid).toLowerCase().contains(name)) {
                shownUsers.add(uid);
            }
        }
        userPage = 0;
        usersPage();
    }

    /** Writes a message cut into pieces of at most PAYLOAD bytes, back to back; keeps them for a resume. */
    void send(Msg m) throws IOException {
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(whole);
        d.writeShort(m.code);
        d.writeShort(m.bytes.size());
        d.writeShort(m.next);
        m.bytes.writeTo(d);
        byte[] all = whole.toByteArray();
        int total = (all.length + PAYLOAD - 1) / PAYLOAD;
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(pieces);
        for (int i = 0; i < total; i++) {
            int len = Math.min(PAYLOAD, all.length - i * PAYLOAD);
            o.writeShort(sequence);
            o.writeByte(total);
            o.writeByte(i);
            o.writeShort(len);
            o.write(all, i * PAYLOAD, len);
        }
        sent.add(pieces.toByteArray());
        pieces.writeTo(out);
        out.flush();
        sequence = (short) (sequence == Short.MAX_VALUE ? 1 : sequence + 1);
    }

    /** A message being built: code, the code the client is to await next (0 = none) and body. */
    static final class Msg {
        final short code;
        short next;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream body = new DataOutputStream(bytes);

        Msg(short code) {
            this.code = code;
        }
    }
}

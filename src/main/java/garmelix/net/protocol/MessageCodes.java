package garmelix.net.protocol;

import garmelix.link.protocol.PacketCodec;

/**
 * The message code table (codes[i] == i) and the codes the tree has no index for.
 */
public final class MessageCodes {

    // Codes with no index in the tree, one place for both directions (layouts: see stubs/GameServer.java).
    // c->s: String version, waits LOGIN; s->c: int playerId (ItemRegistry.currentRoomId), int baseId (the player's
    // first frame in objects.png, ItemRegistry.getBaseId)
    public static final short LOGIN = 90;
    // s->c main menu (TextMenuScreen -109): String stateName, String title, byte n, n x (int id, String item)
    public static final short MENU = 91;
    // s->c rich-text page (TextMenuScreen -108): String stateName, String title, String text
    public static final short PAGE = 92;
    // c->s choice of a menu entry or page link (state-30 key): byte argument, int id; answered with its screen
    public static final short CHOOSE = 93;
    // c->s Main2.showScreen: byte screen, int selectedObjectId; answered with that screen
    public static final short SCREEN = 94;

    // menus, pages, message view, purchase (95-99)
    // s->c MessageView: String text, int flags (1/2/8/16 = keys 101/71/96 purchase/the update key), byte type,
    // int value; type 3 adds a key whose form OK sends codes[78] with the value
    public static final short MESSAGE = 95;
    // s->c a named resource for Main2.archive, read before the jar's own: String name, int n, n bytes
    public static final short RESOURCE = 96;
    // s->c codes[86], the reply the update key (flag 16) awaits: a page, laid out as PAGE
    public static final short UPDATE = 86;
    // chat (100-104)
    // s->c live chat lines (ChatScreen.addPendingMessages): byte n, n x (String name, String line, int uid, int when)
    public static final short CHAT_LINES = 100;
    // s->c the answer to the menu's chat entry: empty; the client opens the chat (ChatScreen.getInstance)
    public static final short CHAT_OPEN = 101;
    // c->s 102: the OK of the chat search form (the form's id in the reply codes[79]): short param, the fields
    // army and garrison (105-109)
    // s->c opens ArmyView: byte screenType (-3 army, -4 in a town, -1 the type-1 entries), stacks of the army,
    // stacks of the reserve, and for -4 String town, stacks of its garrison. stacks = byte n, n x (int id, byte type,
    // short icon, String name, String text, int count); replies codes[17] (army) and codes[7] (reserve) = stacks
    public static final short ARMY = 105;
    // map objects and the map (110-114)
    // s->c list of the player's map objects (ItemListScreen2): String title, byte n, n x (short frame, byte x,
    // byte y, byte mask 1 summon/2 info/4 show on map, String label, int id)
    public static final short OBJECT_LIST = 110;
    // s->c the map: 2500 tiles (y*50+x), the player's hero, byte n, n objects; hero and objects:
    // int id, byte type, byte x, byte y, byte mode (1 standing, 2 wandering), byte radius (of a wanderer)
    public static final short MAP = 111;
    // s->c show the map view centred on a tile: byte x, byte y
    public static final short SHOW_MAP = 112;
    // s->c an object moves (to the nearest free place): int id, byte type, byte x, byte y
    public static final short MOVE_OBJECT = 113;
    // shop and inventory (115-119)
    // trade item = int id, byte type, short icon, String name, String text, int owned, byte n, n x int price (by
    // currency), int weight, byte kinds (filter bits 1/2/4/8/16), byte active
    // s->c codes[16], the tree's reply to codes[25] of kind 2 (spells), also sent before each trade panel: the hero
    // (Player): int money, int paid money, byte n, n stats x (byte id, String name, int value), byte n, n worn
    // items x (byte slot, trade item), byte n, n spells x (byte slot, trade item). Kind-1 orders await codes[17]
    // (the army's stacks); they are answered with this too, which ends any wait
    public static final short PLAYER = 16;
    // s->c the trade panel (InventoryPanel): int flags, short order label, String title, byte skipPrompt,
    // byte up, byte down, byte right, byte left (rates), then rows 0 and 1: short n, n x (byte 0 = empty slot, or
    // byte 1 + trade item), byte k, k x String notice, byte capAtOwned, byte floorAtZero, short frame, byte weight,
    // short limit. Requests: codes[25] (id, amount pairs; answered with PLAYER and the panel again), codes[83]
    // (ids to discard), codes[15] (closed)
    public static final short SHOP = 116;
    // hero points, dialogs, forms, save, sound (120-124)
    // s->c hero points (HeroIncrease): byte mode (0 free points to place, 1 move points between attributes),
    // int points (to place, or at most to move), byte k, k derived values x (byte id, String name, int value),
    // byte n, n attributes x (byte id, String name, int value, byte m, m x (byte derivedId, int change per point));
    // the answer is codes[53]: byte n, n x (short attributeId, short change)
    public static final short HERO = 120;
    // s->c a server form (MenuForm): String title, short id, short param, byte n, n fields x (int fieldId, byte type,
    // String label, then type 1 range: int min, int max; 2 choices: byte c, c x (String choice, byte selected);
    // 3 text: String text). OK sends code id: short param, then per filled field int fieldId and 1: int min, int max
    // (left out unless min < max); 2: byte count, count x byte index; 3: String text (left out when empty)
    public static final short FORM = 121;
    // battle (125-129)
    // s->c battle start (mode 3): byte rows, byte cols, byte n, n x (byte slot, byte kind, byte side, int count,
    // byte row, byte col), byte m, m x (byte row, byte col) obstacles
    public static final short BATTLE = 125;
    // s->c a unit walks (UnitPathEffect): byte slot, byte n, n x byte (row << 4 | col), its own cell first
    public static final short BATTLE_MOVE = 126;
    // s->c a unit is hit (UnitAttackEffect): byte slot, int loss, byte type (0 melee, 1 ranged, 2 magic)
    public static final short BATTLE_ATTACK = 127;
    // s->c a spell over a cell (ImageAnimation): byte row, byte col
    public static final short BATTLE_SPELL = 128;
    // s->c the battle is over (the answer to codes[39], the surrender): empty; back to the screens
    public static final short BATTLE_END = 129;

    // codes[i] == i; keep it longer than the highest code above
    public static short[] codes = new short[130];

    static {
        for (short i = 0; i < codes.length; i++) {
            codes[i] = i;
        }
    }

    /** Puts the body reader back at the body start. */
    public static void reset() {
        PacketCodec.reset();
    }
}

package garmelix.net.protocol;

import garmelix.link.protocol.PacketCodec;

/**
 * The message code table (codes[i] == i) and the message codes used by name.
 */
public final class MessageCodes {

    // The codes used by name, one place for both directions (layouts: stubs/GameServer.java)
    // login: c->s the version, s->c the player's ids
    public static final short LOGIN = 90;
    // s->c the main menu (TextMenuScreen -109)
    public static final short MENU = 91;
    // s->c a rich-text page (TextMenuScreen -108)
    public static final short PAGE = 92;
    // c->s the choice of a menu entry or page link (state-30 key)
    public static final short CHOOSE = 93;
    // c->s Main2.showScreen: a screen of the selected object
    public static final short SCREEN = 94;
    // s->c MessageView
    public static final short MESSAGE = 95;
    // s->c a named resource for Main2.archive
    public static final short RESOURCE = 96;
    // s->c codes[86], the page the update key awaits
    public static final short UPDATE = 86;
    // s->c live chat lines (ChatScreen.addPendingMessages)
    public static final short CHAT_LINES = 100;
    // s->c the chat opens (ChatScreen.getInstance)
    public static final short CHAT_OPEN = 101;
    // s->c ArmyView
    public static final short ARMY = 105;
    // s->c the player's map objects (ItemListScreen2)
    public static final short OBJECT_LIST = 110;
    // s->c the map, the hero and the objects
    public static final short MAP = 111;
    // s->c the map view centred on a tile
    public static final short SHOW_MAP = 112;
    // s->c an object moves
    public static final short MOVE_OBJECT = 113;
    // s->c codes[16], the hero (Player); the reply to codes[25]
    public static final short PLAYER = 16;
    // s->c the trade panel (InventoryPanel)
    public static final short SHOP = 116;
    // s->c hero points (HeroIncrease)
    public static final short HERO = 120;
    // s->c a server form (MenuForm)
    public static final short FORM = 121;
    // s->c the battle starts (mode 3)
    public static final short BATTLE = 125;
    // s->c a unit walks (UnitPathEffect)
    public static final short BATTLE_MOVE = 126;
    // s->c a unit is hit (UnitAttackEffect)
    public static final short BATTLE_ATTACK = 127;
    // s->c a spell over a cell (ImageAnimation)
    public static final short BATTLE_SPELL = 128;
    // s->c the battle is over
    public static final short BATTLE_END = 129;

    // codes[i] == i; keep it longer than the highest code above
    public static short[] codes = new short[130];

    static {
        // A short index is enough while the table stays under 32768 entries. Each entry holds its
        // own index, so codes[c] == c for every code from 0 to 129, and a new code above 129 needs
        // a longer table first.
        for (short i = 0; i < codes.length; i++) {
            codes[i] = i;
        }
    }

    /** Puts the body reader back at the body start. */
    public static void reset() {
        // Only delegates: this class keeps no reading position of its own.
        PacketCodec.reset();
    }
}

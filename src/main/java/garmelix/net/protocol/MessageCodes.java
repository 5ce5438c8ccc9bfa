package garmelix.net.protocol;

import garmelix.link.protocol.PacketCodec;

/**
 * The message code table (codes[i] == i) and the codes the tree has no index for.
 */
public final class MessageCodes {

    // Codes with no index in the tree, one place for both directions (layouts: see stubs/GameServer.java).
    // c->s: String version, waits LOGIN; s->c: int playerId (ItemRegistry.currentRoomId)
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
    // chat (100-104)
    // army and garrison (105-109)
    // map objects and the map (110-114)
    // shop and inventory (115-119)
    // hero points, dialogs, forms, save, sound (120-124)
    // battle (125-129)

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

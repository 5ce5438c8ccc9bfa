package garmelix.game.model;

import java.util.Vector;

/**
 * Login data: the player's own army stacks, the other entries filed by type, hero attributes and resources.
 */
public final class ItemRegistry {
    // login data; null before login
    public static ItemRegistry instance;
    // the player's own id, sent on resume
    public static int playerId;
    // the chat is open
    public static boolean inChat;

    // attributes raised with hero points
    public StatEntry[] heroItems = new StatEntry[0];
    // resources the selections change
    public StatEntry[] resourceItems = new StatEntry[0];
    // base frame of the player's own objects in the tile sheet
    private int baseId;
    // own army stacks (at most 5)
    private Item[] stacks;
    // other entries, each filed under its type; null = an entry not known in detail
    private Vector others = new Vector();

    public final void setBaseId(int baseId) {
        this.baseId = baseId;
    }

    public final void setStacks(Item[] stacks) {
        this.stacks = stacks;
    }

    // replaces the other entries
    public final void setOthers(Item[] items) {
        // Old entries are dropped first; a null array leaves the list empty.
        others.removeAllElements();
        for (int i = 0; items != null && i < items.length; i++)
            others.addElement(items[i]);
    }

    // own stacks
    public static Item[] getAll() {
        return instance == null ? null : instance.stacks;
    }

    // other entries of a type; -1 = all
    public static ListItem[] getByType(byte type) {
        if (instance == null)
            return null;
        Vector found = new Vector();
        for (int i = 0; i < instance.others.size(); i++) {
            Item item = (Item) instance.others.elementAt(i);
            // A null entry has no type to read, so it is returned only for -1.
            if (type == -1 || item != null && item.typeId == type)
                found.addElement(item);
        }
        // With type -1 the array can hold null entries.
        ListItem[] items = new ListItem[found.size()];
        found.copyInto(items);
        return items;
    }

    // entry with the id, or null
    public static StatEntry findById(StatEntry[] entries, byte id) {
        for (int i = 0; entries != null && i < entries.length; i++)
            if (entries[i] != null && entries[i].id == id)
                return entries[i];
        return null;
    }

    public final int getBaseId() {
        return baseId;
    }

    // own stacks still owned
    public final int getCount() {
        int n = 0;
        for (int i = 0; stacks != null && i < stacks.length; i++)
            if (stacks[i] != null && stacks[i].maxCount > 0)
                n++;
        return n;
    }

    // number of other entries
    public final int countOthers() {
        return others.size();
    }

    // drops the other entry with the id; -1 = any one
    public final void remove(int id) {
        for (int i = 0; i < others.size(); i++) {
            Item item = (Item) others.elementAt(i);
            // Only the first match goes; with -1 that is the first entry, even a null one.
            if (id == -1 || item != null && item.id == id) {
                others.removeElementAt(i);
                return;
            }
        }
    }

    // files an entry under a type; null = one not known in detail
    public final void add(byte type, Item item) {
        // A null entry is still filed, so countOthers includes it.
        if (item != null)
            item.typeId = type;
        others.addElement(item);
    }
}

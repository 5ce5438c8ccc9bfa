package garmelix.game.model.player;

import garmelix.game.model.ItemRegistry;
import garmelix.game.model.ListItem;
import garmelix.game.model.StatEntry;

/**
 * The player's hero: worn items, spells, money and stats.
 */
public final class Player {
    // stats by id; 14 = carrying capacity / 100
    public static StatEntry[] stats;
    // worn items, 5 slots
    private static ListItem[] equipment = new ListItem[5];
    // spells, 30 slots
    private static ListItem[] spells = new ListItem[30];
    // game money and paid money
    private static long money;
    private static long paidMoney;

    public static ListItem[] getEquipment() {
        return equipment;
    }

    public static void setEquipment(int slot, ListItem item) {
        equipment[slot] = item;
    }

    // spells of a type; -1 = all slots
    public static ListItem[] getSpells(byte type) {
        if (type == -1)
            return spells;
        int n = 0;
        for (int i = 0; i < spells.length; i++)
            if (spells[i] != null && spells[i].getTypeId() == type)
                n++;
        ListItem[] found = new ListItem[n];
        n = 0;
        for (int i = 0; i < spells.length; i++)
            if (spells[i] != null && spells[i].getTypeId() == type)
                found[n++] = spells[i];
        return found;
    }

    public static void setSpell(int slot, ListItem item) {
        spells[slot] = item;
    }

    // balance; paid = the paid currency (the panel's skipPrompt)
    public static long getMoney(boolean paid) {
        return paid ? paidMoney : money;
    }

    public static void setMoney(long money, long paidMoney) {
        Player.money = money;
        Player.paidMoney = paidMoney;
    }

    // value of the stat with the id, or dflt
    public static int getStat(StatEntry[] entries, byte id, int dflt) {
        StatEntry entry = ItemRegistry.findById(entries, id);
        return entry == null ? dflt : entry.value;
    }
}

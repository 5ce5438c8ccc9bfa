package garmelix.game.model;

import garmelix.game.model.player.Player;

/**
 * The hero's spell slots, made ready before the spell panel opens.
 */
public final class SkillList {

    // clears the selections and drops the spells queued for removal
    public static void refresh() {
        ListItem[] spells = Player.getSpells((byte) -1);
        for (int i = 0; i < spells.length; i++) {
            if (spells[i] == null)
                continue;
            if (spells[i].isAvailable())
                spells[i].setCount(0);
            else
                spells[i] = null;
        }
    }
}

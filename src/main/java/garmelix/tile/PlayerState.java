package garmelix.tile;

import garmelix.battle.Assets;

/**
 * The player's hero on the world map.
 */
public final class PlayerState {
    // the hero's map object, or null before the map handler sets it
    public static Assets current;
}

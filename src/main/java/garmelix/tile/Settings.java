/*
 * Holds a changeable static level cap and three public per-instance fields, with no logic.
 */
package garmelix.tile;

public final class Settings {
	// maximum levels
	public static byte MAX_LEVEL = 10;
	
	public int timeout;
	public int size;
	public String name;
}

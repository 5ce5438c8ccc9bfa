package garmelix.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Base for battle effects; subclasses defer to isDone for one extra delay tick.
 */
public abstract class Effect {
	private byte ticks;

	public Effect(Battle battle) {
		ticks = 0;
	}

	abstract void draw(Graphics graphics);

	abstract void update();

	// Returns false on the first call and true on every later one.
	boolean isDone() {

		// ticks never passes 1, so the byte cannot overflow.
		if (ticks > 0) {
			return true;
		}
		ticks++;
		return false;
	}
}

package garmelix.tile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.battle.Assets;
import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.battle.RichTextPanel;
import garmelix.hero.BasePanel;
import garmelix.game.model.ListItem;

/**
 * List item that shows one frame of the tile image and a text label.
 */
public final class Cell extends ListItem {
	// label describing the item
	private String label;
	// map tile x of the object
	private byte x;
	// map tile y of the object
	private byte y;
	// bitmask with properties
	private byte mask;
	// list of command codes
	private byte[] codes;
	
	public Cell(short column, byte x, byte y, byte mask, String label, int index) {
		this.id = index;
		this.column = column;
		this.x = x;
		this.y = y;
		this.mask = mask;
		codes = null;
		
		// count number of active properties
		byte value, count = 0;
		// Only the parameter copy is masked, so this.mask keeps any higher bits. The result is 0
		// to 7, so the shift loop always ends.
		mask &= 7; // only bits 0 to 2 have a command
		do {
			value = (byte)(mask & 1);
			if(value == 1) count++;
			mask >>= 1;
		} while(mask != 0);
		
		// create command codes, prefixed by 51 when more than one is set
		if(count > 0) {
			byte pos;
			// For mask 5: count is 2 and codes is {51, 81, 89}. With none of bits 0 to 2 set,
			// codes stays null.
			if(count > 1) {
				codes = new byte[count+1];
				codes[0] = 51;
				pos = 1;
			}
			else {
				codes = new byte[count];
				pos = 0;
			}
			
			if((byte)(this.mask & 1) == 1) codes[pos++] = 81;
			if((byte)(this.mask & 2) == 2) codes[pos++] = 59;
			// This is the last possible slot, so pos needs no increment.
			if((byte)(this.mask & 4) == 4) codes[pos] = 89;
		}
		
		this.label = label;
	}
	
	// returns the map tile x
	public final byte getX() {
		return x;
	}
	
	// returns the map tile y
	public final byte getY() {
		return y;
	}
	
	// returns the command codes
	public final byte[] getCodes() {
		// The field itself is returned, and it is null when mask has none of bits 0 to 2.
		return codes;
	}
	
	// indicates whether item is compatible with another
	public final boolean isCompatible(ListItem item) {
		return false;
	}
	
	// returns the priority of item
	public final byte getPriority() {
		return 0;
	}
	
	// paints item in a given position
	public final void paint(Graphics graphics, short x, short y, short type) {
		if(graphics == null) 
			return;
		
		// set clipping and paint the background
		Image image = Assets.getTileImage();
		short quantity = (short)Assets.getFrameCount((byte)1);
		short width = (short)(GameCanvas.imageWidth(image)/quantity);
		short height = (short)GameCanvas.imageHeight(image);
		if(image == null) 
			return;
		
		// The clip is saved so it can be restored after the slot is drawn.
		short left = (short)GameCanvas.getClipX(graphics);
		short top = (short)GameCanvas.getClipY(graphics);
		short right = (short)GameCanvas.getClipWidth(graphics);
		short bottom = (short)GameCanvas.getClipHeight(graphics);
		// Drawing is limited to the 30x29 slot.
		GameCanvas.setClip(graphics, x, y, 30, 29);
		BasePanel.drawSlot(graphics, x, y, (type & 1) == 1 ? 1 : 0);
		
		// paint the image
		GameCanvas.drawRegion(graphics, image, column*width, 0, width, height, 0, x+7, y+4, 0);
		GameCanvas.setClip(graphics, left, top, right, bottom);
	}
	
	// shows rich text preview
	public final void showLabel(RichTextPanel panel, String help, short type) {
		if(panel == null) 
			return;
		
		panel.reset();
		if(help != null && !help.equals(""))
			panel.addText(help, GameState.FONT_NORMAL, false, -1);
		panel.addText(label, GameState.FONT_NORMAL, false, -1);
	}
}

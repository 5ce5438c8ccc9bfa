/*
 * Shows two horizontal rows of list items, group 0 on top and group 1 below, where the user sets a
 * count per item and then sends the chosen counts as an order request. One packed int, flags,
 * configures the panel. Its low bits pick which buttons exist, bits 16-23 and 8-15 hold the rule
 * bits that useItem checks for groups 0 and 1, bits 26-29 switch hero-sourced items and per-group
 * editing, and the top two bits give a kind that makes group 0 read equipment (1) or spells (2).
 * Each paint rebuilds hitRegions, which the pointer handlers then search. Keys, touches and
 * buttons all share the selection in currentGroup and currentIndex. Sending writes id/count pairs,
 * zeroes every count and leaves the screen.
 */
package garmelix.hero;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.Main2;
import garmelix.audio.SoundManager;
import garmelix.game.model.ListItem;
import garmelix.game.model.SkillList;
import garmelix.game.model.player.Player;
import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.battle.RichTextPanel;
import garmelix.net.Logger;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;
import garmelix.common.Strings;
import garmelix.ImageLoader;

/**
 * Panel holding two item rows whose counts are edited through keys, touches and buttons and then
 * sent as an order request.
 */
public final class InventoryPanel extends BasePanel {

	/**
	 * Packed configuration: bits 0-7 pick buttons, bits 8-15 and 16-23 hold the rule bits for
	 * groups 1 and 0, bits 26-29 are single switches, and bits 30-31 hold the kind.
	 */
	private int flags;
	/**
	 * Per group, the message strings that useItem indexes by flagIndex, the position of the failed
	 * check among the enabled ones.
	 */
	private String[][] labels;
	/**
	 * Step sizes used in toggle mode: handleKey uses row 0 for up/down and row 1 for right/left,
	 * with column 0 as the default positive step and column 1 as the negative one.
	 */
	private byte[][] rates;
	/**
	 * Per group, OR'd into the paint flags; its high byte minus one also picks the price index, so
	 * 0x0200 reads getPrice(1).
	 */
	private short[] frameIds;
	/**
	 * Per group multiplier applied to price times count when useItem sums the money already
	 * committed.
	 */
	private byte[] weights;
	private short[] limits;
	/**
	 * Row currently being dragged, or -1; only that row is drawn shifted by dragOffset.
	 */
	private byte selected = -1;
	/**
	 * Horizontal pixels dragged since the press; onPointerReleased turns it into whole slots and
	 * resets it.
	 */
	private short dragOffset = 0;
	/**
	 * Per group, the two booleans passed on to changeCount.
	 */
	private boolean[][] enabledFlags;
	private ListItem[][] items;
	/**
	 * Slot rectangles from the latest paint, searched by every pointer handler.
	 */
	private Vector hitRegions = new Vector();
	/**
	 * -1 lets every item pass; any other value is a bit set handed to ListItem.matchesFilter.
	 */
	private byte filterMask;
	/**
	 * Per row, the number of slots scrolled off to the left; it starts at -1 and drawGroup clamps
	 * it to 0 before the first draw.
	 */
	private short[] scrollOffsets;
	/**
	 * Both stay -1 until drawGroup selects the first item it draws.
	 */
	private byte currentGroup;
	private short currentIndex;
	/**
	 * Set by drawGroup to the raw index of the selected item; moveSelection uses it as a step
	 * count.
	 */
	private byte maxCount;
	/**
	 * When true, direction keys and taps on the inherited hit targets change the count instead of
	 * moving the selection.
	 */
	private boolean toggleMode = false;
	/**
	 * False makes the next paint reload the description of the selected item into textPanel.
	 */
	private boolean itemDrawn = false;
	private boolean altMode = false;
	/**
	 * Items whose ids flushPendingOrders sends; it is only filled through the static accessors at
	 * the end of the class.
	 */
	private Vector pendingOrders;
	/**
	 * Set by the first hold step, so a short hold adds one step only once and a later release does
	 * not add it again; cleared on each press.
	 */
	private boolean repeatPending = false;
	private Message helpButton;
	private Message closeButton;
	private Message orderButton;
	private Message toggleButton;
	private Message allButton;
	private Message selectButton;
	private Message upgradeButton;
	private Message repairButton;
	private Message sellButton;
	private Message moveButton;
	private Message lockButton;
	private Message dropButton;
	private Message altButton;
	private Message levelButton;

	/**
	 * Builds the description area under the two rows, then adds buttons according to the low flag
	 * bits. The toggle and help keys come last.
	 */
	public InventoryPanel(int flags, short scrollX) {
		// textPanel is inherited, so an existing one is reused and only cleared.
		if (this.textPanel == null) {
			final short top = (short) (getHeaderHeight() + 74 + 20);
			this.textPanel = new RichTextPanel((short) 2, top,
					(short) (GameCanvas.canvas.getWidth() - 4),
					(short) (GameCanvas.canvas.getHeight() - top - ButtonList.getBottomMargin() - 11), true,
					false);
		} else
			this.textPanel.reset();

		this.flags = flags;
		this.labels = new String[][] { null, null };
		this.rates = new byte[][] { { 1, -1 }, { 10, -10 } };
		this.frameIds = new short[] { 0, 0 };
		this.weights = new byte[] { 1, 1 };
		this.limits = new short[] { 0, 0 };
		this.scrollOffsets = new short[] { -1, -1 };
		this.enabledFlags = new boolean[][] { { true, true }, { true, true } };
		this.items = new ListItem[][] { null, null };
		this.currentGroup = -1;
		this.currentIndex = -1;
		this.filterMask = -1;
		this.buttons = new ButtonList();
		// State 55 is handled like the close button in handleMessage.
		this.buttons.addButton(false, (byte) 55, StateCodes.labelOf((byte) 55));
		this.orderButton = new Message((byte) 83, scrollX);
		this.buttons.addButton(false, this.orderButton);

		// Flag 1: state 78 adds as much as allowed of every usable group-1 item.
		if (hasFlag((byte) 1)) {
			this.allButton = new Message((byte) 78);
			this.allButton.setLabel((short) 191);
			this.allButton.setVisible(true);
			this.buttons.addButton(false, this.allButton);
		}

		// Flag 2: state 77 adds as much as allowed of the selected item.
		if (hasFlag((byte) 2)) {
			this.selectButton = new Message((byte) 77);
			this.buttons.addButton(false, this.selectButton);
		}

		// Flag 4: a state-49 entry whose sub-buttons set the filter. 70 resets it, and 66, 68, 67,
		// 90 and 69 toggle bits 1, 2, 4, 8 and 16 in handleMessage.
		if (hasFlag((byte) 4)) {
			this.buttons.addButton(false, new Message((byte) 49));
			this.upgradeButton = new Message((byte) 70);
			this.buttons.addToGroup((byte) 0, this.upgradeButton);
			this.repairButton = new Message((byte) 66);
			this.buttons.addToGroup((byte) 0, this.repairButton);
			this.sellButton = new Message((byte) 68);
			this.buttons.addToGroup((byte) 0, this.sellButton);
			this.moveButton = new Message((byte) 67);
			this.buttons.addToGroup((byte) 0, this.moveButton);
			this.lockButton = new Message((byte) 90);
			this.buttons.addToGroup((byte) 0, this.lockButton);
			this.dropButton = new Message((byte) 69);
			this.buttons.addToGroup((byte) 0, this.dropButton);
		}

		if (hasFlag((byte) 8)) {
			this.altButton = new Message((byte) 98);
			this.altButton.setLabel((short) 238);
			this.buttons.addButton(false, this.altButton);
		}

		// Label index grows with the kind: kind 1 gives 175 and kind 2 gives 176.
		if (hasFlag((byte) 32)) {
			this.levelButton = new Message((byte) 48);
			this.levelButton
					.setLabel((short) (175 + (getKind() - 1)));
			this.buttons.addButton(false, this.levelButton);
		}

		this.closeButton = new Message((byte) 95);
		this.buttons.addButton(false, this.closeButton);
		this.helpButton = new Message((byte) 102);
		this.buttons.addButton(false, this.helpButton);
		// no help text exists for the panel: the key stays off the bar
		this.helpButton.setVisible(false);
		// Added with true, unlike the other buttons; toggleMode swaps its label between 7 and 106.
		this.toggleButton = new Message((byte) 81, StateCodes.labelOf((byte) 81));
		this.toggleButton.setLabel((short) 7);
		this.toggleButton.setActive(false);
		this.buttons.addButton(true, this.toggleButton);

		// Kind 2 reads group 0 from Player.getSpells, so the skill list is refreshed before the
		// first paint.
		if (getKind() == 2) {
			SkillList.refresh();
		}
		// skipPrompt is inherited. It is passed to Player.getMoney and decides whether a money
		// shortfall opens Main2.showPayment or a message.
		this.skipPrompt = false;
	}

	@Override
	public final void refreshView() {
		this.buttons.addButton(false, (byte) 101, (short) 179);
	}

	public final void setItems(byte group, ListItem[] items) {
		this.items[group] = items;
	}

	/**
	 * Counts set bits by testing 1, 2, ..., 128; the short counter can reach 128 without wrapping.
	 * For example 0x05 gives 2, and -1 gives 8 because only the low eight bits are tested.
	 */
	public static byte countBits(byte mask) {
		byte count = 0;
		for (short i = 1; i < 129; i = (short) (i << 1)) {
			if ((mask & i) != 0)
				++count;
		}
		return count;
	}

	/**
	 * True when the flag shares any bit with flags; the byte argument can only reach bits 0-6.
	 */
	private boolean hasFlag(byte flag) {
		if ((this.flags & flag) > 0)
			return true;
		return false;
	}

	/**
	 * True only when every bit of bit is set; group 0 reads bits 16-23, and every other group,
	 * including -1, reads bits 8-15.
	 */
	private boolean hasBits(byte bit, byte group) {
		final byte bits = group == 0 ? this.getMainBits() : this.getSubBits();
		if ((bits & bit) == bit)
			return true;
		return false;
	}

	public final byte getMainBits() {
		return (byte) (0xFF & (this.flags >> 16));
	}

	public final byte getSubBits() {
		return (byte) (0xFF & (this.flags >> 8));
	}

	/**
	 * Top two bits of flags, 0-3; only kinds 1 and 2 get special handling elsewhere.
	 */
	public final byte getKind() {
		return (byte) (0x3 & (this.flags >> 30));
	}

	public final void setLabels(String[] labels, int group) {
		this.labels[group] = labels;
	}

	public final void setRate(int group, byte leftRate, byte righRate) {
		this.rates[group][0] = leftRate;
		this.rates[group][1] = righRate;
	}

	public final void setClamps(int group, boolean toOwned, boolean toZero) {
		this.enabledFlags[group][0] = toOwned;
		this.enabledFlags[group][1] = toZero;
	}

	public final void setFrame(int group, short frameId) {
		this.frameIds[group] = frameId;
	}

	public final void setWeight(int group, byte weight) {
		this.weights[group] = weight;
	}

	public final void setLimit(int group, short limit) {
		this.limits[group] = limit;
	}

	public final boolean isBonusOne() {
		if ((this.flags & 0x4000000) > 0)
			return true;
		return false;
	}

	public final boolean isFromHero() {
		if ((this.flags & 0x8000000) > 0)
			return true;
		return false;
	}

	/**
	 * A hero-sourced group 0 has a fixed size that matches countItems (5 for kind 1, 30 for kind
	 * 2). Otherwise the stored limit is used, and 0 for an out-of-range group.
	 */
	private short getLimit(byte group) {
		if (group == 0 && this.isFromHero())
			switch (this.getKind()) {
			case 1:
				return 5;
			case 2:
				return 30;
			default:
				break;
			}
		if (this.limits != null && group >= 0 && group < this.limits.length)
			return this.limits[group];
		return 0;
	}

	/**
	 * Group 0 is editable with bit 28 and group 1 with bit 29; -1 and any other value are never
	 * editable.
	 */
	private boolean isEditable(byte group) {
		if (group == 0) {
			if ((this.flags & 0x10000000) > 0)
				return true;
			return false;
		}
		if (group == 1) {
			if ((this.flags & 0x20000000) > 0)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * With all true it returns the slot count, empty slots included; with all false it returns
	 * only the usable items. For example, 5 equipment slots with two empty give 5 and at most 3. A
	 * hero-sourced group 0 of another kind, or a group with no array, gives 0.
	 */
	private short countItems(byte group, boolean all) {
		short items_count;
		if (group == 0 && this.isFromHero()) {
			int n = 0;
			switch (this.getKind()) {
			case 1:
				n = 5;
				break;
			case 2:
				n = 30;
				break;
			default:
				break;
			}
			items_count = (short) n;
		} else {
			if (this.items == null)
				return 0;
			if (group < 0)
				return 0;
			if (group >= this.items.length)
				return 0;
			if (this.items[group] == null)
				return 0;
			items_count = (short) this.items[group].length;
		}
		if (all)
			return items_count;
		short count = 0;
		for (short i = 0; i < items_count; ++i)
			if (this.isUsable(this.getItem(group, i)))
				++count;
		return count;
	}

	/**
	 * Skips empty slots, items rejected by the filter, unavailable items and, in alt mode,
	 * inactive ones.
	 */
	private boolean isUsable(ListItem item) {
		if (item == null)
			return false;
		if (!item.matchesFilter(this.filterMask))
			return false;
		if (!item.isAvailable())
			return false;
		if (this.altMode && !item.isActive())
			return false;
		return true;
	}

	/**
	 * Checks the index against the full slot count, so it returns null for -1 and for positions
	 * past the end; hero-sourced group 0 reads the player's equipment or spells instead of items.
	 */
	private ListItem getItem(byte group, short index) {
		if (index >= 0 && index < this.countItems(group, true)) {
			if (group == 0 && this.isFromHero())
				switch (this.getKind()) {
				case 1:
					return Player.getEquipment()[index];
				case 2:
					final ListItem[] spells = Player.getSpells((byte) (-1));
					return spells[index];
				default:
					break;
				}
			if (this.items != null && group >= 0 && group < this.items.length
					|| index < this.items[group].length)
				return this.items[group][index];
			return null;
		}
		return null;
	}

	/**
	 * Returns the next usable index after index, or -1; passing -1 finds the first. For usable
	 * items at 0 and 3 out of 5, it gives 3 from 0, and -1 from 3.
	 */
	private short nextUsable(byte group, short index) {
		final short maxIndex = this.countItems(group, true);
		if (maxIndex >= 0 && index + 1 >= maxIndex)
			return -1;
		while (++index < maxIndex)
			if (this.isUsable(this.getItem(group, index)))
				break;
		if (index >= maxIndex)
			return -1;
		return index;
	}

	/**
	 * Returns the previous usable index, or -1 once the loop runs off the start.
	 */
	private short prevUsable(byte group, short index) {
		while (--index >= 0)
			if (this.isUsable(this.getItem(group, index)))
				break;
		return index;
	}

	/**
	 * Called on every paint and on resume, so button visibility always follows the current
	 * selection and counts.
	 */
	@Override
	public final void refreshCommands() {
		this.toggleButton.setActive(false);
		if (this.levelButton != null)
			this.levelButton.setActive(this.currentGroup == 1);
		final boolean switchOn = this.isEditable(this.currentGroup);
		final ListItem item = this.getItem(this.currentGroup, this.currentIndex);
		if (this.selectButton != null) {
			// With rule bit 8, the item must also be active.
			boolean val = switchOn && this.isUsable(item);
			if (this.hasBits((byte) 8, this.currentGroup))
				val &= this.isItemActive(this.currentGroup, this.currentIndex);
			this.selectButton.setVisible(val);
		}
		if (this.allButton != null)
			this.allButton.setVisible(this.countItems((byte) 1, true) > 0);
		// Sending is offered only once some item in either row has a count above zero.
		this.orderButton.setVisible(this.hasAnyItems());
		if (!switchOn)
			return;
		// Toggle mode is offered only in an editable group, and with rule bit 8 only for an active
		// item.
		if (item != null && (item.isActive() || !this.hasBits((byte) 8,
				this.currentGroup))) {
			this.toggleButton.setActive(true);
			if (this.selectButton != null)
				this.selectButton.setVisible(this.isUsable(item));
		}
	}

	/**
	 * Synchronized with paint so a key never changes the selection halfway through a frame.
	 */
	@Override
	protected final synchronized void handleKey(int keyCode) {
		final int action = GameCanvas.canvas.getGameAction(keyCode);
		// In toggle mode the keys change the selected item's count and return early, leaving
		// itemDrawn as it is.
		if (this.toggleMode) {
			switch (action) {
			case Canvas.LEFT:
				this.useItem(this.rates[1][1], true, this.currentIndex);
				break;
			case Canvas.RIGHT:
				this.useItem(this.rates[1][0], true, this.currentIndex);
				break;
			case Canvas.UP:
				this.useItem(this.rates[0][0], true, this.currentIndex);
				break;
			case Canvas.DOWN:
				this.useItem(this.rates[0][1], true, this.currentIndex);
				break;
			}
			return;
		}
		switch (action) {
		case Canvas.UP:
			this.moveSelection(true);
			break;
		case Canvas.DOWN:
			this.moveSelection(false);
			break;
		case Canvas.LEFT:
			this.moveSideways(false);
			break;
		case Canvas.RIGHT:
			this.moveSideways(true);
			break;
		}
		this.itemDrawn = false;
	}

	/**
	 * Moves to the row above or below. An empty row, or a group outside 0-1 whose count is 0,
	 * leaves everything as it is. From the row's scroll offset it walks up to maxCount usable
	 * items and stops there. For example, offset 2, maxCount 1 and usable items at 2 and 4 select
	 * 4.
	 */
	private void moveSelection(boolean up) {
		final byte group = (byte) (this.currentGroup + (up ? -1 : +1));
		if (this.countItems(group, false) <= 0)
			return;
		this.currentGroup = group;

		short last = this.scrollOffsets[this.currentGroup];
		final short count = this.countItems(this.currentGroup, true);
		byte i = 0;
		short j;
		for (j = this.scrollOffsets[this.currentGroup]; j < count && j >= 0; j = this
				.nextUsable(this.currentGroup, j))
			if (this.isUsable(this.getItem(this.currentGroup, j))) {
				last = j;
				if (i == this.maxCount)
					break;
				++i;
			}
		this.currentIndex = last;
	}

	/**
	 * Moves to the next or previous usable item, then recentres the row. The offset is the index
	 * minus half the visible slots minus the unusable items before it, clamped to 0 and to count
	 * minus visible. For example, index 7 with 5 slots, 1 unusable before it and 12 usable gives
	 * 7-2-1=4.
	 */
	protected final void moveSideways(boolean right) {
		this.itemDrawn = false;
		short next;
		if (right)
			next = this.nextUsable(this.currentGroup, this.currentIndex);
		else
			next = this.prevUsable(this.currentGroup, this.currentIndex);
		if (next < 0)
			return;

		this.currentIndex = next;
		final short count = this.countItems(this.currentGroup, false);
		final byte alive = this.visibleRowCount(false);

		int void_count = 0;
		for (int i = 0; i < this.currentIndex; ++i)
			if (!this.isUsable(this.getItem(this.currentGroup, (short) i)))
				++void_count;
		short dialog = (short) (this.currentIndex - alive / 2 - void_count);
		if (dialog > 0)
			if (dialog + alive < count)
				this.scrollOffsets[this.currentGroup] = dialog;
			else
				this.scrollOffsets[this.currentGroup] = (short) (count - alive);
		else
			this.scrollOffsets[this.currentGroup] = 0;

		if (this.scrollOffsets[this.currentGroup] < 0)
			this.scrollOffsets[this.currentGroup] = 0;
		// With fewer usable items than slots this leaves a negative offset, which drawGroup sets
		// back to 0.
		if (this.scrollOffsets[this.currentGroup] + alive > count)
			this.scrollOffsets[this.currentGroup] = (short) (count - alive);
	}

	private void useItem(int rate, boolean batchContext, short index) {
		this.useItem(rate, batchContext, this.currentGroup, index);
	}

	/**
	 * Negative rates are applied at once, with no checks. A positive rate goes through the rule
	 * bits set for the group in order: 1 money, 2 room, 4 weight, 8 active. Each passed check
	 * raises flagIndex, so labels[group][flagIndex] names the one that failed. For example, with
	 * bits 1 and 4 set, a weight failure shows labels[group][1].
	 */
	private void useItem(int rate, boolean batchContext, byte groupIndex,
			short itemIndex) {
		final ListItem item = this.getItem(groupIndex, itemIndex);
		if (item == null)
			return;

		if (rate < 0) {
			item.changeCount(rate, this.enabledFlags[groupIndex][0],
					this.enabledFlags[groupIndex][1]);
			return;
		}
		byte flagIndex = 0;

		if (this.hasBits((byte) 1, groupIndex)) {
			// limit the amount by the money left after the items already chosen
			long spent = 0L;
			final short mainCount = this.countItems((byte) 0, true);
			final byte mainCurrency = (byte) ((this.frameIds[0] >> 8) - 1);
			for (short i = 0; i < mainCount; ++i) {
				final ListItem other = this.getItem((byte) 0, i);
				if (other != null && other.getCount() > 0)
					spent += (long) (this.weights[0] * other.getPrice(mainCurrency) * other.getCount());
			}
			final short subCount = this.countItems((byte) 1, true);
			final byte subCurrency = (byte) ((this.frameIds[1] >> 8) - 1);
			for (short i = 0; i < subCount; ++i) {
				final ListItem other = this.getItem((byte) 1, i);
				if (other != null && other.getCount() > 0)
					spent += (long) (this.weights[1] * other.getPrice(subCurrency) * other.getCount());
			}
			// Caps the rate at the number still affordable. Money 100, spent 40 and price 25 give
			// 2, so Integer.MAX_VALUE from a button becomes 2.
			rate = (int) Math.min(rate, (Player.getMoney(this.skipPrompt) - spent)
					/ item.getPrice((byte) ((this.frameIds[groupIndex] >> 8) - 1)));
			if (rate <= 0) {
				// batchContext is true for key and touch input and false for the buttons, which
				// fail silently.
				if (batchContext) {
					if (this.skipPrompt) {
						Main2.showPayment();
						return;
					}
					if (!GameCanvas.canvas.isPaused())
						GameCanvas.showMessage(Strings.get(105),
								this.labels[groupIndex][flagIndex]);
				}
				return;
			}
			flagIndex++;
		}
		if (this.hasBits((byte) 2, groupIndex)) {
			// check that the other group still has room for the item
			boolean fits;
			// An item that already has a count passes, and a limit of -1 on the other row lets
			// anything pass. Otherwise taken starts as the non-null slots of the other row. Any
			// compatible slot that is not full passes at once, and each full slot lowers taken by
			// one. Then each chosen item of this row that cannot merge into a non-full compatible
			// slot among the first taken slots adds one. The check passes while taken stays below
			// the limit, or below the slot count when the limit is not positive.
			check: {
				if (item.getCount() > 0)
					fits = true;
				else {
					final byte other = (byte) (groupIndex == 0 ? 1 : 0);
					if (this.getLimit(other) == -1)
						fits = true;
					else {
						short otherTotal = this.countItems(other, true);
						final short total = this.countItems(other, true);
						short taken;
						if (total < 0)
							taken = -1;
						else {
							taken = 0;
							for (short i = 0; i < total; ++i)
								if (this.getItem(other, i) != null)
									++taken;
						}
						if (otherTotal > 0) {
							for (short i = 0; i < otherTotal; ++i) {
								final ListItem slot = this.getItem(other, i);
								if (slot != null && item.isCompatible(slot)
										&& slot.getCount() != slot.getMaxCount()) {
									fits = true;
									break check;
								}
								if (slot != null && slot.getCount() == slot.getMaxCount())
									--taken;
							}
						} else
							taken = 0;
						if (this.getLimit(other) > 0)
							otherTotal = this.getLimit(other);
						final short ownTotal = this.countItems(groupIndex, true);
						for (short i = 0; i < ownTotal; ++i) {
							final ListItem own = this.getItem(groupIndex, i);
							if (own != null && own.getCount() != 0) {
								boolean merged = false;
								for (short k = 0; k < taken; ++k) {
									final ListItem slot = this.getItem(other, k);
									if (slot != null && slot.getCount() != slot.getMaxCount()
											&& slot.isCompatible(own)) {
										merged = true;
										break;
									}
								}
								if (!merged)
									++taken;
							}
						}
						fits = taken < otherTotal;
					}
				}
			}
			if (!fits) {
				if (batchContext && !GameCanvas.canvas.isPaused())
					GameCanvas.showMessage(Strings.get(105),
							this.labels[groupIndex][flagIndex]);
				return;
			}
			flagIndex++;
		}
		if (this.hasBits((byte) 4, groupIndex)) {
			// limit the amount by the carrying capacity left
			int load = 0;
			for (byte slot = 0; slot < 5; ++slot) {
				final ListItem worn = Player.getEquipment()[slot];
				if (worn != null)
					load += (worn.getMaxCount() - worn.getCount()) * worn.getWeight();
			}
			final short subCount = this.countItems((byte) 1, true);
			for (byte slot = 0; slot < subCount; ++slot) {
				final ListItem other = this.getItem((byte) 1, (short) slot);
				if (other != null)
					load += other.getCount() * other.getWeight();
			}
			rate = Math.min(rate, (Player.getStat(Player.stats, (byte) 14, 0) * 100 - load)
					/ item.getWeight());
			if (rate <= 0) {
				if (batchContext && !GameCanvas.canvas.isPaused())
					GameCanvas.showMessage(Strings.get(105),
							this.labels[groupIndex][flagIndex]);
				return;
			}
			flagIndex++;
		}
		// Rule bit 8 accepts only active items.
		if (this.hasBits((byte) 8, groupIndex)
				&& !this.isItemActive(groupIndex, itemIndex)) {
			if (batchContext && !GameCanvas.canvas.isPaused())
				GameCanvas.showMessage(Strings.get(105),
						this.labels[groupIndex][flagIndex]);
			return;
		}
		if (rate > 0)
			item.changeCount(rate, this.enabledFlags[groupIndex][0],
					this.enabledFlags[groupIndex][1]);
	}

	/**
	 * -1 resets to show everything. From that state a flag selects only its own bit, and
	 * afterwards each flag toggles its bit. From -1, flags 2, 4, 2 give 2, 6, 4; clearing every
	 * bit leaves 0, not -1.
	 */
	private void toggleFilter(byte flag) {
		if (flag == -1 || this.filterMask == -1)
			this.filterMask = flag;
		else if ((this.filterMask & flag) > 0)
			this.filterMask = (byte) (this.filterMask & (~flag));
		else
			this.filterMask = (byte) (this.filterMask | flag);
		this.refreshScroll();
	}

	/**
	 * Appends an int pair, id then count, for each item with a count. It returns whether anything
	 * was written, and logs a failed write without stopping the loop.
	 */
	private boolean addToOrder(OrderRequest req, byte group) {
		if (req == null)
			return false;
		final short maxIndex = this.countItems(group, true);
		if (maxIndex < 0)
			return false;
		boolean changed = false;
		for (short i = 0; i < maxIndex; ++i) {
			final ListItem item = this.getItem(group, i);
			if (item != null && item.getCount() > 0)
				try {
					req.writeInt(item.getId());
					req.writeInt(item.getCount());
					changed = true;
				} catch (Exception e) {
					Logger.log(new StringBuffer("addToOrderRequest")
							.append(e.toString()).toString());
				}
		}
		return changed;
	}

	/**
	 * Zeroes the counts, so the chosen amounts are gone after the order is sent.
	 */
	private void clearOrders(byte group) {
		final short maxIndex = this.countItems(group, true);
		if (maxIndex < 0)
			return;
		for (short i = 0; i < maxIndex; ++i) {
			final ListItem item = this.getItem(group, i);
			if (item != null && item.getCount() > 0)
				item.setCount(0);
		}
	}

	/**
	 * Sends the pending ids in one request under code index 83. The list is dropped afterwards,
	 * whether or not sending threw.
	 */
	private void flushPendingOrders() {
		if (this.pendingOrders != null && this.pendingOrders.size() > 0)
			try {
				final OrderRequest req = new OrderRequest(
						MessageCodes.codes[83], (short) 200, (short) 0);
				for (short i = 0; i < this.pendingOrders.size(); ++i)
					req.writeInt(((ListItem) this.pendingOrders.elementAt(i))
							.getId());
				Logger.outbox.send(req);
			} catch (Exception e) {
			}
		this.pendingOrders = null;
	}

	/**
	 * The label shows the mode that the next press switches to: 7 while off, 106 while on.
	 */
	private void toggleMode() {
		if (this.toggleMode)
			this.toggleButton.setLabel((short) 7);
		else
			this.toggleButton.setLabel((short) 106);
		this.toggleMode = !this.toggleMode;
	}

	private boolean hasAnyItems() {
		short maxIndex = this.countItems((byte) 0, true);
		if (maxIndex > 0)
			for (short i = 0; i < maxIndex; ++i) {
				final ListItem item = this.getItem((byte) 0, i);
				if (item != null && item.getCount() > 0)
					return true;
			}
		maxIndex = this.countItems((byte) 1, true);
		if (maxIndex > 0)
			for (short i = 0; i < maxIndex; ++i) {
				final ListItem item = this.getItem((byte) 1, i);
				if (item != null && item.getCount() > 0)
					return true;
			}
		return false;
	}

	/**
	 * Order matters: pending ids go first, then both rows are zeroed, then the code-15 request is
	 * sent, and only then does the canvas go back.
	 */
	protected final void sendOrder() {
		this.flushPendingOrders();
		this.clearOrders((byte) 0);
		this.clearOrders((byte) 1);
		final OrderRequest req = new OrderRequest(MessageCodes.codes[15]);
		Logger.outbox.send(req);
		GameCanvas.canvas.goBack();
	}

	/**
	 * Returns true for every state handled here and passes the rest to BasePanel.
	 */
	@Override
	public final boolean handleMessage(Message message) {
		switch (message.getState()) {
		case 95:
		case 55:
			// With chosen counts still unsent, ItemActionHandler asks for confirmation first;
			// otherwise the panel closes straight away.
			if (this.hasAnyItems())
				GameCanvas.showConfirm(Strings.get(135),
						Strings.get(192), "", new ItemActionHandler(this));
			else
				this.sendOrder();
			return true;
		case 48:
			ArmyTask cmd = new ArmyTask(this);
			// The prompt index follows the kind, as with the level button label: 246 for kind 1.
			GameCanvas.showConfirm(Strings.get(135),
					Strings.get((short) (246 + this.getKind() - 1)),
					"", cmd);
			return true;
		case 78: {
			final short alive = this.countItems((byte) 1, true);
			if (alive > 0) {
				// Walks the usable group-1 items with the largest rate and no messages, stopping
				// at the end or at an empty slot.
				short index = this.nextUsable((byte) 1, (short) (-1));
				ListItem item;
				while (index < alive && index >= 0
						&& (item = this.getItem((byte) 1, index)) != null) {
					this.useItem(Integer.MAX_VALUE, false, (byte) 1, index);
					index = this.nextUsable((byte) 1, index);
				}
			}
			return true;
		}
		case 77: {
			final ListItem item = this.getItem(this.currentGroup,
					this.currentIndex);
			if (item != null)
				this.useItem(Integer.MAX_VALUE, false, this.currentIndex);
			return true;
		}
		case 70:
			this.toggleFilter((byte) -1);
			return true;
		case 66:
			this.toggleFilter((byte) 1);
			return true;
		case 68:
			this.toggleFilter((byte) 2);
			return true;
		case 67:
			this.toggleFilter((byte) 4);
			return true;
		case 90:
			this.toggleFilter((byte) 8);
			return true;
		case 69:
			this.toggleFilter((byte) 16);
			return true;
		case 98:
			if (this.altMode)
				this.altButton.setLabel((short) 238);
			else
				this.altButton.setLabel((short) 239);
			this.altMode = !this.altMode;
			this.refreshScroll();
			return true;
		case 81:
			this.toggleMode();
			return true;
		case 83: {
			// The reply code depends on the kind, and both rows add id/count pairs to the same
			// request.
			final OrderRequest req = new OrderRequest(
					MessageCodes.codes[25],
					(short) 200, (short) 0);
			switch (this.getKind()) {
			case 1:
				req.setReplyCode(MessageCodes.codes[17]);
				break;
			case 2:
				req.setReplyCode(MessageCodes.codes[16]);
				break;
			default:
				break;
			}
			boolean firstAdded = this.addToOrder(req, (byte) 0);
			boolean secondAdded = this.addToOrder(req, (byte) 1);
			this.flushPendingOrders();
			// The request and its sound go out only if some pair was written; sendOrder runs
			// either way, so the panel also closes when nothing was chosen.
			if (firstAdded || secondAdded) {
				SoundManager.getInstance().playSound(11);
				Logger.outbox.send(req);
			}
			this.sendOrder();
			return true;
		}
		default:
			return super.handleMessage(message);
		}
	}

	/**
	 * Scrolls both rows to the start and selects the first usable item of the current group, or -1
	 * when it has none.
	 */
	private void refreshScroll() {
		this.scrollOffsets[0] = 0;
		this.scrollOffsets[1] = 0;
		this.currentIndex = this.nextUsable(this.currentGroup, (short) (-1));
		this.itemDrawn = false;
	}

	@Override
	public final synchronized void paint(Graphics g) {
		// hitRegions is cleared before the rows are drawn, so pointer tests only see this frame's
		// slots. Group 1 is drawn 39 pixels below group 0.
		super.paint(g);
		this.refreshCommands();
		final short top = (short) (this.getHeaderHeight() + 5);

		this.hitRegions.removeAllElements();
		this.drawGroup(g, (short) (top - 2), (byte) 0);
		this.drawGroup(g, (short) (top + 37), (byte) 1);

		this.buttons.paint(g);
	}

	/**
	 * Draws one row of 29-pixel slots centred on the screen. Every usable item from the first is
	 * laid out, each shifted left by offset times 29, so the clip hides the ones scrolled off.
	 * Empty frames fill the row when there are too few items, and arrows show when more lies on
	 * either side.
	 */
	private void drawGroup(Graphics g, short y, byte group) {
		final byte slots = this.visibleRowCount(false);
		final short left = (short) ((GameCanvas.canvas.getWidth() - slots
				* 29) / 2);
		short x = left;
		short next;

		if (this.scrollOffsets[group] < 0)
			this.scrollOffsets[group] = 0;

		final short max_count = this.countItems(group, false);
		// The left arrow appears only when a usable item lies before the scroll offset.
		if (this.prevUsable(group, this.scrollOffsets[group]) >= 0) {
			final Image pic = ImageLoader.getImage(BasePanel.leftArrowImage);
			final int width = GameCanvas.imageWidth(pic);
			GameCanvas.drawRegion(g, pic, 0, 0, width, GameCanvas.imageHeight(pic), 0, x - width,
					y + 13, Graphics.HCENTER | Graphics.VCENTER);
		}
		ListItem lastDrawn = null;
		short i = next = this.nextUsable(group, (short) (-1));
		GameCanvas.setClip(g, x, y, this.visibleRowCount(false)
				* 29 + 1,
				38);
		for (int rel = 0; rel < max_count && i >= 0; ++rel) {
			GameCanvas.setColor(g, 5316104);
			if (this.selected == group)
				g.drawRect(x + this.dragOffset, y,
						29,
						27);
			else
				g.drawRect(x, y,
						29,
						27);
			final ListItem item = this.getItem(group, i);
			if (item != null) {
				// Without a selection, the first item drawn becomes selected.
				if (this.currentGroup < 0)
					this.currentGroup = group;
				if (this.currentIndex < 0)
					this.currentIndex = i;
				// The hit area is registered at the on-screen position after scrolling, without
				// the drag shift.
				this.hitRegions
						.addElement(new HitArea(
								x
										- this.scrollOffsets[group]
										* 29, y,
								29,
								27, group, i));
				if (this.currentGroup == group && this.currentIndex == i) {
					// The selected item's index becomes the step count used by moveSelection.
					this.maxCount = (byte) i;
					int flags = 257;
					if (this.toggleMode)
						flags = 1281;
					if (this.selected == group)
						item.paint(g, (short) (x - this.scrollOffsets[group]
								* 29 + this.dragOffset),
								y, (short) (this.frameIds[group] | flags));
					else
						item.paint(g, (short) (x - this.scrollOffsets[group]
								* 29), y,
								(short) (this.frameIds[group] | flags));
					// The description is reloaded only after something set itemDrawn to false, not
					// on every frame.
					if (!this.itemDrawn)
						lastDrawn = item;
				} else if (this.selected == group)
					item.paint(g, (short) (x - this.scrollOffsets[group]
							* 29 + this.dragOffset), y,
							(short) (this.frameIds[group] | 0x100));
				else
					item.paint(g, (short) (x - this.scrollOffsets[group]
							* 29), y,
							(short) (this.frameIds[group] | 0x100));
			} else {
				// An empty slot draws frame 8 for row 0 and frame 7 for row 1.
				final byte frame = (byte) (8 - group);
				if (this.selected == group)
					GameCanvas.drawFrame(g, BasePanel.slotIconId, 9, 1,
							frame, 0, (short) (x
									- this.scrollOffsets[group]
									* 29
									+ this.dragOffset), y);
				else
					GameCanvas.drawFrame(g, BasePanel.slotIconId, 9, 1,
							frame, 0, (short) (x
									- this.scrollOffsets[group]
									* 29), y);
			}
			if (i >= 0) {
				// next keeps the last index inside the visible window and is used for the right
				// arrow.
				if (rel < this.scrollOffsets[group] + slots)
					next = i;
				i = this.nextUsable(group, i);
				if (i >= 0)
					x += 29;
			}
		}
		// Pads with empty frames up to the slot count. With 5 slots and 2 usable items, 3 empty
		// frames follow the last item.
		if (max_count < slots) {
			if (max_count > 0) {
				x += 29;
				for (int j = max_count + 1; j <= slots; ++j) {
					GameCanvas.setColor(g, 5316104);
					if (this.selected == group)
						g.drawRect(x + this.dragOffset, y,
								29,
								27);
					else
						g.drawRect(x, y,
								29,
								27);
					final byte frame = (byte) (8 - group);
					if (this.selected == group)
						GameCanvas.drawFrame(g, BasePanel.slotIconId, 9, 1,
								frame, 0, (short) (x
										- this.scrollOffsets[group]
										* 29
										+ this.dragOffset), y);
					else
						GameCanvas.drawFrame(g, BasePanel.slotIconId, 9, 1,
								frame, 0, (short) (x
										- this.scrollOffsets[group]
										* 29), y);
					x += 29;
				}
			} else
				for (int j = max_count + 1; j <= slots; ++j) {
					final byte frame = (byte) (8 - group);
					if (this.selected == group)
						GameCanvas.drawFrame(g, BasePanel.slotIconId, 9, 1,
								frame, 0,
								(short) (x + this.dragOffset), y);
					else
						GameCanvas.drawFrame(g, BasePanel.slotIconId, 9, 1,
								frame, 0, x, y);
					x += 29;
				}
		}

		GameCanvas.setClip(g, 0, 0, GameCanvas.canvas.getWidth(),
				GameCanvas.canvas.getHeight());
		if (lastDrawn != null) {
			this.textPanel.reset();
			lastDrawn.showLabel(this.textPanel, null, this.frameIds[group]);
			this.itemDrawn = true;
		}
		// The text is painted during group 0 only, so it is drawn once per frame. A description
		// loaded while drawing group 1 first shows on the next frame.
		if (this.textPanel != null && group == 0)
			this.textPanel.paint(g, (byte) 0);
		if (this.nextUsable(group, next) > 0) {
			final Image pic = ImageLoader.getImage(BasePanel.rightArrowImage);
			final int width = GameCanvas.imageWidth(pic);
			GameCanvas.drawRegion(g, pic, 0, 0, width, GameCanvas.imageHeight(pic), 0, left + slots * 29 + width, y + 13, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * False for an empty slot or an index out of range.
	 */
	private boolean isItemActive(byte group, short index) {
		final ListItem item = this.getItem(group, index);
		if (item == null)
			return false;
		return item.isActive();
	}

	@Override
	public final void onResume() {
		super.onResume();
		this.refreshCommands();
	}

	/**
	 * Records the press for drag and tap detection. Presses on the inherited hit targets 1 and 2
	 * are consumed. A press on a slot makes its row the one being dragged and the current group.
	 */
	@Override
	protected final boolean onPointerPressed(int x, int y) {
		this.textPanel.checkHit(x, y);
		GameState.pressX = x;
		GameState.pressY = y;
		GameState.currentX = x;
		GameState.currentY = y;
		GameState.tapCandidate = true;
		this.repeatPending = false;
		final byte hit = this.hitTest(x, y);
		if (hit == 1 || hit == 2)
			return true;
		HitArea region = null;
		for (int i = 0; i < this.hitRegions.size() && region == null; ++i) {
			final HitArea current = (HitArea) this.hitRegions.elementAt(i);
			if (current.contains(x, y))
				region = current;
		}
		if (region == null)
			return false;
		this.selected = region.group;
		this.currentGroup = region.group;
		return false;
	}

	@Override
	protected final boolean onPointerReleased(int x, int y, int touchTimer) {
		try {
			this.textPanel.clampScroll();
			// Adds half a slot before dividing so the drag snaps to the nearest slot. 44 pixels
			// becomes 58/29=2, scrolling two slots back, and -20 becomes -34/29=-1.
			if (this.selected >= 0) {
				if (this.dragOffset > 0)
					this.dragOffset += 14;
				else
					this.dragOffset -= 14;
				this.scrollOffsets[this.selected] -= this.dragOffset
						/ 29;
			}
			this.dragOffset = 0;
			this.selected = -1;
			HitArea region = null;
			for (int i = 0; i < this.hitRegions.size() && region == null; ++i) {
				final HitArea current = (HitArea) this.hitRegions.elementAt(i);
				if (current.contains(x, y))
					region = current;
			}
			// A tap on the hit targets in toggle mode applies one scaled step, unless a hold
			// already applied steps and lasted under 300 ms.
			if (GameState.tapCandidate && this.toggleMode) {
				final byte hit = this.hitTest(x, y);
				if (this.isEditable(this.currentGroup))
					if (hit == 1) {
						if (!this.repeatPending || touchTimer >= 300)
							this.useItem(this.rates[0][0] * BasePanel.holdMultiplier(
									touchTimer, 300), true, this.currentIndex);
					} else if (hit == 2)
						if (!this.repeatPending || touchTimer >= 300)
							this.useItem(this.rates[0][1] * BasePanel.holdMultiplier(
									touchTimer, 300), true, this.currentIndex);
			}
			if (this.currentGroup < 0)
				return false;
			final short max_count = this.countItems(this.currentGroup, false);
			final byte slots = this.visibleRowCount(false);
			// dragOffset was already reset above, so this runs whenever the release is outside
			// every slot, and only clamps the scroll.
			if (region == null && this.dragOffset == 0) {
				if (this.scrollOffsets[this.currentGroup] < 0)
					this.scrollOffsets[this.currentGroup] = 0;
				if (this.scrollOffsets[this.currentGroup] + slots > max_count)
					this.scrollOffsets[this.currentGroup] = (short) (max_count - slots);
				GameState.tapCandidate = true;
				return false;
			}
			if (GameState.tapCandidate) {
				// Tapping the selected slot flips toggle mode; tapping another slot leaves toggle
				// mode and selects that slot.
				if (this.currentGroup == region.group
						&& this.currentIndex == region.index)
					this.toggleMode();
				else {
					if (this.toggleMode)
						this.toggleMode();
					this.currentGroup = region.group;
					this.currentIndex = region.index;
				}
				this.itemDrawn = false;
			}
			if (this.scrollOffsets[this.currentGroup] < 0)
				this.scrollOffsets[this.currentGroup] = 0;
			if (this.scrollOffsets[this.currentGroup] + slots > max_count)
				this.scrollOffsets[this.currentGroup] = (short) (max_count - slots);
			GameState.tapCandidate = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected final boolean onPointerHold(int x, int y, int touchTimer) {
		HitArea region = null;
		for (int i = 0; i < this.hitRegions.size() && region == null; ++i) {
			final HitArea current = (HitArea) this.hitRegions.elementAt(i);
			if (current.contains(x, y))
				region = current;
		}
		if (GameState.tapCandidate) {
			final byte hit = this.hitTest(x, y);
			if (this.isEditable(this.currentGroup))
				if (hit == 1) {
					if (touchTimer <= 300) {
						if (!this.repeatPending)
							this.useItem(1, true, this.currentIndex);
					} else
						this.useItem(this.rates[0][0] * BasePanel.holdMultiplier(touchTimer,
								300), true, this.currentIndex);
					this.repeatPending = true;
				} else if (hit == 2) {
					if (touchTimer <= 300) {
						if (!this.repeatPending)
							this.useItem(-1, true, this.currentIndex);
					} else
						this.useItem(this.rates[0][1] * BasePanel.holdMultiplier(touchTimer,
								300), true, this.currentIndex);
					this.repeatPending = true;
				}
			return true;
		}
		if (region == null)
			return false;
		if (this.currentGroup == region.group
				&& this.currentIndex == region.index && !this.toggleMode
				&& GameState.tapCandidate)
			this.toggleMode();
		return false;
	}

	/**
	 * The tap ends once the previous position is more than 10 pixels from the press on either
	 * axis. Horizontal motion adds to dragOffset, and vertical motion scrolls the text panel when
	 * the press hit it.
	 */
	@Override
	protected final boolean onDrag(int x, int y) {
		if (Math.abs(GameState.currentX - GameState.pressX) > 10
				|| Math.abs(GameState.currentY - GameState.pressY) > 10)
			GameState.tapCandidate = false;
		final int dx = x - GameState.currentX;
		final int dy = y - GameState.currentY;
		this.dragOffset += dx;
		if (this.textPanel.isHit()) {
			this.textPanel.setScrollOffset(this.textPanel.getScrollOffset() - dy);
			GameState.currentY = y;
		}
		GameState.currentX = x;
		if (this.selected < 0) {
			final int delta = (GameState.pressX - x) / 14;
			if (Math.abs(delta) <= 1)
				return true;
		}
		return true;
	}

	// accessors for ArmyTask
	static Vector getPendingOrders(InventoryPanel panel) {
		return panel.pendingOrders;
	}

	static void setPendingOrders(InventoryPanel panel, Vector orders) {
		panel.pendingOrders = orders;
	}

	static ListItem getItemAt(InventoryPanel panel, byte group, short index) {
		return panel.getItem(group, index);
	}

	static byte getCurrentGroup(InventoryPanel panel) {
		return panel.currentGroup;
	}

	static short getCurrentIndex(InventoryPanel panel) {
		return panel.currentIndex;
	}

	static short countVisible(InventoryPanel panel, byte group, boolean all) {
		return panel.countItems(group, all);
	}

	/**
	 * Returns the panel's own array, so writes to it change the panel's scrolling.
	 */
	static short[] getScrollOffsets(InventoryPanel panel) {
		return panel.scrollOffsets;
	}

}

/*
 * Confirm handler for an inventory panel: on confirm it queues the item under the panel's cursor
 * into the panel's pending orders, creating that list on first use, and marks the item
 * unavailable. Cancelling always succeeds and changes nothing.
 */
package garmelix.hero;

import java.util.Vector;

import garmelix.game.model.ListItem;
import garmelix.common.Action;

final class ArmyTask extends Action
{
  private final InventoryPanel owner;

  ArmyTask(InventoryPanel paramInventoryPanel)
  {
    this.owner = paramInventoryPanel;
  }
  public final boolean onCancel() {
    return true;
  }

  public final boolean onConfirm()
  {
      if (InventoryPanel.getPendingOrders(this.owner) == null) {
    	InventoryPanel.setPendingOrders(this.owner, new Vector());
      }
      ListItem localListItem = InventoryPanel.getItemAt(this.owner, InventoryPanel.getCurrentGroup(this.owner), InventoryPanel.getCurrentIndex(this.owner));
      InventoryPanel.getPendingOrders(this.owner).addElement(localListItem);
      localListItem.setAvailable(false);
      // If the current group has no visible items left, the cursor moves on and the emptied
      // group's scroll offset is set to -1. Otherwise moveSideways gets true only when the cursor
      // index equals the group's scroll offset.
      if (InventoryPanel.countVisible(this.owner, InventoryPanel.getCurrentGroup(this.owner), false) == 0) {
		// Saved before moving so the -1 reset lands on the group that emptied, not on whichever
		// group is current afterwards.
		byte group = InventoryPanel.getCurrentGroup(this.owner);
		this.owner.moveSideways(true);
		InventoryPanel.getScrollOffsets(this.owner)[group] = -1;
      } else {
    	  this.owner.moveSideways(InventoryPanel.getCurrentIndex(this.owner) == InventoryPanel.getScrollOffsets(this.owner)[InventoryPanel.getCurrentGroup(this.owner)]);
      }
      return true;
  }
}

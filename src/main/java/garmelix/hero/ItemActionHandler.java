/*
 * Action that forwards a confirm to the owning InventoryPanel's sendOrder, while both confirm and
 * cancel return true.
 */
package garmelix.hero;

import garmelix.common.Action;

final class ItemActionHandler extends Action {

    private final InventoryPanel owner;

    ItemActionHandler(InventoryPanel owner) {
        this.owner = owner;
    }

    public final boolean onCancel() {
        return true;
    }

    public final boolean onConfirm() {
        this.owner.sendOrder();
        return true;
    }
}

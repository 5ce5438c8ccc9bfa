package garmelix.hero;

import garmelix.ui.Action;

final class ItemActionHandler extends Action {

    private final InventoryPanel owner;

    ItemActionHandler(InventoryPanel owner) {
        this.owner = owner;
    }

    public final boolean isEnabled() {
        return true;
    }

    public final boolean onConfirm() {
        this.owner.sendOrder();
        return true;
    }
}

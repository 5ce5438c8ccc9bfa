/*
 * Confirm-dialog callback for the help button on ItemListScreen2. Confirm sends message code 85
 * carrying the owner's selected index as an int and then leaves the screen; if building or sending
 * the request throws, the exception is logged and the screen stays. Cancel only leaves the screen.
 */
package garmelix.hero;

import garmelix.common.Action;
import garmelix.battle.GameCanvas;
import garmelix.net.Logger;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;

final class SendQuantityAction extends Action
{
    private final ItemListScreen2 owner;

    SendQuantityAction(final ItemListScreen2 owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onCancel() {
        GameCanvas.canvas.goBack();
        return true;
    }

    @Override
    public final boolean onConfirm() {
        try {
            final OrderRequest orderRequest;
            (orderRequest = new OrderRequest(MessageCodes.codes[85])).writeInt(this.owner.selectedIndex);
            Logger.outbox.send(orderRequest);
            GameCanvas.canvas.goBack();
        }
        catch (Exception ex) {
            Logger.log(ex);
        }
        return true;
    }
}

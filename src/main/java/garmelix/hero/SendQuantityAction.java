package garmelix.hero;

import garmelix.common.Action;
import garmelix.battle.GameCanvas;
import garmelix.net.Logger;
import garmelix.net.packet.MessageCodes;
import garmelix.net.packet.OrderRequest;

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
            Logger.connection.send(orderRequest);
            GameCanvas.canvas.goBack();
        }
        catch (Exception ex) {
            Logger.logError(ex);
        }
        return true;
    }
}

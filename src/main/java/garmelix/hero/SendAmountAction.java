/*
 * On confirm, reads the room list entry just after the screen's current list index and takes the
 * absolute value of its group id. Unless that is zero, it sends the id in a request built from
 * message code 82. Send failures are logged, and both confirm and cancel return true.
 */
package garmelix.hero;

import garmelix.common.Action;
import garmelix.net.Logger;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;

final class SendAmountAction extends Action {

    private final ChatScreen screen;

    SendAmountAction(ChatScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean onCancel() {
        return true;
    }

    @Override
    public boolean onConfirm() {
        int lineId = Math.abs(ChatScreen.getRoomList(screen).getItem(ChatScreen.getListIndex(screen) + 1).getGroupId());
        if (lineId != 0) {
            try {
                OrderRequest request = new OrderRequest(MessageCodes.codes[82], (short) 4, (short) 0);
                request.writeInt(lineId);
                Logger.outbox.send(request);
            } catch (Exception e) {
                Logger.log(e);
            }
        }
        return true;
    }
}

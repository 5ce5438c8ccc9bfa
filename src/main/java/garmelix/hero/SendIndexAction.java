/*
 * On confirm, sends a request built from message codes 30 and 10 that carries the stored index
 * plus one, then clears the image cache; cancel only returns true.
 */
package garmelix.hero;

import garmelix.ImageLoader;
import garmelix.common.Action;
import garmelix.net.Logger;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;

final class SendIndexAction extends Action {

    private final OrderState state;

    SendIndexAction(OrderState state) {
        this.state = state;
    }

    public boolean onCancel() {
        return true;
    }

    public boolean onConfirm() {
        OrderRequest request = new OrderRequest(MessageCodes.codes[30], (short) 4, MessageCodes.codes[10]);
        try {
            request.writeInt(state.index + 1);
        } catch (Exception e) {
            Logger.log(e.getMessage());
        }
        // The request is sent even when writing the index failed, since the send lies outside the
        // try.
        Logger.outbox.send(request);
        ImageLoader.clearImageCache();
        return true;
    }
}

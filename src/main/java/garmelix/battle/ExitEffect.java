/*
 * Action callbacks that both return true; confirming first queues an order request built from
 * MessageCodes.codes[39] and two zero shorts.
 */
package garmelix.battle;

import garmelix.net.Logger;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;
import garmelix.common.Action;

final class ExitEffect extends Action {

    ExitEffect(Battle battle) {
    }

    public final boolean onCancel() {
        return true;
    }

    public final boolean onConfirm() {
        Logger.outbox.send(new OrderRequest(MessageCodes.codes[39], (short) 0, (short) 0));
        return true;
    }
}

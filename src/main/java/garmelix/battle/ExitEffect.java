package garmelix.battle;

import garmelix.net.Logger;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;
import garmelix.ui.Action;

final class ExitEffect extends Action {

    ExitEffect(Battle battle) {
    }

    public final boolean isFinished() {
        return true;
    }

    public final boolean activate() {
        Logger.outbox.add(new OrderRequest(MessageCodes.keyCodes[39], (short) 0, (short) 0));
        return true;
    }
}

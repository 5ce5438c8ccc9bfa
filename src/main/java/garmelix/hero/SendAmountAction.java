package garmelix.hero;

import garmelix.action.Action;
import garmelix.net.Logger;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;

final class SendAmountAction extends Action {

    private final ChatScreen screen;

    SendAmountAction(ChatScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean execute() {
        int amount = Math.abs(ChatScreen.getRoomList(screen).getEntry(ChatScreen.getSelectedIndex(screen) + 1).getAmount());
        if (amount != 0) {
            try {
                OrderRequest request = new OrderRequest(MessageCodes.codes[82], (short) 4, (short) 0);
                request.writeInt(amount);
                Logger.outbox.enqueue(request);
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
        return true;
    }
}

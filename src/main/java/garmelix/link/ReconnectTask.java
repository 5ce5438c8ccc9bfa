/*
 * Action for the dialog shown when reconnect retries run out: confirming calls
 * Main2.instance.restart(), and cancelling only returns true.
 */
package garmelix.link;

import garmelix.Main2;
import garmelix.common.Action;

//
// ATTENTION: CAN BE EXECUTED MULTIPLE TIME!
//

final class ReconnectTask extends Action
{
	ReconnectTask(PacketReader input)
	{
	}

	public final boolean onCancel()
    {
        return true;
    }

    public final boolean onConfirm()
    {
		Main2.instance.restart();
		return true;
    }
}

/*
 * Confirm handler that asks GameState to load when the canvas has a current state; any exception
 * is logged. Confirm and cancel both return true.
 */
package garmelix;

import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.common.Action;
import garmelix.net.Logger;

final class LoadCommand extends Action {

    public final boolean onConfirm() {
        try {
            if (GameCanvas.canvas.getState() != null) {
                GameState.load();
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return true;
    }

    public final boolean onCancel() {
        return true;
    }
}

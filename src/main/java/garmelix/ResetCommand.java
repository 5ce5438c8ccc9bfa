/*
 * Action whose confirm restarts the application through Main2.instance; cancel does nothing, and
 * both return true.
 */
package garmelix;

import garmelix.common.Action;

final class ResetCommand extends Action {
    ResetCommand(GameScreen screen) {

    }

    public final boolean onCancel() {
        return true;
    }

    public final boolean onConfirm() {
        Main2.instance.restart();
        return true;
    }
}

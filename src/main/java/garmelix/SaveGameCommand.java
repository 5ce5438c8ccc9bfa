/*
 * Action whose confirm saves the data built by Main2.instance and then restarts; cancel does
 * nothing.
 */
package garmelix;

import garmelix.common.Action;

final class SaveGameCommand extends Action {
    SaveGameCommand(Main2 midlet) {
    }

    public final boolean onCancel() {
        return true;
    }

    public final boolean onConfirm() {
        Main2.saveGame(Main2.instance.createSaveData());
        Main2.instance.restart();
        return true;
    }

}

package garmelix;

import garmelix.ui.Action;

final class SaveGameCommand extends Action {
    SaveGameCommand(Main2 midlet) {
    }

    public final boolean isAvailable() {
        return true;
    }

    public final boolean execute() {
        Main2.saveGame(Main2.instance.createSaveData());
        Main2.instance.restart();
        return true;
    }

}

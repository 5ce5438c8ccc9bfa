package garmelix;

import garmelix.ui.Action;

final class ResetCommand extends Action {
    ResetCommand(GameScreen screen) {

    }

    public final boolean isAvailable() {
        return true;
    }

    public final boolean execute() {
        Main2.instance.restart();
        return true;
    }
}

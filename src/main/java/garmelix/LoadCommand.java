package garmelix;

import garmelix.battle.GameCanvas;
import garmelix.battle.GameState;
import garmelix.ui.Action;
import garmelix.link.Logger;

final class LoadCommand extends Action {

    public final boolean execute() {
        try {
            GameState state;
            if ((state = GameCanvas.canvas.getState()) != null) {
                GameState.load();
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return true;
    }

    public final boolean isAvailable() {
        return true;
    }
}

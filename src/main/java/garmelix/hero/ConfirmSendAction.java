/*
 * Confirm-dialog callback for HeroIncrease: on confirm it sends the owner's per-item point
 * changes, steps back a screen and restores the owner's highlight colour, while cancel only
 * returns true.
 */
package garmelix.hero;

import garmelix.common.Action;
import garmelix.battle.GameCanvas;

final class ConfirmSendAction extends Action
{
    private final HeroIncrease owner;

    ConfirmSendAction(final HeroIncrease owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onCancel() {
        return true;
    }

    @Override
    public final boolean onConfirm() {
        HeroIncrease.sendSelection(this.owner);
        GameCanvas.canvas.goBack();
        HeroIncrease.resetHighlight(this.owner, 16773632);
        return true;
    }
}

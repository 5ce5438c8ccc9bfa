/*
 * Confirm callback that HeroIncrease uses when the points balance out; confirm sends the selection
 * before going back and then resets the highlight colour, while cancel returns true and does
 * nothing else.
 */
package garmelix.hero;

import garmelix.common.Action;
import garmelix.battle.GameCanvas;

final class ConfirmSendCommand extends Action
{
    private final HeroIncrease owner;

    ConfirmSendCommand(final HeroIncrease owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onConfirm() {
        HeroIncrease.sendSelection(this.owner);
        GameCanvas.canvas.goBack();
        HeroIncrease.resetHighlight(this.owner, 16773632);
        return true;
    }

    @Override
    public final boolean onCancel() {
        return true;
    }
}

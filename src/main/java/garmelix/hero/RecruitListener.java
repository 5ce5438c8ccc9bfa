package garmelix.hero;

import garmelix.common.Action;

/**
 * Confirm of ArmyView key 48: the selected stack leaves the shown list.
 */
final class RecruitListener extends Action {
    private final ArmyView view;

    RecruitListener(ArmyView view) {
        this.view = view;
    }

    public final boolean onConfirm() {
        // Only a confirm removes the stack; a cancel changes nothing.
        ArmyView.dismissStack(view);
        return true;
    }

    public final boolean onCancel() {
        return true;
    }
}

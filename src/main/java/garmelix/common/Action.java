package garmelix.common;

/**
 * What a popup or dialog does with its keys; true from either method closes it.
 */
public abstract class Action {
    // the right key (cancel)
    public abstract boolean onCancel();

    // the left key (OK)
    public abstract boolean onConfirm();
}

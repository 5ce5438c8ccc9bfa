package garmelix.common;

/**
 * Receives the commands and changes of a MenuForm.
 */
public interface Listener {
    // a command of the form: 0 send, 1 close
    void handleCommand(int command);

    // the choice group at that index changed
    void onItemChanged(int index);

    // an alert of the form closed with its own key
    void onAlertClosed();
}

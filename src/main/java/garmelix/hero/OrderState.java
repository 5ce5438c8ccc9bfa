package garmelix.hero;

/**
 * Choice state shared by SendIndexAction and ResumeTask.
 */
public final class OrderState {
    public int index;   // chosen entry (sent as index + 1)
    public int pending; // set to 1 once the resume task has run
}

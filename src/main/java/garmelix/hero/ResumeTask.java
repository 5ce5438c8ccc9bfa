/*
 * Runnable that puts the main instance into state 1 and marks the shared order state pending.
 */
package garmelix.hero;

import garmelix.Main2;

final class ResumeTask implements Runnable {

    private final OrderState state;

    ResumeTask(OrderState state) {
        this.state = state;
    }

    public void run() {
        Main2.instance.setState((byte) 1);
        state.pending = 1;
    }
}

/*
 * Wraps an Action in a Runnable whose run does nothing once cancel has been called; cancellation
 * is one-way and never reset.
 */
package io.github.renmezo.easynews.dialog;

public class CancelableRunnable implements Runnable {

    public interface Action {
        void run();
    }

    private Action action;
    private boolean cancelled = false;

    public CancelableRunnable(Action action) {
        this.action = action;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (cancelled) return;

        action.run();
    }
}

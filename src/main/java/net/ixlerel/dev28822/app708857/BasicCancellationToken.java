/*
 * Cancellation flag: cancel sets it and isCancelled reads it; volatile for cross-thread
 * visibility.
 */
package net.ixlerel.dev28822.app708857;

public class BasicCancellationToken implements CancellationToken {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}

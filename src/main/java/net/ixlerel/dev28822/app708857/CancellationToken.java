package net.ixlerel.dev28822.app708857;

/**
 * Lets one thread ask a long task running on another to stop.
 */
public interface CancellationToken {
    /**
     * This only asks; the running task has to poll isCancelled and stop itself.
     */
    void cancel();

    boolean isCancelled();
}

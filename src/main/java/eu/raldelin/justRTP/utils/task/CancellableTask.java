package eu.raldelin.justRTP.utils.task;

/**
 * Uniform handle over a scheduled task so callers can cancel it without knowing how it was scheduled.
 */
public interface CancellableTask {

    /**
     * Handle over a scheduled task that can be cancelled.
     */
    void cancel();

    boolean isCancelled();
}

/*
 * Joins Runnable and Cancellable into one type, so a task can be run and also stopped.
 */
package app.util;

public interface CancellableRunnable extends Runnable, Cancellable {
    void cancel();
}

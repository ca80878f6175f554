package com.alrinex.ndklibs;

/**
 * Passed to Kit's transfer calls. Returning false stops the transfer.
 */
public interface ProgressHandler {
    /**
     * @param current The current progress.
     * @param total The total size.
     * @return TRUE, will continue progress, FALSE, will stop all progress */
    boolean handler(long current, long total);
}

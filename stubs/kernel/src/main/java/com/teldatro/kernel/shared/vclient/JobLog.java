package com.teldatro.kernel.shared.vclient;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public interface JobLog {

    void log(String line);

    /**
     * Sends the buffered lines in the background.
     */
    void flush();

    /**
     * Sends the buffered lines, on this thread when sync.
     */
    void flush(boolean sync);

    /**
     * Sends what is left, on this thread; later lines are dropped.
     */
    void close();
}

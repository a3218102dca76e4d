package com.teldatro.jobhub.sdk.client;

import com.teldatro.kernel.shared.Util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A job's log lines, sent to the control node.
 */
public interface JobLog extends com.teldatro.kernel.shared.vclient.JobLog {

    /**
     * Shared by every JobLogImpl for its background flushes.
     */
    ExecutorService jobLogExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), Util.newThreadFactory("jobhub-job-log"));

    /**
     * A log that drops every line when the given one is null.
     */
    static JobLog noopIfNull(JobLog jobLog) {
        if (jobLog != null) {
            return jobLog;
        }
        return new JobLog() {
            @Override
            public void log(String line) {
            }

            @Override
            public void flush() {
            }

            @Override
            public void flush(boolean sync) {
            }

            @Override
            public void close() {
            }
        };
    }
}

/*
 * Extends the job context with internal handles: task and history ids, the run's future, kill
 * state and I/O thread.
 */
package com.teldatro.jobhub.sdk.client;

import java.util.concurrent.Future;

public interface JobInnerContext extends JobContext {

	long cronTaskId();

	long cronTaskHistoryId();

	Future<?> future();

	boolean killed();

	Thread ioThread();

}

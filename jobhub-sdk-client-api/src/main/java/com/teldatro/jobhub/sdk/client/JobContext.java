/*
 * Describes one job run to client code: its identity, arguments, cancellation state, heartbeat
 * reporting and trigger time.
 */
package com.teldatro.jobhub.sdk.client;

public interface JobContext {

	Long jobId();

	String name();

	String uri();

	String args();

	String jobIdInES();

	JobService jobService();

	boolean isCancelled();

	void heartbeatData(Object data);

	//uuid
	String uuid();

	long triggerTimeMs();
}

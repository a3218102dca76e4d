/*
 * Callback that receives a job's context together with a JobLog.
 */
package com.teldatro.jobhub.sdk.client;

public interface JobTaskListener {

	void on(JobContext context, JobLog log);
}

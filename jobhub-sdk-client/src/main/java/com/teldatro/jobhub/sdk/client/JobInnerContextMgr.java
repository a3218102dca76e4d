/*
 * Declares a registry of JobInnerContext objects keyed by a job id and task id pair, with add,
 * lookup, remove, count and iteration through a CoreSubscriber.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.kernel.shared.stream.CoreSubscriber;

public interface JobInnerContextMgr {

    boolean add(long jobId, long taskId, JobInnerContext jobInnerContext);

    boolean exists(long jobId, long taskId);

    boolean remove(long jobId, long taskId);

    String key(long jobId, long taskId);

    JobInnerContext jobInnerContext(long jobId, long taskId);

    int count();

    void foreach(CoreSubscriber<JobInnerContext> coreSubscriber);
}

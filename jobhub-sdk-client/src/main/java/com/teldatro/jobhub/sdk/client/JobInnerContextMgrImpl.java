/*
 * Registry of in-flight run contexts keyed by job id and task id joined into a string; the
 * ConcurrentHashMap lets several threads add, look up and remove entries without extra locking.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.kernel.shared.stream.CoreSubscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Keeps the contexts of the runs on this node in memory.
 */
@Component("com.teldatro.jobhub.sdk.client.JobInnerContextMgrImpl")
public class JobInnerContextMgrImpl implements JobInnerContextMgr {

    private final Map<String, JobInnerContext> contexts = new ConcurrentHashMap<>();

    @Override
    public boolean add(long jobId, long taskId, JobInnerContext jobInnerContext) {
        // putIfAbsent makes check-and-insert atomic: when two adds race on one pair, only one gets
        // true and the first context is kept.
        return contexts.putIfAbsent(key(jobId, taskId), jobInnerContext) == null;
    }

    @Override
    public boolean exists(long jobId, long taskId) {
        return contexts.containsKey(key(jobId, taskId));
    }

    @Override
    public boolean remove(long jobId, long taskId) {
        return contexts.remove(key(jobId, taskId)) != null;
    }

    @Override
    public String key(long jobId, long taskId) {
        // For example, jobId 1001 and taskId 1 give 1001_1.
        return jobId + "_" + taskId;
    }

    @Override
    public JobInnerContext jobInnerContext(long jobId, long taskId) {
        return contexts.get(key(jobId, taskId));
    }

    @Override
    public int count() {
        return contexts.size();
    }

    @Override
    public void foreach(CoreSubscriber<JobInnerContext> coreSubscriber) {
        // Walks a weakly consistent view, so contexts added or removed meanwhile may or may not be
        // passed to the subscriber.
        contexts.values().forEach(coreSubscriber::onNext);
    }
}

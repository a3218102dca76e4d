/*
 * Carries a request to cancel one job run, identified by its cron task and history ids, the client
 * node and app, and its task and job ids in ES, plus a flag for capturing the stack.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.jobhub.sdk.model.internal.JobHint;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import lombok.Data;

@Data
public class JobCancelRequest implements Model {
    private long cronTaskId;

    private long cronTaskHistoryId;

    private String clientNode;

    private String clientApp;

    private String taskIdInES;

    private String jobIdInES;

    private boolean captureStack;

    @OnlyPrivate
    private JobHint jobHint;
}

/*
 * Describes one running job: cron task and history ids, a job id and document index name, start
 * time in milliseconds, node and app.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class JobRuntimeModel implements Model {
    long cronTaskId;
    long cronTaskHistoryId;

    String jobIdInES;
    String docIndexName;

    private long startTimeMs;
    private String node;
    private String app;
}

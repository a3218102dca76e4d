/*
 * Carries a lock request naming a cron task, its history record and a node.
 */
package com.teldatro.jobhub.sdk.model.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskLockRequest implements Model {
    private long cronTaskHistoryId;
    private long cronTaskId;
    private String node;
}

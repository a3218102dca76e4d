/*
 * Request model holding a task's ES definition id and node id as plain strings, with no checks on
 * either.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskHeartbeatGetRequest implements Model {
    /**
     * 任务ES定义Id
     */
    private String taskIdInES;

    /**
     * 任务节点Id
     */
    private String tempUniqueId;
}

/*
 * Request model naming a task by ES identifier and consumer group, the same two fields as the
 * cancel request.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskIfDoneRequest implements Model {
    /**
     * 任务唯一标识
     */
    private String taskIdInES;

    /**
     * 消费者分组
     */
    private String consumerGroup;
}

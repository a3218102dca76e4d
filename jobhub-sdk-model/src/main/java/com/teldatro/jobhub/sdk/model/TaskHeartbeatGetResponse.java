/*
 * Response model returning a task's job ids, task object, heartbeat data, node and app.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * The task and heartbeatData fields are typed Object, so callers must cast or convert them before
 * use.
 */
@Data
public class TaskHeartbeatGetResponse implements Model {
    /**
     * 任务JobId
     */
    private Long jobId;

    /**
     * 任务ES Id
     */
    private String jobIdInES;

    /**
     * 任务ES定义Id
     */
    private String taskIdInES;

    /**
     * 任务信息
     */
    private Object task;

    /**
     * 心跳信息
     */
    private Object heartbeatData;

    /**
     * 节点
     */
    private String node;

    /**
     * 应用
     */
    private String app;
}

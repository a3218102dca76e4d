/*
 * Request model reporting a task's ids, task, heartbeat and progress payloads, node, app,
 * container, partition, consumer group, start time, thread and cancel flag.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * The three payload fields are typed Object, and the start time is carried as a string rather than
 * a date type.
 */
@Data
public class TaskHeartbeatRequest implements Model {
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
     * 任务对象
     */
    private Object task;

    /**
     * 心跳信息
     */
    private Object heartbeatData;

    /**
     * 上报的进度信息
     */
    private Object progressStat;

    /**
     * 节点
     */
    private String node;

    /**
     * 应用
     */
    private String app;

    /**
     * vcc, cancelled and partition are primitives, so an unset value reads as 0 or false, never
     * null.
     */
    private long vcc;

    /**
     * 取消执行标记
     */
    private boolean cancelled;

    /**
     * 容器ID
     */
    private String containerId;

    /**
     * 所属分区
     */
    private int partition;

    /**
     * 任务唯一ID
     */
    private String tempUniqueId;

    /**
     * 消费组
     */
    private String consumerGroup;

    /**
     * 任务开始执行的时间
     */
    private String taskStartTimeStr;

    /**
     * 消息消费线程名称
     */
    private String ioThread;
}

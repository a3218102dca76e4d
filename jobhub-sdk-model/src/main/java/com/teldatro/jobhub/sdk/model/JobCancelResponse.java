/*
 * Reports what happened to a cancel request, and gives the app, node, a description and the I/O
 * thread name.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * JobHub处理job取消请求的响应
 */
@Data
public class JobCancelResponse implements Model {
    /**
     * 是否找到定时任务, 很显然, 所有的job都是定时任务里面的
     */
    private boolean found;

    /**
     * 是否成功将其置为取消状态, 注意!!! 只是置为取消状态
     */
    private boolean success;

    private String app;

    private String node;

    private String desc;

    private String ioThreadName;
}

/*
 * Request reporting a task's outcome: status, completion text, the device request and response,
 * retry count, and start, end and cost times in milliseconds.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskUpdateRequest implements Model {
    private String id;
    private String docIndexName;
    private String status;
    private String completedDesc;
    private String requestDeviceUrl;
    private String requestDeviceArgs;
    private String responseFromDevice;
    private Integer retryCount;
    private long taskStartTimeMs;
    private long taskEndTimeMs;
    private int taskCostTimeMs;
}

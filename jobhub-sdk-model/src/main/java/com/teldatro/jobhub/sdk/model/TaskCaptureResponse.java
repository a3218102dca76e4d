/*
 * Result of a capture: the captured data grouped by key, whether the task was found, thread names
 * with their stack lines, start time, heartbeat data and nested captures.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class TaskCaptureResponse implements Model {

    private Map<String, List<Map<String, Object>>> data;

    private String captureTaskIdInES;

    private boolean found;

    private boolean success;

    private String desc;

    private String ioThread;

    private List<String> ioStackList;

    private String handoffThread;

    private List<String> handoffStackList;

    private long startTime;

    private String startTimeStr;

    TaskGetResponse.Task task;

    private Object heartbeatData;

    private Map<String, Object> subCapture;
}

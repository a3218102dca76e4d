/*
 * Lombok's Data generates the accessors, equals, hashCode and toString for a response that carries
 * the cron task and history ids, the task and job ids in ES, found and success flags, a
 * description, IO and handoff thread names with their stacks, and a start time.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class JobCaptureResponse implements Model {
    /**
     * Each key maps to a list of maps whose values are untyped Objects, so readers must cast each
     * entry.
     */
    private Map<String, List<Map<String, Object>>> data;
    private int allTaskCountInNode;

    private long cronTaskId;
    private long cronTaskHistoryId;
    private String taskIdInES;
    private String jobIdInES;

    private boolean found;

    private boolean success;
    private String desc;

    private String ioThread;
    private List<String> ioStackList;

    private boolean handoff;
    private String handoffThread;
    private List<String> handoffStackList;

    private long startTime;
    private String startTimeStr;
}

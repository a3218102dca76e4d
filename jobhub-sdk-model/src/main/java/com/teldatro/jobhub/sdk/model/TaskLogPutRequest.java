/*
 * Request appending the lines in contentList to a task's log, identified by job, task and device
 * ids.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

@Data
public class TaskLogPutRequest implements Model {
    private Integer deviceStatusId;
    private Integer deviceId;
    private String jobId;
    private String taskId;
    private String type;
    private List<String> contentList;
}

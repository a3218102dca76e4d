/*
 * Request to create a task under jobId, with a type, JSON payload, description and optional
 * device, user and group ids.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskCreateRequest implements Model {
    private Integer deviceStatusId;
    private Integer deviceId;
    private Integer userId;
    private Integer groupId;
    private String type;
    private String jsonStr;
    private String desc;
    private String jobId;
}

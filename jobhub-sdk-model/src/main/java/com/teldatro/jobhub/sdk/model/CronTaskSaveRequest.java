/*
 * Request to save a cron task: name, cron expression, uri, args, module, creator and modifier ids,
 * and an end time in milliseconds.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class CronTaskSaveRequest implements Model {
    private String name;
    private boolean lockName;
    private Integer createBy;
    private Integer modifyBy;
    private String uri;
    private String args;
    private String cron;
    private String module;
    private String desc;
    private long endTimeMs;
}

/*
 * Request to schedule a delay task at triggerTimeMs, with uri, args, module, description and a
 * triggerIfMiss value.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class DelayTaskSaveRequest implements Model {
    private String name;
    private Integer createBy;
    private Integer modifyBy;
    private String uri;
    private String args;
    private int triggerIfMiss;
    private long triggerTimeMs;
    private String module;
    private String desc;
}

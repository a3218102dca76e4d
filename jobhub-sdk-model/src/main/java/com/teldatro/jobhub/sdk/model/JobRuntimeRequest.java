/*
 * Groups the runtime entries of jobs for one node and app, together with a vcc value and a fixed
 * key prefix constant.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

@Data
public class JobRuntimeRequest implements Model {
    public static final String KEY_PREFIX = "JobRuntimeRequest";
    private String node;
    private String app;
    List<JobRuntimeModel> jobRuntimeModelList;
    private long vcc;
}

/*
 * Request to capture a task, naming it by job and task ids, a temporary unique id, container and
 * partition, with a flag to include stacks.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.jobhub.sdk.model.internal.JobHint;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import lombok.Data;

@Data
public class TaskCaptureRequest implements Model {

    private String jobIdInES;

    private String taskIdInES;

    private String tempUniqueId;

    private String containerId;

    private int partition;

    private boolean captureStack;

    @OnlyPrivate
    private JobHint jobHint;
}

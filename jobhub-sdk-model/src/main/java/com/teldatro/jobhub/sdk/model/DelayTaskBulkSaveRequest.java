/*
 * Wraps a list of delay-task save requests so they are sent in one bulk save call.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

@Data
public class DelayTaskBulkSaveRequest implements Model {
    private List<DelayTaskSaveRequest> delayTaskSaveRequestList;
}

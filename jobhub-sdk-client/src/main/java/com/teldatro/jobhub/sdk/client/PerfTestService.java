/*
 * Defines a single bulk delay-task save operation.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.jobhub.sdk.model.DelayTaskBulkSaveRequest;
import com.teldatro.jobhub.sdk.model.DelayTaskBulkSaveResponse;

public interface PerfTestService {
    DelayTaskBulkSaveResponse bulkSaveDelayTask(DelayTaskBulkSaveRequest delayTaskSaveRequest);
}

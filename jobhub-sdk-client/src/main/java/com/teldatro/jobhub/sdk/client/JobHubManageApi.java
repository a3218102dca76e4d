/*
 * Declares a Feign client that posts cron and delay task save requests to the jobhub-control
 * service as JSON bodies and maps each reply into its own response type. The empty default for
 * LOCAL_CONTROL_URL means the service is located by name unless that variable is set. Its own
 * contextId lets it sit beside the other clients that share the jobhub-control name.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.jobhub.sdk.model.CronTaskSaveRequest;
import com.teldatro.jobhub.sdk.model.CronTaskSaveResponse;
import com.teldatro.jobhub.sdk.model.DelayTaskBulkSaveRequest;
import com.teldatro.jobhub.sdk.model.DelayTaskBulkSaveResponse;
import com.teldatro.jobhub.sdk.model.DelayTaskSaveRequest;
import com.teldatro.jobhub.sdk.model.DelayTaskSaveResponse;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Narrow client exposing only the three save calls. Paths match JobHubJobApi exactly.
 * SimpleJobHubWriter and PerfTestServiceImpl depend on this interface, not on JobHubJobApi.
 */
@FeignClient(value = "jobhub-control", contextId = "JobHubManageApi", url = "${LOCAL_CONTROL_URL:}")
public interface JobHubManageApi {

    /**
     * Cron saves go under the cronJob client path, while the two delay saves below go under
     * delayJob.
     */
    @PostMapping(value = "/jobhub-control/feign/delay/cronJob/jobClient/saveCronTask")
    CronTaskSaveResponse saveCronTask(@RequestBody CronTaskSaveRequest request);

    @PostMapping(value = "/jobhub-control/feign/delay/delayJob/jobClient/saveDelayTask")
    DelayTaskSaveResponse saveDelayTask(@RequestBody DelayTaskSaveRequest request);

    /**
     * Carries many delay tasks in one request, instead of one saveDelayTask call per task.
     */
    @PostMapping(value = "/jobhub-control/feign/delay/delayJob/jobClient/bulkSaveDelayTask")
    DelayTaskBulkSaveResponse bulkSaveDelayTask(@RequestBody DelayTaskBulkSaveRequest request);

}

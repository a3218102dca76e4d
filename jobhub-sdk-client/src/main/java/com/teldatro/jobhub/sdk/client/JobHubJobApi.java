/*
 * Declares a Spring Cloud OpenFeign client for the "jobhub-control" service, so each method
 * becomes an HTTP POST whose request object is serialised as the JSON body. The one exception is
 * jobGet, which sends its id as a request parameter. The endpoints fall into groups. Client-node
 * calls under delay/cronJob/jobClient cover heartbeat, lock and log. Cron and delay task saving
 * and cancelling sit under the delay paths, and job and task create, update, get and log calls sit
 * under feign/job. Heartbeat statistics, completion checks and runtime pushes sit directly under
 * feign/delay. Responses are deserialised into the matching model types, and the interface keeps
 * no state.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.jobhub.sdk.model.CronTaskCancelRequest;
import com.teldatro.jobhub.sdk.model.CronTaskSaveRequest;
import com.teldatro.jobhub.sdk.model.CronTaskSaveResponse;
import com.teldatro.jobhub.sdk.model.DelayTaskBulkSaveRequest;
import com.teldatro.jobhub.sdk.model.DelayTaskBulkSaveResponse;
import com.teldatro.jobhub.sdk.model.DelayTaskCancelRequest;
import com.teldatro.jobhub.sdk.model.DelayTaskCancelResponse;
import com.teldatro.jobhub.sdk.model.DelayTaskSaveRequest;
import com.teldatro.jobhub.sdk.model.DelayTaskSaveResponse;
import com.teldatro.jobhub.sdk.model.JobCreateRequest;
import com.teldatro.jobhub.sdk.model.JobCreateResponse;
import com.teldatro.jobhub.sdk.model.JobGetResponse;
import com.teldatro.jobhub.sdk.model.JobRuntimeRequest;
import com.teldatro.jobhub.sdk.model.JobRuntimeResponse;
import com.teldatro.jobhub.sdk.model.JobUpdateRequest;
import com.teldatro.jobhub.sdk.model.JobUpdateResponse;
import com.teldatro.jobhub.sdk.model.TaskBulkCreateRequest;
import com.teldatro.jobhub.sdk.model.TaskBulkCreateResponse;
import com.teldatro.jobhub.sdk.model.TaskCreateRequest;
import com.teldatro.jobhub.sdk.model.TaskCreateResponse;
import com.teldatro.jobhub.sdk.model.TaskGetRequest;
import com.teldatro.jobhub.sdk.model.TaskGetResponse;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatCancelRequest;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatCancelResponse;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatRequest;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatResponse;
import com.teldatro.jobhub.sdk.model.TaskIfDoneRequest;
import com.teldatro.jobhub.sdk.model.TaskIfDoneResponse;
import com.teldatro.jobhub.sdk.model.TaskLogPutRequest;
import com.teldatro.jobhub.sdk.model.TaskLogPutResponse;
import com.teldatro.jobhub.sdk.model.TaskMetaGetRequest;
import com.teldatro.jobhub.sdk.model.TaskMetaGetResponse;
import com.teldatro.jobhub.sdk.model.TaskUpdateRequest;
import com.teldatro.jobhub.sdk.model.TaskUpdateResponse;
import com.teldatro.jobhub.sdk.model.internal.ClientNodeRegisterRequest;
import com.teldatro.jobhub.sdk.model.internal.ClientNodeRegisterResponse;
import com.teldatro.jobhub.sdk.model.internal.TaskLockRequest;
import com.teldatro.jobhub.sdk.model.internal.TaskLockResponse;
import com.teldatro.kernel.shared.vclient.Client2ServerTransport;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The url placeholder defaults to an empty string when LOCAL_CONTROL_URL is unset; with an empty
 * url OpenFeign resolves the service by its name instead of a fixed address. contextId keeps this
 * client separate from the other Feign client that shares the same service name.
 */
@FeignClient(value = "jobhub-control", contextId = "JobHubJobApi", url = "${LOCAL_CONTROL_URL:}")
public interface JobHubJobApi {

    /**
     * Registers or refreshes this client node with the control service, using the node-register
     * request and response types.
     */
    @PostMapping(value = "/jobhub-control/feign/delay/cronJob/jobClient/heartbeat")
    ClientNodeRegisterResponse heartbeat(@RequestBody ClientNodeRegisterRequest request);

    /**
     * Asks the control service for a task lock on behalf of this client; the request and response
     * types are internal model classes.
     */
    @PostMapping(value = "/jobhub-control/feign/delay/cronJob/jobClient/lockClient")
    TaskLockResponse lockClient(@RequestBody TaskLockRequest request);

    /**
     * Uses the shared transport's log request and response types rather than this SDK's model
     * package, unlike the taskLog endpoint further down.
     */
    @PostMapping(value = "/jobhub-control/feign/delay/cronJob/jobClient/log")
    Client2ServerTransport.TaskLogResponse log(@RequestBody Client2ServerTransport.TaskLogRequest request);


    /**
     * Saves a cron task and returns a response whose id SimpleJobHubWriter hands back to its
     * callers.
     */
    @PostMapping(value = "/jobhub-control/feign/delay/cronJob/jobClient/saveCronTask")
    CronTaskSaveResponse saveCronTask(@RequestBody CronTaskSaveRequest request);

    /**
     * Saves one delay task; SimpleJobHubWriter builds this request with a URI, trigger time and
     * miss-trigger setting.
     */
    @PostMapping(value = "/jobhub-control/feign/delay/delayJob/jobClient/saveDelayTask")
    DelayTaskSaveResponse saveDelayTask(@RequestBody DelayTaskSaveRequest request);

    /**
     * Saves several delay tasks in a single call.
     */
    @PostMapping(value = "/jobhub-control/feign/delay/delayJob/jobClient/bulkSaveDelayTask")
    DelayTaskBulkSaveResponse bulkSaveDelayTask(@RequestBody DelayTaskBulkSaveRequest request);

    @PostMapping(value = "/jobhub-control/feign/delay/delayJob/jobClient/cancelDelayTask")
    DelayTaskCancelResponse cancelDelayTask(@RequestBody DelayTaskCancelRequest request);

    /**
     * Cancels a cron task through a path under delayJob and returns the same response type as
     * cancelDelayTask.
     */
    @PostMapping(value = "/jobhub-control/feign/delay/delayJob/jobClient/cancelCronTask")
    DelayTaskCancelResponse cancelCronTask(@RequestBody CronTaskCancelRequest request);


    /**
     * Creates a job record; jobUpdate below is the matching update call.
     */
    @PostMapping("/jobhub-control/feign/job/jobCreate")
    JobCreateResponse jobCreate(@RequestBody JobCreateRequest request);

    @PostMapping("/jobhub-control/feign/job/jobUpdate")
    JobUpdateResponse jobUpdate(@RequestBody JobUpdateRequest request);


    /**
     * Creates a single task, while taskBulkCreate creates several in one request.
     */
    @PostMapping("/jobhub-control/feign/job/taskCreate")
    TaskCreateResponse taskCreate(@RequestBody TaskCreateRequest request);

    @PostMapping("/jobhub-control/feign/job/taskBulkCreate")
    TaskBulkCreateResponse taskBulkCreate(@RequestBody TaskBulkCreateRequest request);

    @PostMapping("/jobhub-control/feign/job/taskUpdate")
    TaskUpdateResponse taskUpdate(@RequestBody TaskUpdateRequest request);

    /**
     * Writes task log content through the job endpoints, separate from the client-node log call
     * above.
     */
    @PostMapping("/jobhub-control/feign/job/taskLog")
    TaskLogPutResponse taskLog(@RequestBody TaskLogPutRequest request);


    @PostMapping("/jobhub-control/feign/job/taskGet")
    TaskGetResponse taskGet(@RequestBody TaskGetRequest request);

    @PostMapping("/jobhub-control/feign/job/taskMetaGet")
    TaskMetaGetResponse taskMetaGet(@RequestBody TaskMetaGetRequest request);

    /**
     * The id is sent as a request parameter with no body, even though the path itself ends in /id.
     */
    @PostMapping("/jobhub-control/feign/job/jobGet/id")
    JobGetResponse jobGet(@RequestParam String id);


    /**
     * Reports heartbeat statistics for a task; heartbeatStatCancel stops that reporting.
     */
    @PostMapping("/jobhub-control/feign/delay/heartbeatStat")
    TaskHeartbeatResponse heartbeatStat(@RequestBody TaskHeartbeatRequest request);

    @PostMapping("/jobhub-control/feign/delay/heartbeatStatCancel")
    TaskHeartbeatCancelResponse heartbeatStatCancel(@RequestBody TaskHeartbeatCancelRequest request);

    /**
     * Queries whether a task is done, using the request and response types of the same name.
     */
    @PostMapping("/jobhub-control/feign/delay/taskIfDone")
    TaskIfDoneResponse taskIfDone(@RequestBody TaskIfDoneRequest request);

    /**
     * Pushes job runtime data to the control service.
     */
    @PostMapping("/jobhub-control/feign/delay/jobRuntimePush")
    JobRuntimeResponse jobRuntimePush(@RequestBody JobRuntimeRequest request);


}

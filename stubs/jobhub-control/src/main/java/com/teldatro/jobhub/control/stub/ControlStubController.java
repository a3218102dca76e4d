package com.teldatro.jobhub.control.stub;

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
import com.teldatro.jobhub.sdk.model.JobStatus;
import com.teldatro.jobhub.sdk.model.JobType;
import com.teldatro.jobhub.sdk.model.JobUpdateRequest;
import com.teldatro.jobhub.sdk.model.JobUpdateResponse;
import com.teldatro.jobhub.sdk.model.KafkaTopics;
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
import com.teldatro.jobhub.sdk.model.internal.ClientConfigRequest;
import com.teldatro.jobhub.sdk.model.internal.ClientConfigResponse;
import com.teldatro.jobhub.sdk.model.internal.ClientNodeRegisterRequest;
import com.teldatro.jobhub.sdk.model.internal.ClientNodeRegisterResponse;
import com.teldatro.jobhub.sdk.model.internal.TaskLockRequest;
import com.teldatro.jobhub.sdk.model.internal.TaskLockResponse;
import com.teldatro.kernel.shared.vclient.Client2ServerTransport;
import com.teldatro.module.shared.BaseResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;
import lombok.Getter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Plain stand-in for the control server jobhub-control, which can't be had: every path that the
 * SDK calls, answered from what it holds in memory.
 */
@Getter
@RestController
@RequestMapping("/feign")
public class ControlStubController {

    static final Set<String> DONE = Set.of(JobStatus.SUCCESS.name(), JobStatus.FAIL.name(), JobStatus.COMPLETED.name(), JobStatus.CANCEL.name());

    final AtomicLong ids = new AtomicLong();
    final Map<String, JobGetResponse> jobs = new ConcurrentHashMap<>();
    final Map<String, TaskRecord> tasks = new ConcurrentHashMap<>();
    final Map<Long, ScheduledTask> cronTasks = new ConcurrentHashMap<>();
    final Map<Long, ScheduledTask> delayTasks = new ConcurrentHashMap<>();
    final Set<String> locks = ConcurrentHashMap.newKeySet();
    final Set<String> cancelledTasks = ConcurrentHashMap.newKeySet();
    final List<String> jobLogLines = new CopyOnWriteArrayList<>();
    final List<TaskHeartbeatRequest> heartbeats = new CopyOnWriteArrayList<>();

    @Value("${control.ip:127.0.0.1}")
    String ip;

    final WebServerApplicationContext webServerApplicationContext;

    public ControlStubController(WebServerApplicationContext webServerApplicationContext) {
        this.webServerApplicationContext = webServerApplicationContext;
    }

    /**
     * A task as created, with its last update and its log lines.
     */
    @Data
    public static class TaskRecord {
        private TaskGetResponse.Task task = new TaskGetResponse.Task();
        private TaskCreateRequest create;
        private TaskUpdateRequest update;
        private String status = JobStatus.INIT.name();
        private List<String> logs = new CopyOnWriteArrayList<>();
    }

    /**
     * A cron or delay task as saved, with its status.
     */
    @Data
    public static class ScheduledTask {
        private final Object request;
        private String status = JobStatus.INIT.name();
    }

    @PostMapping("/delay/control-config")
    public ClientConfigResponse controlConfig(@RequestBody ClientConfigRequest request) {
        ClientConfigResponse response = new ClientConfigResponse();
        response.setControlIp(ip);
        response.setControlPort(webServerApplicationContext.getWebServer().getPort());
        return response;
    }

    @PostMapping("/delay/cronJob/jobClient/heartbeat")
    public ClientNodeRegisterResponse heartbeat(@RequestBody ClientNodeRegisterRequest request) {
        return new ClientNodeRegisterResponse();
    }

    /**
     * Granted once per run: a second lock of the same run is refused.
     */
    @PostMapping("/delay/cronJob/jobClient/lockClient")
    public TaskLockResponse lockClient(@RequestBody TaskLockRequest request) {
        TaskLockResponse response = new TaskLockResponse();
        response.setSuccess(locks.add(request.getCronTaskId() + "_" + request.getCronTaskHistoryId()));
        return response;
    }

    @PostMapping("/delay/cronJob/jobClient/log")
    public Client2ServerTransport.TaskLogResponse log(@RequestBody Client2ServerTransport.TaskLogRequest request) {
        request.getContentList().forEach(line -> jobLogLines.add(request.getTraceId() + " > " + line));
        Client2ServerTransport.TaskLogResponse response = new Client2ServerTransport.TaskLogResponse();
        response.setSuccess(true);
        return response;
    }

    /**
     * A cron task without its cron expression is refused.
     */
    @PostMapping("/delay/cronJob/jobClient/saveCronTask")
    public CronTaskSaveResponse saveCronTask(@RequestBody CronTaskSaveRequest request) {
        if (request.getCron() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "no cron");
        }
        CronTaskSaveResponse response = new CronTaskSaveResponse();
        response.setId(save(cronTasks, request));
        return response;
    }

    @PostMapping("/delay/delayJob/jobClient/saveDelayTask")
    public DelayTaskSaveResponse saveDelayTask(@RequestBody DelayTaskSaveRequest request) {
        DelayTaskSaveResponse response = new DelayTaskSaveResponse();
        response.setId(save(delayTasks, request));
        return response;
    }

    @PostMapping("/delay/delayJob/jobClient/bulkSaveDelayTask")
    public DelayTaskBulkSaveResponse bulkSaveDelayTask(@RequestBody DelayTaskBulkSaveRequest request) {
        DelayTaskBulkSaveResponse response = new DelayTaskBulkSaveResponse();
        response.setSuccessMap(new HashMap<>());
        for (int i = 0; i < request.getDelayTaskSaveRequestList().size(); i++) {
            response.getSuccessMap().put(i, save(delayTasks, request.getDelayTaskSaveRequestList().get(i)));
        }
        response.setFailList(new ArrayList<>());
        response.setSuccess(true);
        return response;
    }

    @PostMapping("/delay/delayJob/jobClient/cancelDelayTask")
    public DelayTaskCancelResponse cancelDelayTask(@RequestBody DelayTaskCancelRequest request) {
        return cancel(delayTasks.get(request.getId()));
    }

    @PostMapping("/delay/delayJob/jobClient/cancelCronTask")
    public DelayTaskCancelResponse cancelCronTask(@RequestBody CronTaskCancelRequest request) {
        return cancel(cronTasks.get(request.getId()));
    }

    private long save(Map<Long, ScheduledTask> scheduledTasks, Object request) {
        long id = ids.incrementAndGet();
        scheduledTasks.put(id, new ScheduledTask(request));
        return id;
    }

    private DelayTaskCancelResponse cancel(ScheduledTask scheduledTask) {
        DelayTaskCancelResponse response = new DelayTaskCancelResponse();
        if (scheduledTask != null && !JobStatus.CANCEL.name().equals(scheduledTask.getStatus())) {
            scheduledTask.setStatus(JobStatus.CANCEL.name());
            response.setSuccess(true);
        }
        return response;
    }

    @PostMapping("/job/jobCreate")
    public JobCreateResponse jobCreate(@RequestBody JobCreateRequest request) {
        JobGetResponse job = new JobGetResponse();
        job.setId("job-" + ids.incrementAndGet());
        job.setType(request.getType());
        job.setDesc(request.getDesc());
        job.setJsonStr(request.getJsonStr());
        job.setStatus(JobStatus.INIT.name());
        jobs.put(job.getId(), job);
        JobCreateResponse response = new JobCreateResponse();
        response.setId(job.getId());
        return response;
    }

    @PostMapping("/job/jobUpdate")
    public JobUpdateResponse jobUpdate(@RequestBody JobUpdateRequest request) {
        JobGetResponse job = jobs.computeIfAbsent(String.valueOf(request.getId()), id -> new JobGetResponse());
        job.setId(request.getId());
        job.setStatus(request.getStatus());
        JobUpdateResponse response = new JobUpdateResponse();
        response.setSuccess(true);
        return response;
    }

    @PostMapping("/job/jobGet/id")
    public JobGetResponse jobGet(@RequestParam String id) {
        return jobs.get(id);
    }

    @PostMapping("/job/taskCreate")
    public TaskCreateResponse taskCreate(@RequestBody TaskCreateRequest request) {
        TaskRecord record = new TaskRecord();
        record.setCreate(request);
        record.getTask().setId("task-" + ids.incrementAndGet());
        record.getTask().setJobId(request.getJobId());
        record.getTask().setJsonStr(request.getJsonStr());
        record.getTask().setDocIndexName("task-index");
        tasks.put(record.getTask().getId(), record);
        TaskCreateResponse response = new TaskCreateResponse();
        response.setId(record.getTask().getId());
        response.setDocIndexName(record.getTask().getDocIndexName());
        return response;
    }

    @PostMapping("/job/taskBulkCreate")
    public TaskBulkCreateResponse taskBulkCreate(@RequestBody TaskBulkCreateRequest request) {
        TaskBulkCreateResponse response = new TaskBulkCreateResponse();
        response.setSuccessMap(new HashMap<>());
        for (int i = 0; i < request.getTaskCreateRequestList().size(); i++) {
            response.getSuccessMap().put(i, taskCreate(request.getTaskCreateRequestList().get(i)));
        }
        response.setFailList(new ArrayList<>());
        response.setSuccess(true);
        return response;
    }

    @PostMapping("/job/taskUpdate")
    public TaskUpdateResponse taskUpdate(@RequestBody TaskUpdateRequest request) {
        TaskRecord record = tasks.get(String.valueOf(request.getId()));
        TaskUpdateResponse response = new TaskUpdateResponse();
        if (record != null) {
            record.setUpdate(request);
            record.setStatus(request.getStatus());
            record.getTask().setRetryCount(request.getRetryCount());
            response.setSuccess(true);
        }
        return response;
    }

    @PostMapping("/job/taskLog")
    public TaskLogPutResponse taskLog(@RequestBody TaskLogPutRequest request) {
        TaskRecord record = tasks.get(String.valueOf(request.getTaskId()));
        TaskLogPutResponse response = new TaskLogPutResponse();
        if (record != null && request.getContentList() != null) {
            record.getLogs().addAll(request.getContentList());
            response.setSuccess(true);
        }
        return response;
    }

    @PostMapping("/job/taskGet")
    public TaskGetResponse taskGet(@RequestBody TaskGetRequest request) {
        TaskRecord record = tasks.get(String.valueOf(request.getId()));
        TaskGetResponse response = new TaskGetResponse();
        response.setTask(record == null ? null : record.getTask());
        return response;
    }

    /**
     * A name that is no JobType fails the call.
     */
    @PostMapping("/job/taskMetaGet")
    public TaskMetaGetResponse taskMetaGet(@RequestBody TaskMetaGetRequest request) {
        TaskMetaGetResponse response = new TaskMetaGetResponse();
        response.setTopic(KafkaTopics.activeTopic(request.getType()));
        return response;
    }

    @PostMapping("/delay/heartbeatStat")
    public TaskHeartbeatResponse heartbeatStat(@RequestBody TaskHeartbeatRequest request) {
        heartbeats.add(request);
        TaskHeartbeatResponse response = new TaskHeartbeatResponse();
        if (cancelledTasks.contains(request.getTaskIdInES())) {
            response.setCancelledTaskIdInES(request.getTaskIdInES());
        }
        return response;
    }

    @PostMapping("/delay/heartbeatStatCancel")
    public TaskHeartbeatCancelResponse heartbeatStatCancel(@RequestBody TaskHeartbeatCancelRequest request) {
        TaskHeartbeatCancelResponse response = new TaskHeartbeatCancelResponse();
        response.setSuccess(cancelledTasks.add(request.getTaskIdInES()));
        return response;
    }

    @PostMapping("/delay/taskIfDone")
    public TaskIfDoneResponse taskIfDone(@RequestBody TaskIfDoneRequest request) {
        TaskRecord record = tasks.get(String.valueOf(request.getTaskIdInES()));
        TaskIfDoneResponse response = new TaskIfDoneResponse();
        response.setDone(record != null && DONE.contains(record.getStatus()));
        return response;
    }

    @PostMapping("/delay/jobRuntimePush")
    public JobRuntimeResponse jobRuntimePush(@RequestBody JobRuntimeRequest request) {
        JobRuntimeResponse response = new JobRuntimeResponse();
        response.setSuccess(true);
        return response;
    }

    @PostMapping("/job/mgr/jobTypeList")
    public BaseResult<Object> jobTypeList(@RequestBody Object request) {
        return ok(Arrays.stream(JobType.values()).map(Enum::name).toList());
    }

    @PostMapping("/job/mgr/jobSearch")
    public BaseResult<Object> jobSearch(@RequestBody Object request) {
        return ok(new ArrayList<>(jobs.values()));
    }

    @PostMapping("/job/mgr/taskSearch")
    public BaseResult<Object> taskSearch(@RequestBody Object request) {
        return ok(new ArrayList<>(tasks.values()));
    }

    /**
     * Takes {"id": taskId}: the task goes back to INIT with one retry more.
     */
    @PostMapping("/job/taskRetry")
    public BaseResult<Object> taskRetry(@RequestBody Map<String, String> request) {
        TaskRecord record = tasks.get(String.valueOf(request.get("id")));
        if (record == null) {
            BaseResult<Object> result = new BaseResult<>();
            result.setMessage("no task: " + request.get("id"));
            return result;
        }
        record.setStatus(JobStatus.INIT.name());
        record.getTask().setRetryCount(record.getTask().getRetryCount() == null ? 1 : record.getTask().getRetryCount() + 1);
        return ok(record.getTask());
    }

    private BaseResult<Object> ok(Object data) {
        BaseResult<Object> result = new BaseResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }
}

/*
 * Wraps a remote job-hub API for task and job records, cron and delay scheduling, cancellation,
 * and starting listener runners for named Spring beans. Most methods hand their request straight
 * to the API or to the writer and return the result. doOnceOnDevice runs a whole task lifecycle:
 * it creates a task record, runs a caller-supplied callback against a fresh TaskContextImpl, then
 * reads that context back to update the task's status and upload its log lines. TaskContextImpl is
 * the only state shared between the callback and the service; it lives for one run. The mock
 * builders return contexts for running listeners outside a scheduled trigger.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.jobhub.sdk.model.CronTaskCancelRequest;
import com.teldatro.jobhub.sdk.model.CronTaskSaveRequest;
import com.teldatro.jobhub.sdk.model.CronTaskSaveResponse;
import com.teldatro.jobhub.sdk.model.DelayTaskCancelRequest;
import com.teldatro.jobhub.sdk.model.DelayTaskCancelResponse;
import com.teldatro.jobhub.sdk.model.DelayTaskSaveRequest;
import com.teldatro.jobhub.sdk.model.DelayTaskSaveResponse;
import com.teldatro.jobhub.sdk.model.JobCreateRequest;
import com.teldatro.jobhub.sdk.model.JobCreateResponse;
import com.teldatro.jobhub.sdk.model.JobStatus;
import com.teldatro.jobhub.sdk.model.JobUpdateRequest;
import com.teldatro.jobhub.sdk.model.JobUpdateResponse;
import com.teldatro.jobhub.sdk.model.TaskBulkCreateRequest;
import com.teldatro.jobhub.sdk.model.TaskBulkCreateResponse;
import com.teldatro.jobhub.sdk.model.TaskCreateRequest;
import com.teldatro.jobhub.sdk.model.TaskCreateResponse;
import com.teldatro.jobhub.sdk.model.TaskGetRequest;
import com.teldatro.jobhub.sdk.model.TaskGetResponse;
import com.teldatro.jobhub.sdk.model.TaskLogPutRequest;
import com.teldatro.jobhub.sdk.model.TaskLogPutResponse;
import com.teldatro.jobhub.sdk.model.TaskMetaGetRequest;
import com.teldatro.jobhub.sdk.model.TaskMetaGetResponse;
import com.teldatro.jobhub.sdk.model.TaskUpdateRequest;
import com.teldatro.jobhub.sdk.model.TaskUpdateResponse;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.Util;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name equal to the fully qualified class name, not the default
 * short name.
 */
@Component("com.teldatro.jobhub.sdk.client.JobServiceImpl")
@Slf4j
public class JobServiceImpl implements JobService, ApplicationContextAware {

    /**
     * Remote client that the pass-through, cron/delay register and cancel methods call directly.
     */
    @Autowired
    private JobHubJobApi jobHubJobApi;

    /**
     * Optional: when no such bean exists this stays null, and both cronTaskRegister and
     * delayTaskRegister dereference it on their first line.
     */
    @Autowired(required = false)
    private SpringBeanUriGetter springBeanUriGetter;

    // Lazy: the Kafka provider autowires this service in turn.
    @Lazy
    @Autowired(required = false)
    private TaskListenerRunnerProvider taskListenerRunnerProvider;

    /**
     * The cronTaskCreate and delayTaskCreate families, including the Kafka variants, delegate
     * entirely to this writer.
     */
    @Autowired
    private JobHubWriter jobHubWriter;

    /**
     * Set once by Spring through setApplicationContext before use; register and
     * registerDataFlowKafkaListener look up listener beans by name in it.
     */
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * The methods from here to taskGet are plain pass-throughs: any exception thrown by the API
     * reaches the caller unchanged.
     */
    @Override
    public JobCreateResponse jobCreate(JobCreateRequest jobCreateRequest) {
        return jobHubJobApi.jobCreate(jobCreateRequest);
    }

    @Override
    public JobUpdateResponse jobUpdate(JobUpdateRequest jobUpdateRequest) {
        return jobHubJobApi.jobUpdate(jobUpdateRequest);
    }

    @Override
    public TaskCreateResponse taskCreate(TaskCreateRequest taskCreateRequest) {
        return jobHubJobApi.taskCreate(taskCreateRequest);
    }

    @Override
    public TaskBulkCreateResponse taskBulkCreate(TaskBulkCreateRequest taskBulkCreateRequest) {
        return jobHubJobApi.taskBulkCreate(taskBulkCreateRequest);
    }

    @Override
    public TaskUpdateResponse taskUpdate(TaskUpdateRequest taskUpdateRequest) {
        return jobHubJobApi.taskUpdate(taskUpdateRequest);
    }

    @Override
    public TaskLogPutResponse taskLog(TaskLogPutRequest taskLogPutRequest) {
        return jobHubJobApi.taskLog(taskLogPutRequest);
    }

    @Override
    public TaskGetResponse taskGet(TaskGetRequest taskGetRequest) {
        return jobHubJobApi.taskGet(taskGetRequest);
    }

    /**
     * @apiNote 获取任务meta信息
     */
    public TaskMetaGetResponse taskMetaGet(TaskMetaGetRequest taskMetaGetRequest) {
        // Unlike the other pass-throughs, any exception is caught, only its message is logged with
        // no stack trace, and null is returned, so callers must null-check the result.
        try {
            return jobHubJobApi.taskMetaGet(taskMetaGetRequest);
        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }
    }

    @Override
    public void doOnceOnDevice(
            Integer deviceStatusId,
            Integer deviceId,
            Integer userId,
            Integer groupId,
            String type,
            String jsonStr,
            String desc,
            String jobId,
            TaskListener taskListener) {
        // Adapts the void TaskListener into a TaskCallListener returning null, so both overloads
        // share the same create, run, update and log sequence.
        doOnceOnDevice(deviceStatusId, deviceId, userId, groupId, type, jsonStr, desc, jobId, new TaskCallListener<Void>() {
            @Override
            public Void on(TaskContext taskContext) {
                taskListener.on(taskContext);
                return null;
            }
        });
    }

    @Override
    public <T> T doOnceOnDevice(
            Integer deviceStatusId,
            Integer deviceId,
            Integer userId,
            Integer groupId,
            String type,
            String jsonStr,
            String desc,
            String jobId,
            TaskCallListener<T> taskCallListener) {
        // The task record is created before the try block, so if taskCreate throws, the callback
        // never runs and neither the status update nor the log upload happens.
        TaskCreateRequest taskCreateRequest = new TaskCreateRequest();
        taskCreateRequest.setDeviceStatusId(deviceStatusId);
        taskCreateRequest.setDeviceId(deviceId);
        taskCreateRequest.setUserId(userId);
        taskCreateRequest.setGroupId(groupId);
        taskCreateRequest.setType(type);
        taskCreateRequest.setJsonStr(jsonStr);
        taskCreateRequest.setDesc(desc);
        taskCreateRequest.setJobId(jobId);
        TaskCreateResponse taskCreateResponse = this.taskCreate(taskCreateRequest);
        log.info("taskCreate: " + JSONAccessor.impl().format(taskCreateResponse));
        // A new context per call collects what the callback reports: status, completion
        // description, device request and response, and log lines.
        TaskContextImpl taskContext = new TaskContextImpl();
        // Placeholder only: either the try or the catch branch assigns the final status before
        // finally reads it.
        JobStatus jobStatus = JobStatus.COMPLETED;
        TaskUpdateRequest taskUpdateRequest = new TaskUpdateRequest();
        try {
            T result = taskCallListener.on(taskContext);
            // Resolves the final status from what the callback set through status(), with
            // COMPLETED passed as the fallback for the success path.
            jobStatus = Util.convert2Self(taskContext.jobStatus, JobStatus.COMPLETED);
            return result;
        } catch (Exception e) {
            // On failure the fallback is FAIL instead. The exception is logged with its stack
            // trace and rethrown as a runtime exception after the finally block has reported the
            // task.
            jobStatus = Util.convert2Self(taskContext.jobStatus, JobStatus.FAIL);
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        } finally {
            // If the callback called statusManageManually(), the status update is skipped and the
            // callback owns it, but the log upload below still runs. The id and doc index name
            // from the create response identify the record to update.
            if (!taskContext.isStatusManageManually()) {
                taskUpdateRequest.setId(taskCreateResponse.getId());
                taskUpdateRequest.setDocIndexName(taskCreateResponse.getDocIndexName());
                taskUpdateRequest.setStatus(jobStatus.name());
                taskUpdateRequest.setCompletedDesc(taskContext.getCompletedDesc());
                taskUpdateRequest.setRequestDeviceUrl(taskContext.getRequestDeviceUrl());
                taskUpdateRequest.setRequestDeviceArgs(taskContext.getRequestDeviceArgs());
                taskUpdateRequest.setResponseFromDevice(taskContext.getResponseFromDevice());
                // An exception thrown here, inside finally, replaces any result or exception from
                // the try block and skips the log upload that follows.
                TaskUpdateResponse taskUpdateResponse = this.taskUpdate(taskUpdateRequest);
                log.info("taskUpdate: " + JSONAccessor.impl().format(taskUpdateResponse));
            }
            // Log lines gathered through appendLog are always sent, even when the list is empty,
            // tagged with the created task's id so they attach to that record.
            List<String> contentList = taskContext.getContentList();
            TaskLogPutRequest taskLogPutRequest = new TaskLogPutRequest();
            taskLogPutRequest.setDeviceStatusId(deviceStatusId);
            taskLogPutRequest.setDeviceId(deviceId);
            taskLogPutRequest.setJobId(jobId);
            taskLogPutRequest.setTaskId(taskCreateResponse.getId());
            taskLogPutRequest.setType(type);
            taskLogPutRequest.setContentList(contentList);
            TaskLogPutResponse taskLogPutResponse = this.taskLog(taskLogPutRequest);
            log.info("taskLog: " + JSONAccessor.impl().format(taskLogPutResponse));
        }
    }

    /**
     * Resolves the bean name to a URI through springBeanUriGetter, then registers with no Kafka
     * config or topic.
     */
    @Override
    public Long cronTaskRegister(String name, String bean, String cron) {
        String uri = springBeanUriGetter.springBean(bean);
        return cronTaskRegister0(name, bean, cron, uri, null, null);
    }

    /**
     * Saves a cron task with lockName true, createBy and modifyBy both -1, and no args. Any
     * exception or a null response yields null, so a null id means nothing was registered.
     */
    private Long cronTaskRegister0(
            String name,
            String bean,
            String cron,
            String uri,
            JobListenerRunnerKafkaConfig jobListenerRunnerKafkaConfig,
            String kafkaTopic) {
        try {
            CronTaskSaveRequest cronTaskSaveRequest = new CronTaskSaveRequest();
            cronTaskSaveRequest.setName(name);
            cronTaskSaveRequest.setLockName(true);
            cronTaskSaveRequest.setCreateBy(-1);
            cronTaskSaveRequest.setModifyBy(-1);
            cronTaskSaveRequest.setUri(uri);
            cronTaskSaveRequest.setArgs(null);
            cronTaskSaveRequest.setCron(cron);
            CronTaskSaveResponse cronTaskSaveResponse = jobHubJobApi.saveCronTask(cronTaskSaveRequest);
            log.info("create cron task result: " + JSONAccessor.impl().format(cronTaskSaveResponse));
            if (cronTaskSaveResponse == null) {
                return null;
            }
            return cronTaskSaveResponse.getId();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Long delayTaskRegister(String name,
                                  String bean,
                                  String args,
                                  long triggerTimeMs,
                                  int triggerIfMiss,
                                  Integer createBy) {
        String uri = springBeanUriGetter.springBean(bean);
        return this.delayTaskRegister0(name, bean, args, triggerTimeMs, triggerIfMiss, createBy, uri, null, null);
    }

    /**
     * The request is built outside the try, but the save call is inside it. As with cron
     * registration, a failure or null response returns null instead of throwing. createBy comes
     * from the caller, while modifyBy is fixed at -1.
     */
    private Long delayTaskRegister0(
            String name,
            String bean,
            String args,
            long triggerTimeMs,
            int triggerIfMiss,
            Integer createBy,
            String uri,
            JobListenerRunnerKafkaConfig jobListenerRunnerKafkaConfig,
            String kafkaTopic) {
        DelayTaskSaveRequest delayTaskSaveRequest = new DelayTaskSaveRequest();
        delayTaskSaveRequest.setName(name);
        delayTaskSaveRequest.setCreateBy(createBy);
        delayTaskSaveRequest.setModifyBy(-1);
        delayTaskSaveRequest.setUri(uri);
        delayTaskSaveRequest.setArgs(args);
        delayTaskSaveRequest.setTriggerIfMiss(triggerIfMiss);
        delayTaskSaveRequest.setTriggerTimeMs(triggerTimeMs);
        try {
            DelayTaskSaveResponse delayTaskSaveResponse = jobHubJobApi.saveDelayTask(delayTaskSaveRequest);
            log.info("create delay task result: " + JSONAccessor.impl().format(delayTaskSaveResponse));
            if (delayTaskSaveResponse == null) {
                return null;
            }
            return delayTaskSaveResponse.getId();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Shorthand that sends a null module.
     */
    @Override
    public boolean cancelDelayTask(Long delayTaskId) {
        return this.cancelDelayTask(delayTaskId, null);
    }

    @Override
    public boolean cancelDelayTask(Long delayTaskId, String module) {
        // Unlike the register methods, exceptions from the API propagate here. A null response
        // maps to false; otherwise the server's success flag is returned.
        DelayTaskCancelRequest delayTaskCancelRequest = new DelayTaskCancelRequest();
        delayTaskCancelRequest.setId(delayTaskId);
        delayTaskCancelRequest.setModule(module);
        DelayTaskCancelResponse delayTaskCancelResponse =
                jobHubJobApi.cancelDelayTask(delayTaskCancelRequest);
        if (delayTaskCancelResponse == null) {
            return false;
        }
        return delayTaskCancelResponse.isSuccess();
    }

    /**
     * Shorthand that sends a null module.
     */
    @Override
    public boolean cancelCronTask(Long cronTaskId) {
        return this.cancelCronTask(cronTaskId, null);
    }

    @Override
    public boolean cancelCronTask(Long cronTaskId, String module) {
        CronTaskCancelRequest cronTaskCancelRequest = new CronTaskCancelRequest();
        cronTaskCancelRequest.setId(cronTaskId);
        cronTaskCancelRequest.setModule(module);
        // The cron cancel call returns the same DelayTaskCancelResponse type as the delay cancel
        // call, so success is read the same way.
        DelayTaskCancelResponse delayTaskCancelResponse =
                jobHubJobApi.cancelCronTask(cronTaskCancelRequest);
        if (delayTaskCancelResponse == null) {
            return false;
        }
        return delayTaskCancelResponse.isSuccess();
    }

    @Override
    public boolean cancelCronTask(Long cronTaskId, String name, String module) {
        // Same as the two-argument cancel, but also sets the task name on the request.
        CronTaskCancelRequest cronTaskCancelRequest = new CronTaskCancelRequest();
        cronTaskCancelRequest.setId(cronTaskId);
        cronTaskCancelRequest.setName(name);
        cronTaskCancelRequest.setModule(module);
        DelayTaskCancelResponse delayTaskCancelResponse =
                jobHubJobApi.cancelCronTask(cronTaskCancelRequest);
        if (delayTaskCancelResponse == null) {
            return false;
        }
        return delayTaskCancelResponse.isSuccess();
    }

    /**
     * Builds a context for running a listener by hand: heartbeat data is discarded, and the job
     * log comes from JobLog.noopIfNull given null. Status management stays automatic because
     * statusManageManually is left false.
     */
    @Override
    public TaskContext mockTaskContext(TaskGetResponse.Task task) {
        TaskContextImpl taskContext = new TaskContextImpl();
        taskContext.setTask(task);
        taskContext.setJobLog(JobLog.noopIfNull(null));
        // This flag is local and never set, so isCancelled on the returned context always reports
        // false.
        AtomicBoolean cancelled = new AtomicBoolean();
        taskContext.setHeartbeatDataListener(data -> {
        });
        taskContext.setCancelledSupplier(cancelled::get);
        return taskContext;
    }

    @Override
    public JobContext mockJobContext(String name,
                                     String uri,
                                     String args,
                                     String jobIdInES) {
        // When Util.isEmpty reports no ES job id, a real job record is created remotely with type
        // and desc "mockJobContext" and args as its JSON, and its id is used. Building a mock can
        // therefore write to the server and fail if jobCreate throws.
        if (Util.isEmpty(jobIdInES)) {
            JobCreateRequest jobCreateRequest = new JobCreateRequest();
            jobCreateRequest.setJsonStr(args);
            jobCreateRequest.setType("mockJobContext");
            jobCreateRequest.setDesc("mockJobContext");
            JobCreateResponse jobCreateResponse = this.jobCreate(jobCreateRequest);
            jobIdInES = jobCreateResponse.getId();
        }
        // Effectively final copy so the anonymous class below can capture the possibly reassigned
        // id.
        String finalJobIdInES = jobIdInES;
        // Fixed values throughout: jobId 0, never cancelled, heartbeats ignored, uuid null,
        // triggerTimeMs -1. jobService() returns this outer service.
        return new JobContext() {
            @Override
            public Long jobId() {
                return 0L;
            }

            @Override
            public String name() {
                return name;
            }

            @Override
            public String uri() {
                return uri;
            }

            @Override
            public String args() {
                return args;
            }

            @Override
            public String jobIdInES() {
                return finalJobIdInES;
            }

            @Override
            public JobService jobService() {
                return JobServiceImpl.this;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public void heartbeatData(Object data) {
            }

            @Override
            public String uuid() {
                return null;
            }

            @Override
            public long triggerTimeMs() {
                return -1;
            }
        };
    }

    /**
     * Default runner configuration with a concurrency of 1.
     */
    @Override
    public boolean register(String jobType, String beanUrl, String group, Long minVer) {
        TaskListenerRunnerProviderConfig taskListenerRunnerProviderConfig = new TaskListenerRunnerProviderConfig();
        taskListenerRunnerProviderConfig.setConcurrency(1);
        return this.register(jobType, beanUrl, group, minVer, taskListenerRunnerProviderConfig);
    }

    @Override
    public boolean register(String jobType,
                            String beanUrl,
                            String group,
                            Long minVer,
                            TaskListenerRunnerProviderConfig taskListenerRunnerProviderConfig) {
        // getBean throws if no bean has this name. A bean that exists but is not a TaskListener is
        // rejected before the runner starts. The boolean result is whatever the provider's start
        // returns.
        Object object = applicationContext.getBean(beanUrl);
        if (!(object instanceof TaskListener)) {
            throw new RuntimeException("bean must implement " + TaskListener.class.getName());
        }
        return this.taskListenerRunnerProvider.start(
                jobType, beanUrl, group, minVer,
                (TaskListener) object,
                taskListenerRunnerProviderConfig
        );
    }

    /**
     * Same as the full overload with no end time (endTimeMs null).
     */
    @Override
    public Long cronTaskCreate(String name, String bean, String cron,
                               String args,
                               Integer createBy,
                               String module,
                               String desc) {
        return this.cronTaskCreate(name, bean, cron, args, createBy, module, desc, null);
    }

    @Override
    public Long cronTaskCreate(String name,
                               String bean,
                               String cron,
                               String args,
                               Integer createBy,
                               String module,
                               String desc,
                               Long endTimeMs) {
        return jobHubWriter.cronTaskCreate(name, bean, cron, args, createBy, module, desc, endTimeMs);
    }

    /**
     * Same as the full Kafka overload with endTimeMs null; topic and partition key pass through
     * unchanged.
     */
    @Override
    public Long cronTaskCreateViaKafka(String name,
                                      String bean,
                                      String cron,
                                      String args,
                                      Integer createBy,
                                      String module,
                                      String desc,
                                      String kafkaTopic,
                                      String partitionKey) {
        return this.cronTaskCreateViaKafka(name, bean, cron, args, createBy, module, desc, null, kafkaTopic, partitionKey);
    }

    @Override
    public Long cronTaskCreateViaKafka(String name,
                                      String bean,
                                      String cron,
                                      String args,
                                      Integer createBy,
                                      String module,
                                      String desc,
                                      Long endTimeMs,
                                      String kafkaTopic,
                                      String partitionKey) {
        return jobHubWriter.cronTaskCreateViaKafka(name, bean, cron, args, createBy, module, desc, endTimeMs, kafkaTopic, partitionKey);
    }

    /**
     * Delegates to the writer; unlike delayTaskRegister, no URI is resolved here.
     */
    @Override
    public Long delayTaskCreate(String name,
                                String bean,
                                String args,
                                long triggerTimeMs,
                                int triggerIfMiss,
                                Integer createBy,
                                String module,
                                String desc) {
        return jobHubWriter.delayTaskCreate(name, bean, args, triggerTimeMs, triggerIfMiss, createBy, module, desc);
    }

    @Override
    public Long delayTaskCreateViaKafka(String name,
                                       String bean,
                                       String args,
                                       long triggerTimeMs,
                                       int triggerIfMiss,
                                       Integer createBy,
                                       String module,
                                       String desc,
                                       String kafkaTopic,
                                       String partitionKey) {
        return jobHubWriter.delayTaskCreateViaKafka(name, bean, args, triggerTimeMs, triggerIfMiss, createBy, module, desc, kafkaTopic, partitionKey);
    }

    /**
     * Same lookup, type check and runner start as register, with the caller's configuration.
     */
    @Override
    public boolean registerDataFlowKafkaListener(String jobType,
                                                 String beanUrl,
                                                 String group,
                                                 Long minVer,
                                                 TaskListenerRunnerProviderConfig taskListenerRunnerProviderConfig) {
        Object object = applicationContext.getBean(beanUrl);
        if (!(object instanceof TaskListener)) {
            throw new RuntimeException("bean must implement " + TaskListener.class.getName());
        }
        return this.taskListenerRunnerProvider.start(
                jobType, beanUrl, group, minVer,
                (TaskListener) object,
                taskListenerRunnerProviderConfig
        );
    }

    @Data
    public static class TaskContextImpl implements TaskContext {
        /**
         * Cap on stored log lines; see appendLog for the exact limit.
         */
        public static final int MAX_CAPACITY = 100;
        JobStatus jobStatus;
        String completedDesc;
        /**
         * Preallocated to the cap so the list normally never grows past its initial capacity.
         */
        List<String> contentList = new ArrayList<>(MAX_CAPACITY);
        String requestDeviceUrl;
        String requestDeviceArgs;
        String responseFromDevice;
        TaskGetResponse.Task task;
        /**
         * Read in doOnceOnDevice's finally block to decide whether to send the automatic status
         * update.
         */
        boolean statusManageManually;
        HeartbeatDataListener heartbeatDataListener;
        Supplier<Boolean> cancelledSupplier;
        Supplier<Map<String, Object>> subCaptureSupplier;
        /**
         * Sticky cancellation: once the supplier has reported true, it stays true.
         */
        final AtomicBoolean finalCancelled = new AtomicBoolean(false);
        JobLog jobLog;
        /**
         * Captured when the context is constructed, and the formatted string is derived from it,
         * so both mark object creation, not the callback's start.
         */
        private final long taskStartTimeMs = System.currentTimeMillis();
        private final String taskStartTimeStr = Util.formatTime(Util.dateTime(taskStartTimeMs));

        @Override
        public void status(JobStatus jobStatus) {
            this.jobStatus = jobStatus;
        }

        @Override
        public void completedDesc(String completedDesc) {
            this.completedDesc = completedDesc;
        }

        @Override
        synchronized public void appendLog(String content) {
            // The check is strictly greater than, so 101 lines fit: at size 100 the test fails,
            // the line is appended and the size becomes 101. After that, further lines are
            // silently dropped.
            if (contentList.size() > MAX_CAPACITY) {
                return;
            }
            this.append0(content);
        }

        /**
         * Prefixes each line with the current formatted time and " > ". Calling it directly skips
         * both the size cap and the lock.
         */
        @OnlyPrivate
        public void append0(String content) {
            this.contentList.add(Util.formatTime(LocalDateTime.now())   +  " > " + content);
        }

        @Override
        public TaskGetResponse.Task task() {
            return task;
        }

        @Override
        public void statusManageManually() {
            this.statusManageManually = true;
        }

        @Override
        synchronized public void addRetryCount() {
            // A null retry count counts as 0, so the first call sets it to 1. The method is
            // synchronized so concurrent increments on this context are not lost. It requires task
            // to be set.
            this.task.setRetryCount(Optional.ofNullable(this.task().getRetryCount()).orElse(0) + 1);
        }

        @Override
        public boolean isCancelled() {
            // Once cancellation has been seen, the supplier is not queried again. For example, if
            // the supplier returns true and later false, this still returns true.
            // cancelledSupplier must be set, and a null from it fails on unboxing.
            if (finalCancelled.get()) {
                return true;
            }
            Boolean cancelledNow = cancelledSupplier.get();
            if (cancelledNow) {
                finalCancelled.set(true);
            }
            return cancelledNow;
        }

        @Override
        public void heartbeatData(Object data) {
            // Requires heartbeatDataListener to be set; mockTaskContext installs one that ignores
            // the data.
            this.heartbeatDataListener.onHeartbeatData(data);
        }

        @Override
        public JobLog jobLog() {
            return this.jobLog;
        }

        @Override
        public Map<String, Object> capture() {
            // Without a supplier, a new empty map is returned on each call; otherwise the
            // supplier's map is returned as is.
            return this.subCaptureSupplier == null ? new HashMap<>() : subCaptureSupplier.get();
        }

        @Override
        public void captureSupplier(Supplier<Map<String, Object>> subCaptureSupplier) {
            this.subCaptureSupplier = subCaptureSupplier;
        }

        @Override
        public JobR2TaskContext jobR2TaskContext() {
            // Parses the task's JSON as a JobHttpCall on every call. The returned view reads all
            // its values from that single parsed object.
            JobHttpCall taskSubmitRequest = JSONAccessor.impl().read(this.task.getJsonStr(), JobHttpCall.class);
            return new JobR2TaskContext() {
                @Override
                public Long jobId() {
                    return taskSubmitRequest.getCronTaskId();
                }

                @Override
                public String name() {
                    return taskSubmitRequest.getName();
                }

                @Override
                public String uri() {
                    return taskSubmitRequest.getUri();
                }

                @Override
                public String args() {
                    return taskSubmitRequest.getArgs();
                }

                @Override
                public String jobIdInES() {
                    return taskSubmitRequest.getJobIdInES();
                }

                @Override
                public String uuid() {
                    return taskSubmitRequest.getUuid();
                }

                @Override
                public long triggerTimeMs() {
                    return taskSubmitRequest.getTriggerTimeMs();
                }
            };
        }

        /**
         * This and the next two setters record the device exchange, which doOnceOnDevice copies
         * into the task update request.
         */
        @Override
        public void requestDeviceUrl(String requestUrl) {
            this.requestDeviceUrl = requestUrl;
        }

        @Override
        public void requestDeviceArgs(String requestArgs) {
            this.requestDeviceArgs = requestArgs;
        }

        @Override
        public void responseFromDevice(String response) {
            this.responseFromDevice = response;
        }
    }
}

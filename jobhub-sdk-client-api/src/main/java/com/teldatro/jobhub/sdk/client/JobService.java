package com.teldatro.jobhub.sdk.client;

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
import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.OnlyTest;
import lombok.Data;

import java.util.Map;
import java.util.function.Supplier;

public interface JobService {


    JobCreateResponse jobCreate(JobCreateRequest createRequest);

    JobUpdateResponse jobUpdate(JobUpdateRequest createRequest);

    TaskCreateResponse taskCreate(TaskCreateRequest createRequest);

    TaskBulkCreateResponse taskBulkCreate(TaskBulkCreateRequest bulkCreateRequest);

    TaskUpdateResponse taskUpdate(TaskUpdateRequest updateRequest);

    TaskLogPutResponse taskLog(TaskLogPutRequest putRequest);

    TaskGetResponse taskGet(TaskGetRequest getRequest);

    TaskMetaGetResponse taskMetaGet(TaskMetaGetRequest metaGetRequest);

    /**
     * The two overloads differ only in the listener: this one returns nothing, while the generic
     * one returns a T, the type TaskCallListener produces.
     */
    void doOnceOnDevice(Integer tenantId,
                        Integer storeId,
                        Integer deviceType,
                        Integer deviceId,
                        String name,
                        String uri,
                        String args,
                        String uuid,
                        TaskListener taskListener);


    <T> T doOnceOnDevice(Integer tenantId,
                         Integer storeId,
                         Integer deviceType,
                         Integer deviceId,
                         String name,
                         String uri,
                         String args,
                         String uuid,
                         TaskCallListener<T> callListener);


    //添加并启动固定周期任务
    @Deprecated
    Long cronTaskRegister(String name,
                          String uri,
                          String args);

    //添加并启动延迟任务
    @Deprecated
    Long delayTaskRegister(String name,
                           String uri,
                           String args,
                           long delayMs,
                           int retryCount,
                           Integer timeoutSec);

    /**
     * The single-id cancel forms are deprecated; prefer the overloads that also take the uuid.
     */
    @Deprecated
    boolean cancelDelayTask(Long taskId);

    boolean cancelDelayTask(Long taskId,
                            String uuid);

    @Deprecated
    boolean cancelCronTask(Long cronTaskId);

    boolean cancelCronTask(Long cronTaskId,
                           String uuid);

    /**
     * Same as the uuid overload, with a reason string added.
     */
    boolean cancelCronTask(Long cronTaskId,
                           String uuid,
                           String reason);


    @OnlyTest
    TaskContext mockTaskContext(TaskGetResponse.Task task);

    @OnlyTest
    JobContext mockJobContext(String name,
                              String uri,
                              String args,
                              String uuid);

    interface TaskListener {
        void on(TaskContext taskContext);
    }

    interface TaskCallListener<T> {
        T on(TaskContext taskContext);
    }

    /**
     * Shares its simple name with the kernel's shared TaskContext it extends, so check imports
     * when referring to either.
     */
    interface TaskContext extends com.teldatro.kernel.shared.job.TaskContext {

        void status(JobStatus status);

        void completedDesc(String desc);

        void appendLog(String log);

        TaskGetResponse.Task task();

        void statusManageManually();

        void addRetryCount();

        boolean isCancelled();

        void heartbeatData(Object data);

        JobLog jobLog();


        @OnlyPrivate
        Map<String, Object> capture();

        @OnlyPrivate
        void captureSupplier(Supplier<Map<String, Object>> captureSupplier);

        /**
         * JobR2TaskContext repeats JobContext's getters but leaves out jobService, isCancelled and
         * heartbeatData.
         */
        JobR2TaskContext jobR2TaskContext();

        interface JobR2TaskContext {

            Long jobId();

            String name();

            String uri();

            String args();

            String jobIdInES();

            String uuid();

            long triggerTimeMs();
        }
    }

    interface HeartbeatDataListener {
        void onHeartbeatData(Object heartbeatData);
    }

    /**
     * start takes the same topic, consumerGroup, offsetReset and jobId as register, plus the
     * listener and config, and returns a boolean result.
     */
    interface TaskListenerRunnerProvider {
        String name();

        boolean start(String topic, String consumerGroup, String offsetReset, Long jobId, TaskListener taskListener, TaskListenerRunnerProviderConfig taskListenerRunnerProviderConfig);

        void close();
    }


    /**
     * Runs JobTaskListener beans for the job records of a topic.
     */
    interface JobListenerKafkaRunnerProvider {
        String name();

        boolean start(String topic, String beanUrl, JobListenerRunnerKafkaConfig jobListenerRunnerKafkaConfig);

        void close();
    }

    @Data
    class TaskListenerRunnerProviderConfig extends BaseKafkaConfig {

        private boolean ignoreTaskIfDone;

        @Deprecated
        String provider;

    }

    /**
     * 添加并启动固定周期任务 采用kafka 通道
     */
    Long cronTaskCreateViaKafka(String name,
                                String uri,
                                String args,
                                String uuid,
                                Integer concurrent,
                                String tenantCode,
                                String cronExpression,
                                String topic,
                                String consumerGroup);

    /**
     * Same as the overload above plus limit. It is a boxed Long, so callers may pass null.
     */
    Long cronTaskCreateViaKafka(String name,
                                String uri,
                                String args,
                                String uuid,
                                Integer concurrent,
                                String tenantCode,
                                String cronExpression,
                                Long limit,
                                String topic,
                                String consumerGroup);

    /**
     * Same parameters as cronTaskCreateViaKafka, minus topic and consumerGroup.
     */
    Long cronTaskCreate(String name,
                        String uri,
                        String args,
                        String uuid,
                        Integer concurrent,
                        String tenantCode,
                        String cronExpression);

    /**
     * Non-Kafka counterpart of the limit overload; limit may likewise be null.
     */
    Long cronTaskCreate(String name,
                        String uri,
                        String args,
                        String uuid,
                        Integer concurrent,
                        String tenantCode,
                        String cronExpression,
                        Long limit);


    //添加并启动延迟任务 采用kafka 通道
    Long delayTaskCreateViaKafka(String name,
                                 String uri,
                                 String args,
                                 long delayMs,
                                 int retryCount,
                                 Integer timeoutSec,
                                 String appName,
                                 String tenantCode,
                                 String topic,
                                 String consumerGroup);

    //添加并启动延迟任务
    Long delayTaskCreate(String name,
                         String uri,
                         String args,
                         long delayMs,
                         int retryCount,
                         Integer timeoutSec,
                         String appName,
                         String tenantCode);

    //消费kafka 任意数据
    boolean registerDataFlowKafkaListener(String topic, String consumerGroup, String offsetReset, Long jobId, TaskListenerRunnerProviderConfig config);

    /**
     * task是由job托管的任务 采用kafka 通道
     */
    @Deprecated
    boolean register(String topic,
                     String consumerGroup,
                     String offsetReset,
                     Long jobId);


    /**
     * Deprecated like the four-argument form; registerDataFlowKafkaListener takes the same
     * arguments.
     */
    @Deprecated
    boolean register(String topic,
                     String consumerGroup,
                     String offsetReset,
                     Long jobId,
                     TaskListenerRunnerProviderConfig config);

    @Data
    class BaseKafkaConfig implements KafkaConfig {

        private String consumerGroup;

        int concurrency;

        private String offsetReset;

        private int pollIntervalTimeSec;

        /**
         * Defaults to true; every other boolean here starts false.
         */
        private boolean autoCommit = true;

        private int maxPollRecords;

        private String partitions;

        private boolean remoteLogEnabled;

        private int sessionTimeoutMs;

        private int heartbeatIntervalMs;

        /**
         * The accessor returns this map itself, not a copy, so changes by either side are shared.
         */
        Map<String, Object> kafkaConsumerProperties;

        private boolean handoff;

        /**
         * Defaults to 30000 ms, that is 30 s, while sessionTimeoutMs and heartbeatIntervalMs
         * default to 0.
         */
        private int handoffTimeoutMs = 30000;

        @Override
        public String consumerGroup() {
            return consumerGroup;
        }

        @Override
        public int concurrency() {
            return concurrency;
        }

        @Override
        public String offsetReset() {
            return offsetReset;
        }

        @Override
        public int pollIntervalTimeSec() {
            return pollIntervalTimeSec;
        }

        @Override
        public boolean autoCommit() {
            return autoCommit;
        }

        @Override
        public int maxPollRecords() {
            return maxPollRecords;
        }

        @Override
        public String partitions() {
            return partitions;
        }

        @Override
        public boolean remoteLogEnabled() {
            return remoteLogEnabled;
        }

        @Override
        public int sessionTimeoutMs() {
            return sessionTimeoutMs;
        }

        @Override
        public int heartbeatIntervalMs() {
            return heartbeatIntervalMs;
        }

        @Override
        public Map<String, Object> kafkaConsumerProperties() {
            return kafkaConsumerProperties;
        }

        @Override
        public boolean handoff() {
            return handoff;
        }

        @Override
        public int handoffTimeoutMs() {
            return handoffTimeoutMs;
        }

    }

    /**
     * Adds no fields; it carries exactly the BaseKafkaConfig settings under its own type.
     */
    @Data
    class JobListenerRunnerKafkaConfig extends BaseKafkaConfig {
    }

}

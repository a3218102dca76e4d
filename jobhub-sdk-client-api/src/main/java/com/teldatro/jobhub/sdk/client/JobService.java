/*
 * Declares the client contract for a job hub. It covers request/response calls for jobs and tasks,
 * one-shot device runs whose body is a listener callback, creating and cancelling cron and delay
 * tasks (directly or over a Kafka channel), and registering Kafka-backed listeners. Listeners
 * receive a TaskContext, through which the running body reports status, description, logs, retries
 * and heartbeat data, and reads its task and job fields. Runner providers start and close
 * consumers whose settings come from BaseKafkaConfig or one of its two subclasses. Only those
 * config classes carry implementation here.
 */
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

/**
 * Each job and task call pairs one request model with the response model of the same prefix.
 */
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
    void doOnceOnDevice(Integer deviceStatusId,
                        Integer deviceId,
                        Integer userId,
                        Integer groupId,
                        String type,
                        String jsonStr,
                        String desc,
                        String jobId,
                        TaskListener taskListener);


    <T> T doOnceOnDevice(Integer deviceStatusId,
                         Integer deviceId,
                         Integer userId,
                         Integer groupId,
                         String type,
                         String jsonStr,
                         String desc,
                         String jobId,
                         TaskCallListener<T> taskCallListener);


    //添加并启动固定周期任务
    @Deprecated
    Long cronTaskRegister(String name,
                          String bean,
                          String cron);

    //添加并启动延迟任务
    @Deprecated
    Long delayTaskRegister(String name,
                           String bean,
                           String args,
                           long triggerTimeMs,
                           int triggerIfMiss,
                           Integer createBy);

    /**
     * The single-id cancel forms are deprecated; prefer the overloads that also take the module.
     */
    @Deprecated
    boolean cancelDelayTask(Long delayTaskId);

    boolean cancelDelayTask(Long delayTaskId,
                            String module);

    @Deprecated
    boolean cancelCronTask(Long cronTaskId);

    boolean cancelCronTask(Long cronTaskId,
                           String module);

    /**
     * Same as the module overload, with the cron task's name added.
     */
    boolean cancelCronTask(Long cronTaskId,
                           String name,
                           String module);


    /**
     * Builds a context from the same TaskGetResponse.Task type that TaskContext.task() returns, so
     * a test can pass in a task record taken from a taskGet response.
     */
    @OnlyTest
    TaskContext mockTaskContext(TaskGetResponse.Task task);

    /**
     * The four strings match the name, uri, args and jobIdInES accessors of JobR2TaskContext; no
     * job id, uuid or trigger time is taken here.
     */
    @OnlyTest
    JobContext mockJobContext(String name,
                              String uri,
                              String args,
                              String jobIdInES);

    interface TaskListener {
        /**
         * Called with the context of one task; the return type is void, so any outcome must be
         * reported through the context, for example status or completedDesc.
         */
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

        /**
         * A plain query with no callback, so a long-running listener must check it itself to
         * notice a cancel.
         */
        boolean isCancelled();

        /**
         * The data is an untyped Object, so whoever receives it must cast it to the concrete type.
         */
        void heartbeatData(Object data);

        JobLog jobLog();


        @OnlyPrivate
        Map<String, Object> capture();

        /**
         * Takes a Supplier rather than a ready map, so the map is built only when the supplier's
         * get is called, not at registration.
         */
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

            /**
             * Primitive long, so it always holds a value, unlike the boxed Long jobId, which can
             * be null.
             */
            long triggerTimeMs();
        }
    }

    interface HeartbeatDataListener {
        /**
         * Receives a plain Object, the same type TaskContext.heartbeatData accepts, so the
         * receiver must cast it.
         */
        void onHeartbeatData(Object heartbeatData);
    }

    /**
     * start takes the same jobType, beanUrl, group and minVer as register, plus the listener and
     * config, and returns a boolean result.
     */
    interface TaskListenerRunnerProvider {
        String name();

        /**
         * The boolean result is the only success signal start gives; minVer is a boxed Long and
         * can arrive as null.
         */
        boolean start(String jobType, String beanUrl, String group, Long minVer, TaskListener taskListener, TaskListenerRunnerProviderConfig taskListenerRunnerProviderConfig);

        /**
         * close takes no arguments, so the provider must keep whatever start created in order to
         * release it.
         */
        void close();
    }


    /**
     * Runs JobTaskListener beans for the job records of a topic.
     */
    interface JobListenerKafkaRunnerProvider {
        String name();

        /**
         * Unlike TaskListenerRunnerProvider.start, this takes a topic instead of jobType, group
         * and minVer, and no listener object.
         */
        boolean start(String topic, String beanUrl, JobListenerRunnerKafkaConfig jobListenerRunnerKafkaConfig);

        void close();
    }

    @Data
    class TaskListenerRunnerProviderConfig extends BaseKafkaConfig {

        /**
         * Primitive boolean, so it is false unless set.
         */
        private boolean ignoreTaskIfDone;

        @Deprecated
        String provider;

    }

    /**
     * 添加并启动固定周期任务 采用kafka 通道
     */
    Long cronTaskCreateViaKafka(String name,
                                String bean,
                                String cron,
                                String args,
                                Integer createBy,
                                String module,
                                String desc,
                                String kafkaTopic,
                                String partitionKey);

    /**
     * Same as the overload above plus endTimeMs. It is a boxed Long, so callers may pass null.
     */
    Long cronTaskCreateViaKafka(String name,
                                String bean,
                                String cron,
                                String args,
                                Integer createBy,
                                String module,
                                String desc,
                                Long endTimeMs,
                                String kafkaTopic,
                                String partitionKey);

    /**
     * Same parameters as cronTaskCreateViaKafka, minus kafkaTopic and partitionKey.
     */
    Long cronTaskCreate(String name,
                        String bean,
                        String cron,
                        String args,
                        Integer createBy,
                        String module,
                        String desc);

    /**
     * Non-Kafka counterpart of the endTimeMs overload; endTimeMs may likewise be null.
     */
    Long cronTaskCreate(String name,
                        String bean,
                        String cron,
                        String args,
                        Integer createBy,
                        String module,
                        String desc,
                        Long endTimeMs);


    //添加并启动延迟任务 采用kafka 通道
    Long delayTaskCreateViaKafka(String name,
                                 String bean,
                                 String args,
                                 long triggerTimeMs,
                                 int triggerIfMiss,
                                 Integer createBy,
                                 String module,
                                 String desc,
                                 String kafkaTopic,
                                 String partitionKey);

    //添加并启动延迟任务
    Long delayTaskCreate(String name,
                         String bean,
                         String args,
                         long triggerTimeMs,
                         int triggerIfMiss,
                         Integer createBy,
                         String module,
                         String desc);

    //消费kafka 任意数据
    boolean registerDataFlowKafkaListener(String jobType, String beanUrl, String group, Long minVer, TaskListenerRunnerProviderConfig config);

    /**
     * task是由job托管的任务 采用kafka 通道
     */
    @Deprecated
    boolean register(String jobType,
                     String beanUrl,
                     String group,
                     Long minVer);


    /**
     * Deprecated like the four-argument form; registerDataFlowKafkaListener takes the same
     * arguments.
     */
    @Deprecated
    boolean register(String jobType,
                     String beanUrl,
                     String group,
                     Long minVer,
                     TaskListenerRunnerProviderConfig config);

    @Data
    class BaseKafkaConfig implements KafkaConfig {

        private String consumerGroup;

        /**
         * Package-private, unlike its private neighbours; Lombok still gives it a getter and a
         * setter.
         */
        int concurrency;

        /**
         * Held as a String that is null unless set; this class checks none of its values.
         */
        private String offsetReset;

        private int pollIntervalTimeSec;

        /**
         * Defaults to true; every other boolean here starts false.
         */
        private boolean autoCommit = true;

        private int maxPollRecords;

        /**
         * Held as one String, not a list; this class does no parsing of it.
         */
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

        /**
         * Each override returns the field as it stands, with no defaulting, so a null
         * consumerGroup or a zero concurrency reaches KafkaConfig readers unchanged.
         */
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
            // Returns true for a config that never called setAutoCommit, because of the field
            // initializer.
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
            // Returns 30000 until setHandoffTimeoutMs changes it; nothing here rejects zero or
            // negative values.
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

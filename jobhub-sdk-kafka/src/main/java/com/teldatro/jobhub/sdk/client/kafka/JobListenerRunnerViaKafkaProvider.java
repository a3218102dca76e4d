/*
 * Creates one Kafka listener container per beanUrl:topic pair on demand and runs each received job
 * record: take a lock from the control side, run the job, report its final status, then
 * acknowledge. start builds the container through start0 and, when that fails, keeps retrying on a
 * single scheduler thread. Each container's PartitionSeekOffsetMessageListener runs jobs either on
 * the consumer thread or, in handoff mode, on a one-thread executor per partition, pausing the
 * partition when a job outlasts the timeout and resuming it when the job ends. close, registered
 * as a shutdown hook by run, stops containers and executors.
 */
package com.teldatro.jobhub.sdk.client.kafka;

import com.teldatro.jobhub.sdk.client.Client2ControlTransport;
import com.teldatro.jobhub.sdk.client.DelayTaskExecutor;
import com.teldatro.jobhub.sdk.client.JobClientActive;
import com.teldatro.jobhub.sdk.client.JobEndpoint;
import com.teldatro.jobhub.sdk.client.JobHttpCall;
import com.teldatro.jobhub.sdk.client.JobInnerContextMgr;
import com.teldatro.jobhub.sdk.client.JobLogImpl;
import com.teldatro.jobhub.sdk.client.JobService;
import com.teldatro.jobhub.sdk.model.JobStatus;
import com.teldatro.jobhub.sdk.model.JobUpdateRequest;
import com.teldatro.jobhub.sdk.model.JobUpdateResponse;
import com.teldatro.jobhub.sdk.model.internal.TaskLockRequest;
import com.teldatro.jobhub.sdk.model.internal.TaskLockResponse;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.ShutdownManager;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vclient.ClientNode;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.CommandLineRunner;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.listener.AcknowledgingConsumerAwareMessageListener;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ConsumerSeekAware;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Component;

/**
 * Dynamic container registration mechanism for Kafka consumers. Creates ConcurrentMessageListenerContainer
 * instances on-demand based on task configuration.
 * Manages container lifecycle with configurable concurrency.
 */
@JobClientActive
@Component
@Slf4j
public class JobListenerRunnerViaKafkaProvider implements
        JobService.JobListenerKafkaRunnerProvider,
        CommandLineRunner {

    /**
     * Runs the job body for each record whose lock was granted.
     */
    @Autowired
    private DelayTaskExecutor delayTaskExecutor;

    /**
     * Control-side transport used for the per-record lock and for the job log.
     */
    @Autowired
    private Client2ControlTransport client2ControlTransport;

    /**
     * Passed to each job context and used to report the final job status.
     */
    @Autowired
    private JobService jobService;

    /**
     * Consumer factory shared by every container created here.
     */
    @Autowired
    @Qualifier("com.teldatro.jobhub.sdk.client.kafka.KafkaConfig.consumerFactory")
    ConsumerFactory<String, String> consumerFactory;

    // Map to store dynamically created containers by container id (beanUrl:topic)
    private final Map<String, ConcurrentMessageListenerContainer<String, String>>
            containers = new ConcurrentHashMap<>();

    /**
     * Builds task keys and holds the context of each running job between its add and remove calls.
     */
    @Autowired
    JobInnerContextMgr jobInnerContextMgr;

    /**
     * Single thread, so retries from start run one after another; each retry task reschedules
     * itself instead of looping.
     */
    final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
            Util.newThreadFactory("create-kafka-consumer")
    );

    public String name() {
        return "kafka";
    }

    /**
     * Start listening to a topic by dynamically creating a ConcurrentMessageListenerContainer
     */
    public boolean start(final String topic, String beanUrl,
                         JobService.JobListenerRunnerKafkaConfig jobListenerRunnerKafkaConfig) {
        // The first attempt runs on the caller's thread and its result is returned even when a
        // retry is scheduled, so false only means the container is not running yet.
        boolean started = start0(topic, beanUrl, jobListenerRunnerKafkaConfig);
        if (!started) {
            log.warn("cannot start consumer, schedule a delay task: " + beanUrl + ":" + topic);
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    // MDC is per thread, so the container id is set here on the scheduler thread
                    // to tag the retry's log lines.
                    String containerId = beanUrl + ":" + topic;
                    MDC.put("traceId", containerId);
                    MDC.put("requestId", containerId);
                    try {
                        boolean started = start0(topic, beanUrl, jobListenerRunnerKafkaConfig);
                        if (!started) {
                            // Passing this re-arms the same task, so retries repeat every 10
                            // seconds until start0 returns true; an exception takes the same path
                            // below.
                            scheduledExecutorService.schedule(this, 10, TimeUnit.SECONDS);
                            log.warn("cannot start consumer, schedule a delay task: " + beanUrl + ":" + topic);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        scheduledExecutorService.schedule(this, 10, TimeUnit.SECONDS);
                        log.warn("cannot start consumer, schedule a delay task: " + beanUrl + ":" + topic);
                    }

                }
            }, 10, TimeUnit.SECONDS);
        }
        return started;
    }

    private boolean start0(final String topic, final String beanUrl,
                           final JobService.JobListenerRunnerKafkaConfig jobListenerRunnerKafkaConfig) {
        final String containerId = beanUrl + ":" + topic;
        // The lookup and the creation both run inside Util.lock under containerId, and a repeat
        // call for a pair already in containers returns that container instead of building
        // another.
        ConcurrentMessageListenerContainer<String, String> container =
                Util.lock(containerId, new Callable<ConcurrentMessageListenerContainer<String, String>>() {
                    public ConcurrentMessageListenerContainer<String, String> call() throws Exception {
                        ConcurrentMessageListenerContainer<String, String> messageListenerContainer = containers.get(containerId);
                        if (messageListenerContainer != null) {
                            // already started
                            return messageListenerContainer;
                        }
                        // Example: beanUrl svc and topic jobs with no configured group give
                        // containerId and consumer group both equal to svc:jobs.
                        String consumerGroup = Util.isEmpty(jobListenerRunnerKafkaConfig.consumerGroup())
                                ? containerId
                                : jobListenerRunnerKafkaConfig.consumerGroup();
                        ContainerProperties containerProps = TaskListenerRunnerViaKafkaProvider.configureContainerProperties(topic,
                                consumerGroup,
                                jobListenerRunnerKafkaConfig,
                                containerId);

                        // The listener has to exist before its container, so it gets this holder,
                        // which is filled before start; the listener reads it to pause and resume
                        // partitions.
                        final AtomicReference<ConcurrentMessageListenerContainer<String, String>> containerRef = new AtomicReference<>(null);
                        // Set message listener with control and commit capability
                        containerProps.setMessageListener(
                                new PartitionSeekOffsetMessageListener(jobListenerRunnerKafkaConfig,
                                        containerId,
                                        consumerGroup,
                                        containerRef)
                        );

                        ConcurrentMessageListenerContainer<String, String> container =
                                new ConcurrentMessageListenerContainer<>(consumerFactory, containerProps);
                        // A configured concurrency of 0 or below becomes 1; a value of 3 gives
                        // three consumers in the group sharing the topic's partitions.
                        container.setConcurrency(Math.max(jobListenerRunnerKafkaConfig.concurrency(), 1));
                        // container events are discarded
                        container.setApplicationEventPublisher(event -> {
                        });
                        containerRef.set(container);
                        container.start();
                        // Recorded only after start returns, so a start that throws leaves no
                        // entry and a later retry builds a fresh container.
                        containers.put(containerId, container);
                        log.info("Started dynamic consumer for topic: " + topic +
                                ", group: " + consumerGroup +
                                ", concurrency: " + container.getConcurrency());
                        return container;
                    }
                });
        return container != null;
    }

    /**
     * One instance serves all consumer threads of a container, so its per-partition state lives in
     * a concurrent map.
     */
    class PartitionSeekOffsetMessageListener
            implements AcknowledgingConsumerAwareMessageListener<String, String>, ConsumerSeekAware {

        final String containerId;
        private final String consumerGroup;
        /**
         * When false, the listener itself acknowledges each record after the job ends and its
         * status is reported.
         */
        final boolean autoCommit;
        final boolean remoteLogEnabled;

        /**
         * When true, jobs run on per-partition executors and the consumer thread waits for them at
         * most handoffTimeoutMs.
         */
        final boolean handoff;

        final private int handoffTimeoutMs;

        /**
         * Filled by start0 after the container is built; read when pausing and resuming
         * partitions.
         */
        final AtomicReference<ConcurrentMessageListenerContainer<String, String>> container;

        /**
         * Each entry is keyed by containerId:partition and holds one thread with room for one
         * waiting task and AbortPolicy. At most one task per partition runs at a time; the record of
         * a resumed partition waits while the earlier task's thread winds up.
         */
        final Map<String, ThreadPoolExecutor> handoffExecutorMap = new ConcurrentHashMap<>();

        public PartitionSeekOffsetMessageListener(JobService.JobListenerRunnerKafkaConfig taskListenerRunnerProviderConfig,
                                                  String containerId,
                                                  String consumerGroup,
                                                  AtomicReference<ConcurrentMessageListenerContainer<String, String>> container) {
            this.containerId = containerId;
            this.consumerGroup = consumerGroup;
            this.autoCommit = taskListenerRunnerProviderConfig.autoCommit();
            this.remoteLogEnabled = taskListenerRunnerProviderConfig.remoteLogEnabled();
            this.handoff = taskListenerRunnerProviderConfig.handoff();
            this.handoffTimeoutMs = taskListenerRunnerProviderConfig.handoffTimeoutMs();
            this.container = container;
        }

        /**
         * Only logs; entries in handoffExecutorMap stay in place, so a partition assigned again
         * reuses its executor.
         */
        public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
            for (TopicPartition partition : partitions) {
                String t = partition.topic();
                int p = partition.partition();
                log.info("partition revoked : " + t + ":" + p);
            }
        }

        public void onPartitionsAssigned(Map<TopicPartition, Long> assignments,
                                         ConsumerSeekCallback callback) {
            for (TopicPartition partition : assignments.keySet()) {
                String t = partition.topic();
                int p = partition.partition();
                log.info("partition assigned : " + t + ":" + p);
                // Only the partition is appended because containerId already fixes the topic, e.g.
                // svc:jobs:2.
                String k = containerId + ":" + p;
                if (this.handoff) {
                    // putIfAbsent keeps the existing executor when a partition comes back, so the
                    // per-partition limit of one running and one waiting task still holds; an
                    // executor built for a key that already exists is dropped unused.
                    handoffExecutorMap.putIfAbsent(k,
                            new ThreadPoolExecutor(
                                    1,
                                    1,
                                    60L,
                                    TimeUnit.SECONDS,
                                    new ArrayBlockingQueue<Runnable>(1),
                                    new ThreadPoolExecutor.AbortPolicy()));
                }
            }
        }

        @Override
        public void onMessage(ConsumerRecord<String, String> record, Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
            try {
                // Exceptions are logged and swallowed so the container moves on to the next
                // record; the finally clears the MDC keys that onMessage0 sets on this consumer
                // thread.
                onMessage0(record, acknowledgment);
            } catch (Exception e) {
                log.error("Error processing record from topic: {}",
                        record.topic() + ":" + record.partition() + ":" + record.offset(),
                        e);
            } finally {
                MDC.remove("traceId");
                MDC.remove("requestId");
            }

        }

        private void onMessage0(ConsumerRecord<String, String> record, Acknowledgment acknowledgment) {
            String t = record.topic();
            int p = record.partition();
            String value = record.value();
            JobHttpCall taskSubmitRequest =
                    JSONAccessor.impl().read(value, JobHttpCall.class);
            long cronTaskId = taskSubmitRequest.getCronTaskId();
            long cronTaskHistoryId = taskSubmitRequest.getCronTaskHistoryId();
            // taskKey tags MDC, the job log and the status report for this run.
            String taskKey = "task4kafka_" + jobInnerContextMgr.key(cronTaskId, cronTaskHistoryId);
            MDC.put("traceId", taskKey);
            MDC.put("requestId", taskKey);
            JobLogImpl jobLog = new JobLogImpl(client2ControlTransport, taskKey, cronTaskHistoryId);
            TaskLockRequest taskLockRequest = new TaskLockRequest();
            taskLockRequest.setCronTaskId(cronTaskId);
            taskLockRequest.setCronTaskHistoryId(cronTaskHistoryId);
            taskLockRequest.setNode(ClientNode.UUID_STR);
            // The lock is requested with this node's id; only a non-null, successful response lets
            // the job run.
            TaskLockResponse taskLockResponse = client2ControlTransport.lockClient(taskLockRequest);
            if ((taskLockResponse != null) && taskLockResponse.isSuccess()) {
                String k = containerId + ":" + p;
                // Both the pause on the consumer thread and the resume on the job thread happen
                // while holding this object's monitor, and this flag tells the consumer whether
                // the job has already ended.
                final AtomicBoolean completed = new AtomicBoolean(false);
                // The consumer thread is captured here so the job context knows both it and the
                // thread that actually runs the job.
                final Thread ioThread = Thread.currentThread();
                Runnable runnableTask = new Runnable() {
                    @Override
                    public void run() {
                        MDC.put("traceId", taskKey);
                        MDC.put("requestId", taskKey);
                        long startTimeMs = System.currentTimeMillis();
                        JobEndpoint.JobContextImpl jobContext =
                                new JobEndpoint.JobContextImpl(taskSubmitRequest, jobService);
                        jobContext.setCronTaskId(cronTaskId);
                        jobContext.setCronTaskHistoryId(cronTaskHistoryId);
                        jobContext.setIoThread(ioThread);
                        jobContext.setHandoff(handoff);
                        jobContext.setHandoffThread(Thread.currentThread());
                        // The context stays registered while the job runs and is removed in the
                        // finally below.
                        jobInnerContextMgr.add(cronTaskId, cronTaskHistoryId, jobContext);
                        String jobIdInES = taskSubmitRequest.getJobIdInES();
                        String docIndexName = taskSubmitRequest.getDocIndexName();
                        JobUpdateRequest jobUpdateRequest = new JobUpdateRequest();
                        jobUpdateRequest.setDocIndexName(docIndexName);
                        jobUpdateRequest.setId(jobIdInES);
                        // Starts as COMPLETED and is overwritten with SUCCESS or FAIL depending on
                        // how execute ends.
                        jobUpdateRequest.setStatus(JobStatus.COMPLETED.name());
                        try {
                            delayTaskExecutor.execute(jobContext, jobLog);
                            jobUpdateRequest.setStatus(JobStatus.SUCCESS.name());
                        } catch (Throwable e) {
                            jobUpdateRequest.setStatus(JobStatus.FAIL.name());
                            log.error(e.getMessage(), e);
                            jobLog.flush();
                            // The stack trace is written line by line to the job log; the return
                            // still runs the finally, so the FAIL status is reported as well.
                            Util.errorStackList(e)
                                    .forEach(jobLog::log);
                            jobLog.flush();
                            return;
                        } finally {
                            try {
                                // A failed status report is only logged, so the acknowledgment,
                                // resume and cleanup below still happen.
                                JobUpdateResponse jobUpdateResponse = jobService.jobUpdate(jobUpdateRequest);
                                Util.logLink(taskKey +
                                                        " > jobUpdateResponse: " +
                                                        JSONAccessor.impl().format(jobUpdateResponse))
                                                .log(log::info)
                                                .log(jobLog::log);
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                            // With manual commit the offset is acknowledged only after the job
                            // ends and its status is sent; in handoff mode this runs on the
                            // executor thread, not the consumer thread.
                            if (!autoCommit) {
                                acknowledgment.acknowledge();
                            }
                            // Resume and setting completed happen together under the monitor: if
                            // the consumer paused first, this resume undoes it; if this runs
                            // first, the consumer sees completed and skips the pause, so a
                            // finished job does not leave its partition paused.
                            synchronized (completed) {
                                try {
                                    container.get().resumePartition(new TopicPartition(t, p));
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                                completed.set(true);
                                Util.logLink("resume tp: " + t + ":" + p + ", cost time: " + Util.costTime(startTimeMs))
                                        .log(log::info)
                                        .log(jobLog::log);
                            }
                            jobInnerContextMgr.remove(cronTaskId, cronTaskHistoryId);
                            try {
                                Util.logLink(
                                                taskKey + " > completed: " + Util.formatTime(LocalDateTime.now())
                                        )
                                        .log(log::info)
                                        .log(jobLog::log);
                                jobLog.flush(true);
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                            // Clears MDC on the thread that ran the job, which in handoff mode is
                            // the executor's thread.
                            MDC.remove("traceId");
                            MDC.remove("requestId");
                        }
                    }
                };
                // Handoff lets the consumer thread return after handoffTimeoutMs, so a long job
                // does not hold up polling of the other partitions on that thread.
                if (this.handoff) {
                    try {
                        // Each partition's executor has one thread, a one-slot queue and
                        // AbortPolicy, so a submit beyond one running and one waiting task throws
                        // RejectedExecutionException.
                        Future<?> future = handoffExecutorMap.get(k)
                                .submit(runnableTask);
                        try {
                            // Example: with handoffTimeoutMs 5000, a 2 s job returns here and
                            // nothing is paused; a 60 s job times out after 5 s, the partition is
                            // paused, the consumer moves on, and the job resumes the partition
                            // about 55 s later.
                            future.get(handoffTimeoutMs, TimeUnit.MILLISECONDS);
                        } catch (Exception e) {
                            // expired
                            synchronized (completed) {
                                // Checked under the same monitor as the resume, so a job that
                                // finished between the timeout and this point does not get its
                                // partition paused.
                                if (completed.get()) {
                                    // ignore
                                } else {
                                    container.get().pausePartition(new TopicPartition(t, p));
                                    log.info("pause tp: " + t + ":" + p);
                                }
                            }
                        }
                    } catch (RejectedExecutionException e) {
                        log.warn("the code should be unreachable , bug???");
                    }
                } else {
                    // Without handoff the job runs on the consumer thread and blocks every
                    // partition on that thread until it finishes; the resume in the finally still
                    // runs.
                    runnableTask.run();
                }
            } else {
                // Lock refused: the job does not run and the record is not acknowledged here.
                Util.logLink("cannot get lock: " + JSONAccessor.impl().format(taskLockRequest))
                        .log(log::info)
                        .log(jobLog::log);
            }
        }
    }

    /**
     * Stop all containers, then their handoff executors
     */
    public void close() {
        // Each container is stopped before its executors are shut down; shutdown lets running and
        // queued jobs finish rather than interrupting them.
        for (ConcurrentMessageListenerContainer<String, String> container : containers.values()) {
            try {
                container.stop();
                ((PartitionSeekOffsetMessageListener) container.getContainerProperties().getMessageListener())
                        .handoffExecutorMap.values().forEach(ThreadPoolExecutor::shutdown);
            } catch (Exception e) {
                // Failures are logged per container so the remaining containers are still closed.
                log.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void run(String... args) throws Exception {
        // Runs once at startup and registers close under this class's name, so containers are
        // stopped when ShutdownManager runs its hooks.
        ShutdownManager.getOrCreate()
                .register(JobListenerRunnerViaKafkaProvider.class.getName(), new Util.CatchRunnable() {
                    @Override
                    public void run() throws Exception {
                        close();
                    }
                });
        log.info("register shutdown hook, jobhub kafka listener");
    }
}

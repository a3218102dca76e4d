/*
 * Runs a job task by consuming one Kafka partition on a single listener container. It stops when
 * the task is cancelled, when a bounded end offset is reached, or when no record has arrived for a
 * minute. on() gets a data listener, a consumer config and a consumer factory from the subclass,
 * starts a container assigned to that partition, and blocks the task thread on a latch.
 * PerPartitionSeekOffsetMessageListener seeks the start position when the partition is assigned
 * and then passes each record to the data listener. Along the way it updates a SubKafkaContextImpl
 * shared with the waiting thread and the SubProgressStat of the task context, which must be a
 * KafkaTaskContext.
 */
package com.teldatro.jobhub.sdk.client.kafka;

import com.teldatro.jobhub.sdk.client.JobService;
import com.teldatro.jobhub.sdk.model.TaskGetResponse;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.ServiceProvider;
import com.teldatro.kernel.shared.Util;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.listener.ConsumerSeekAware;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.kafka.support.TopicPartitionOffset;

/**
 * 针对单Kafka Partition只有单线程处理
 */
public abstract class HeavyPerTopicPartitionTaskListener implements JobService.TaskListener {

    private static final Logger log = LoggerFactory.getLogger(HeavyPerTopicPartitionTaskListener.class);
    @Autowired
    protected JobService jobService;


    /**
     * Blocks the calling task thread for the whole consumption. The hooks run in this order:
     * beforeStartSubKafka, then onData for each record on the consumer thread, then
     * afterEndSubKafka once the container is stopped. Failures inside the wait are logged and
     * rethrown as runtime exceptions, but failures from stopping or from afterEndSubKafka are only
     * logged.
     */
    @Override
    public void on(JobService.TaskContext taskContext) {
        TaskGetResponse.Task task = taskContext.task();
        log.info("process task: " + JSONAccessor.impl().format(task));
        String taskId = task.getId();

        String jsonStr = task.getJsonStr();
        // A task with no JSON arguments ends here, before any listener hook or consumer is
        // created.
        if (Util.isEmpty(jsonStr)) {
            log.info("args is empty???" + JSONAccessor.impl().format(task));
            return;
        }
        SubKafkaDataListener subKafkaDataListener = subKafkaDataListener(taskContext);
        // Runs before the range check below, so it also runs for tasks that then return because
        // the topic or partition does not exist.
        subKafkaDataListener.beforeStartSubKafka(taskContext);

        SubKafkaConsumerConfig subKafkaConsumerConfig = subKafkaConsumerConfig(taskContext);
        String topic = subKafkaConsumerConfig.topic();
        int partition = subKafkaConsumerConfig.partition();


        ConsumerFactory<?, ?> subKafkaConsumerFactory = subKafkaConsumerFactory();
        // A short-lived consumer only reads topic metadata and is closed by try-with-resources.
        // For a topic with 3 partitions, partition 3 returns and partition 2 proceeds. A negative
        // partition passes this check.
        if (subKafkaConsumerConfig.checkPartitionRange()) {
            try (Consumer<?, ?> tempConsumer = subKafkaConsumerFactory.createConsumer()) {
                List<PartitionInfo> partitions = tempConsumer.partitionsFor(topic);
                if (Util.isEmpty(partitions)) {
                    log.info("topic does not exists?: " + topic);
                    return;
                }
                if (partition >= 0 && partition >= partitions.size()) {
                    log.info(topic + " , exceed max partitions?: " + partition + " > " + partitions.size());
                    return;
                }

            }
        }

        // Building the properties from a TopicPartitionOffset assigns exactly this one partition
        // to the consumer rather than subscribing to the topic. The start position is decided
        // later in onPartitionsAssigned.
        TopicPartitionOffset topicPartitionOffset = new TopicPartitionOffset(topic, partition);
        ContainerProperties containerProps = new ContainerProperties(topicPartitionOffset);
        String consumerGroup = subKafkaConsumerConfig.consumerGroup();
        // without a configured group, use a unique group per task and partition
        containerProps.setGroupId(Util.isEmpty(consumerGroup) ? (taskId + ":" + Util.uniqueFirstPart() + ":" + partition) : consumerGroup);

        Map<String, Object> kafkaConsumerProperties = subKafkaConsumerConfig.kafkaConsumerProperties();
        // The config map is copied entry by entry into the container's consumer properties, so it
        // must not be null. Entries with the same key replace earlier ones.
        kafkaConsumerProperties.forEach(containerProps.getKafkaConsumerProperties()::put);


        // Count 1: the first cancel() on the shared context releases the waiting loop. Later
        // countDown calls on a zero latch have no effect.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        SubKafkaContextImpl subKafkaContext = new SubKafkaContextImpl(topic, partition, countDownLatch);
        containerProps.setMessageListener(new PerPartitionSeekOffsetMessageListener(taskContext, subKafkaDataListener, subKafkaConsumerConfig, subKafkaConsumerFactory, subKafkaContext));

        KafkaMessageListenerContainer<?, ?> container = new KafkaMessageListenerContainer(subKafkaConsumerFactory, containerProps);
        // Container events are only logged by class name; no event drives any logic here.
        container.setApplicationEventPublisher(event -> {
            log.info("event: " + event.getClass().getName());
        });

        container.start();
        Util.logLink("start kafka consumer: " + topic + ":" + partition + ", config: " + JSONAccessor.impl().format(subKafkaConsumerConfig))
                .log(log::info)
                .log(taskContext.jobLog()::log)
                .log(taskContext::appendLog);
        try {
            // Idle limit: the consumer stops once no record has reached onMessage for more than
            // 60000 ms.
            int expiredTimeMs = 60000;
            // wait until cancelled or no record has arrived within expiredTimeMs
            while (!countDownLatch.await(30, TimeUnit.SECONDS) && !subKafkaContext.isCancelled() && !taskContext.isCancelled()
                    && (System.currentTimeMillis() - subKafkaContext.latestTime.get()) <= expiredTimeMs) {
            }


            // More than one of these three messages can be logged, because the checks are
            // independent.
            if (taskContext.isCancelled()) {
                Util.logLink("task is cancelled by remote, end")
                        .log(log::info)
                        .log(taskContext.jobLog()::log)
                        .log(taskContext::appendLog);

            }
            if (subKafkaContext.isCancelled()) {
                Util.logLink("task is cancelled by self, end")
                        .log(log::info)
                        .log(taskContext.jobLog()::log)
                        .log(taskContext::appendLog);
            }
            // Expiry sets the flag directly rather than calling cancel(). The wait is already
            // over, and records delivered before the container stops are counted as skipped.
            if ((System.currentTimeMillis() - subKafkaContext.latestTime.get()) > expiredTimeMs) {
                subKafkaContext.cancelled.set(true);
                Util.logLink("task is expired (" + Util.formatTime(LocalDateTime.now()) + " - " + Util.formatTime(Util.dateTime(subKafkaContext.latestTime.get()))
                                + " > " + expiredTimeMs + " ms )" + ", end")
                        .log(log::info)
                        .log(taskContext.jobLog()::log)
                        .log(taskContext::appendLog);
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        } finally {
            // Each cleanup step has its own try, so a failing stop still lets afterEndSubKafka
            // run, and neither failure hides an exception from the wait.
            try {
                container.stop();
            } catch (Exception stopException) {
                log.error(stopException.getMessage(), stopException);
            }
            try {
                subKafkaDataListener.afterEndSubKafka(taskContext);
            } catch (Exception beforeEndException) {
                log.error(beforeEndException.getMessage(), beforeEndException);
            }
            Util.logLink("close kafka consumer: " + topic + ":" + partition)
                    .log(log::info)
                    .log(taskContext.jobLog()::log)
                    .log(taskContext::appendLog);

        }
        // Reached only when the wait ended without an exception. It reports the running state
        // after stop and the totals: recordCount counts every delivered record, skipped ones
        // included.
        boolean running = container.isRunning();
        Util.logLink("container is running?: " + running + ", consume data,  recordCount: " + subKafkaContext.recordCount.get() + ", skipRecordCount: " + subKafkaContext.skipRecordCount.get())
                .log(log::info)
                .log(taskContext.jobLog()::log)
                .log(taskContext::appendLog);

    }

    /**
     * Bridges the container to the subclass listener. onPartitionsAssigned fixes the start
     * position and the optional end offset, and onMessage applies cancellation and the end bound
     * to each record. All state it changes lives in the shared SubKafkaContextImpl and in the
     * task's SubProgressStat.
     */
    class PerPartitionSeekOffsetMessageListener implements AcknowledgingMessageListener<String, String>, ConsumerSeekAware {

        final JobService.TaskContext taskContext;
        final SubKafkaDataListener subKafkaDataListener;
        final SubKafkaConsumerConfig subKafkaConsumerConfig;
        final ConsumerFactory<?, ?> consumerFactory;
        final SubKafkaContextImpl subKafkaContext;

        public PerPartitionSeekOffsetMessageListener(JobService.TaskContext taskContext, SubKafkaDataListener subKafkaDataListener,
                                                     SubKafkaConsumerConfig subKafkaConsumerConfig, ConsumerFactory<?, ?> consumerFactory,
                                                     SubKafkaContextImpl subKafkaContext) {
            this.taskContext = taskContext;
            this.subKafkaDataListener = subKafkaDataListener;
            this.subKafkaConsumerConfig = subKafkaConsumerConfig;
            this.consumerFactory = consumerFactory;
            this.subKafkaContext = subKafkaContext;
        }

        @Override
        public void onMessage(ConsumerRecord<String, String> message, Acknowledgment acknowledgment) {
            String topic = message.topic();

            Thread t = Thread.currentThread();
            TaskGetResponse.Task task = taskContext.task();
            String taskKey = "_job4kafka_" + task.getJobId() + "_task_" + task.getId();
            // The task key is set as both traceId and requestId for log correlation. Later it is
            // refined with the offset, and both entries are removed in the finally block.
            MDC.put("traceId", taskKey);
            MDC.put("requestId", taskKey);
            // Registers a supplier that captures the consumer thread's name and current stack when
            // invoked. It is not run here, so the stack shows where that thread is at capture
            // time, not this record.
            taskContext.captureSupplier(new ServiceProvider<Map<String, Object>>() {
                @Override
                public Map<String, Object> get() {
                    Map<String, Object> data = new HashMap<>();
                    data.put("subIoThread", t.getName() + "@" + t.hashCode());
                    StackTraceElement[] stackTraceElements = t.getStackTrace();
                    List<String> stackList = new ArrayList<>(stackTraceElements.length);
                    for (StackTraceElement stackTraceElement : stackTraceElements) {
                        stackList.add(stackTraceElement.toString());
                    }
                    data.put("subIoStack", stackList);
                    return data;
                }
            });

            // This cast requires the task context to be a KafkaTaskContext. It comes before the
            // try block, so a failing cast is not caught by the handler below.
            TaskListenerRunnerViaKafkaProvider.KafkaTaskContext kafkaTaskContext = (TaskListenerRunnerViaKafkaProvider.KafkaTaskContext) taskContext;

            SubProgressStat subProgressStat = kafkaTaskContext.getSubProgressStat();
            // A start offset of -1 is read as not yet set, so the first record's offset is used
            // unless onPartitionsAssigned already seeked.
            if (subProgressStat.getStartOffset() < 0) {
                subProgressStat.setStartOffset(message.offset());
            }
            // The current offset is written before the cancellation and end checks, so it also
            // advances for records that are skipped.
            subProgressStat.setOffset(message.offset());

            try {
                subKafkaContext.incrementRecordCount();
                subKafkaContext.latestTime(System.currentTimeMillis());
                if (subKafkaContext.isCancelled()) {
                    subKafkaContext.incrementSkipRecordCount();
                    return;
                }
                // A remote cancellation seen here calls cancel(), which releases the waiting loop
                // in on() at once instead of at the next 30-second wake-up.
                if (taskContext.isCancelled()) {
                    subKafkaContext.cancel();
                    subKafkaContext.incrementSkipRecordCount();
                    return;
                }

                long offset = message.offset();
                // -1 means unbounded. The bound is exclusive, as both of its sources are (the log
                // end offset, the first record at or after endTimeMs): offset 500 of endOffset 500
                // cancels the task.
                if (subKafkaContext.endOffset() > -1 && subKafkaContext.endOffset() <= offset) {
                    subKafkaContext.cancel();
                    subKafkaContext.incrementSkipRecordCount();
                    log.info("exceed max offset: " + offset + " >= " + subKafkaContext.endOffset());
                    return;
                }
                taskKey = "_job4kafka_" + task.getJobId() + "_task_" + task.getId() + ":" + offset;
                MDC.put("traceId", taskKey);
                MDC.put("requestId", taskKey);
                // Each record gets a fresh context object. It delegates cancellation and counters
                // to the shared context, and record() returns this message.
                subKafkaDataListener.onData(taskContext, new ConsumerRecordContextImpl(subKafkaContext) {
                    @Override
                    public ConsumerRecord<String, String> record() {
                        return message;
                    }
                });
            } catch (Exception e) {
                // Exceptions from the data listener are logged and swallowed, so consumption
                // continues with the next record.
                log.error("Error processing record from topic: {}", topic, e);
            } finally {
                MDC.remove("traceId");
                MDC.remove("requestId");
            }
        }


        @Override
        public void onPartitionsAssigned(Map<TopicPartition, Long> assignments, ConsumerSeekCallback callback) {
            TaskListenerRunnerViaKafkaProvider.KafkaTaskContext kafkaTaskContext = (TaskListenerRunnerViaKafkaProvider.KafkaTaskContext) taskContext;
            SubProgressStat subProgressStat = kafkaTaskContext.getSubProgressStat();
            long startTimeMs = subKafkaConsumerConfig.startTimeMs();
            long endTimeMs = subKafkaConsumerConfig.endTimeMs();
            long defOffset = subKafkaConsumerConfig.offset();
            // Only offsets above 0 count as configured, so an offset of 0 falls through to the
            // time-based path. This branch never sets an end offset, so the run ends only by
            // cancellation or idle expiry.
            if (defOffset > 0) {
                for (TopicPartition tp : assignments.keySet()) {
                    callback.seek(tp.topic(), tp.partition(), defOffset);
                    subKafkaContext.startOffset = defOffset;
                    subProgressStat.setStartOffset(defOffset);
                    log.info("seek offset (" + defOffset + "), " + tp.topic() + ":" + tp.partition());
                }
                log.info("cannot set end offset, use default time expired???");
                return;
            }


            if (startTimeMs > 0 || endTimeMs > 0) {
                try (Consumer<?, ?> tempConsumer = consumerFactory.createConsumer()) {

                    if (startTimeMs > 0) {
                        // offsetsForTimes gives, per partition, the earliest offset whose
                        // timestamp is at or after startTimeMs, or null when none exists.
                        Map<TopicPartition, OffsetAndTimestamp> startOffsets = tempConsumer.offsetsForTimes(assignments.keySet()
                                .stream()
                                .collect(Collectors.toMap(tp -> tp, tp -> startTimeMs)));
                        for (TopicPartition tp : assignments.keySet()) {
                            OffsetAndTimestamp ot = startOffsets.get(tp);
                            if (ot != null) {
                                callback.seek(tp.topic(), tp.partition(), ot.offset());
                                subKafkaContext.startOffset = ot.offset();
                                subProgressStat.setStartOffset(ot.offset());
                                log.info("seek offset (" + ot.offset() + ") of timestamp ( " + startTimeMs + " ), " + tp.topic() + ":" + tp.partition());
                            } else {
                                // No record is at or after the start time, so the consumer starts
                                // at the end and sees only new records.
                                callback.seekToEnd(tp.topic(), tp.partition());
                                log.info("seek offset (end) of timestamp ( " + startTimeMs + " ), " + tp.topic() + ":" + tp.partition());
                            }
                        }
                    }
                    if (endTimeMs > 0) {
                        // The log end offset is set first as the bound. It is exclusive, because
                        // it is the next offset to be written.
                        Map<TopicPartition, Long> endedOffsets = tempConsumer.endOffsets(assignments.keySet());
                        endedOffsets.forEach((tp, v) -> {
                            // default to the latest end offset first
                            subKafkaContext.endOffset = v;
                            subProgressStat.setEndOffset(v);
                            log.info("first , set default latest end offset (" + v + "), " + tp.topic() + ":" + tp.partition());
                        });

                        // Where a record at or after endTimeMs exists, its offset replaces the
                        // bound. Example: end offset 500 and the first record at endTimeMs is at
                        // 420, so onMessage cancels at offset 420 and never passes it to onData.
                        Map<TopicPartition, OffsetAndTimestamp> endOffsets = tempConsumer.offsetsForTimes(assignments.keySet()
                                .stream()
                                .collect(Collectors.toMap(tp -> tp, tp -> endTimeMs)));
                        for (TopicPartition tp : assignments.keySet()) {
                            OffsetAndTimestamp ot = endOffsets.get(tp);
                            if (ot != null) {
                                subKafkaContext.endOffset = ot.offset();
                                subProgressStat.setEndOffset(ot.offset());
                                log.info("again ,set real end offset (" + ot.offset() + ") of timestamp ( " + endTimeMs + " ), " + tp.topic() + ":" + tp.partition());
                            }
                        }
                    } else {
                        log.info("cannot set end offset, use default time expired???");
                    }
                }
            }

        }
    }

    /**
     * Called once per task at the start of on(). The returned listener receives every hook of that
     * run.
     */
    protected abstract SubKafkaDataListener subKafkaDataListener(JobService.TaskContext taskContext);


    /**
     * Callbacks for one run of on(). onData runs on the container's consumer thread, while the
     * other two run on the task thread.
     */
    public interface SubKafkaDataListener {
        void beforeStartSubKafka(JobService.TaskContext taskContext);

        void onData(JobService.TaskContext taskContext, ConsumerRecordContext consumerRecordContext);

        void afterEndSubKafka(JobService.TaskContext taskContext);
    }


    /**
     * 订阅kafka的基础信息
     */
    protected abstract SubKafkaConsumerConfig subKafkaConsumerConfig(JobService.TaskContext taskContext);


    /**
     * Used both for the temporary metadata consumers and for the container's consumer. The
     * container also casts each record to String key and value.
     */
    protected abstract ConsumerFactory<?, ?> subKafkaConsumerFactory();


    /**
     * Where a run starts: offset() above 0 wins over startTimeMs(). Otherwise startTimeMs() above
     * 0 selects a time-based start. endTimeMs() above 0 bounds the run by offset. Values of 0 or
     * below disable each setting.
     */
    public interface SubKafkaConsumerConfig extends Model {
        String topic();

        int partition();


        long offset();

        long startTimeMs();

        long endTimeMs();

        //一般需要 心跳 等参数
        Map<String, Object> kafkaConsumerProperties();

        /**
         * Returning false skips the metadata lookup, so a missing topic or partition is not
         * reported before the container starts.
         */
        default boolean checkPartitionRange() {
            return true;
        }

        /**
         * Null or empty makes on() generate a group unique to the task and partition.
         */
        default String consumerGroup() {
            return null;
        }
    }


    /**
     * Per-run state that the data listener can read or change. cancel() ends the run from inside
     * onData.
     */
    public interface SubKafkaContext {
        String topic();

        int partition();

        void cancel();

        boolean isCancelled();

        @OnlyPrivate
        void incrementRecordCount();

        void incrementSkipRecordCount();

        void latestTime(long latestTime);

        /**
         * -1 means no bound is known.
         */
        default long startOffset() {
            return -1;
        }

        default long endOffset() {
            return -1;
        }


    }

    /**
     * KafkaContext in single Sub-Consumer
     */
    public interface ConsumerRecordContext extends SubKafkaContext {
        ConsumerRecord<String, String> record();
    }


    /**
     * Shared between the task thread waiting in on() and the consumer thread running onMessage.
     * The counters, idle time and cancel flag are atomics for that reason. startOffset and
     * endOffset are set in onPartitionsAssigned.
     */
    private class SubKafkaContextImpl implements SubKafkaContext {
        private final String topic;

        private final int partition;

        // number of records received
        private final AtomicLong recordCount;

        private final AtomicLong skipRecordCount;

        // time of the latest received record
        private final AtomicLong latestTime;

        /**
         * cancelled by self process
         */
        private final AtomicBoolean cancelled;
        private final CountDownLatch countDownLatch;
        private long startOffset = -1;
        private long endOffset = -1;


        public SubKafkaContextImpl(String topic, int partition, CountDownLatch countDownLatch) {
            this.topic = topic;
            this.partition = partition;
            this.cancelled = new AtomicBoolean(false);
            this.countDownLatch = countDownLatch;

            this.recordCount = new AtomicLong();
            this.skipRecordCount = new AtomicLong();
            // Starts at construction time, so the 60000 ms idle limit also applies when no record
            // ever arrives.
            this.latestTime = new AtomicLong(System.currentTimeMillis());
        }

        @Override
        public String topic() {
            return topic;
        }

        @Override
        public int partition() {
            return partition;
        }

        @Override
        public void cancel() {
            cancelled.set(true);
            countDownLatch.countDown();
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }

        @Override
        public void incrementRecordCount() {
            recordCount.incrementAndGet();
        }

        @Override
        public void incrementSkipRecordCount() {
            skipRecordCount.incrementAndGet();
        }

        @Override
        public void latestTime(long l) {
            latestTime.set(l);
        }

        @Override
        public long startOffset() {
            return startOffset;
        }

        @Override
        public long endOffset() {
            return endOffset;
        }
    }


    /**
     * Delegates every state operation to the wrapped shared context. Record contexts are abstract
     * and created per message in onMessage, which supplies record().
     */
    private abstract class ConsumerRecordContextImpl implements ConsumerRecordContext {
        final SubKafkaContext subKafkaContext;

        public ConsumerRecordContextImpl(SubKafkaContext subKafkaContext) {
            this.subKafkaContext = subKafkaContext;
        }

        @Override
        public String topic() {
            return subKafkaContext.topic();
        }

        @Override
        public int partition() {
            return subKafkaContext.partition();
        }

        @Override
        public void cancel() {
            subKafkaContext.cancel();
        }

        @Override
        public boolean isCancelled() {
            return subKafkaContext.isCancelled();
        }

        @Override
        public void incrementRecordCount() {
            subKafkaContext.incrementRecordCount();
        }

        @Override
        public void incrementSkipRecordCount() {
            subKafkaContext.incrementSkipRecordCount();
        }

        @Override
        public void latestTime(long latestTime) {
            subKafkaContext.latestTime(latestTime);

        }

    }


    /**
     * Progress values start at 0, but startOffset starts at -1, which onMessage reads as not yet set.
     */
    @Data
    public static class SubProgressStat implements Model {
        private long offset;
        private long startOffset = -1;
        private long endOffset;
    }

}

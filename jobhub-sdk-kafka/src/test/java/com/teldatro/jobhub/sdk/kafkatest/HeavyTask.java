/*
 * Consumes one partition of any topic on behalf of a task. The task's jsonStr is read into Args,
 * which pick the topic, partition, start offset and time window. The listener returned per task
 * appends its lifecycle and record values to that task's list in EVENTS, where tests compare the
 * exact sequence.
 */
package com.teldatro.jobhub.sdk.kafkatest;

import com.teldatro.jobhub.sdk.client.JobService;
import com.teldatro.jobhub.sdk.client.kafka.HeavyPerTopicPartitionTaskListener;
import com.teldatro.kernel.shared.JSONAccessor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.kafka.core.ConsumerFactory;

/**
 * An application's heavy task: its jsonStr is the Args of the partition it consumes.
 */
class HeavyTask extends HeavyPerTopicPartitionTaskListener {

    /**
     * Per task id: "before", each record's value, "after".
     */
    static final Map<String, List<String>> EVENTS = new ConcurrentHashMap<>();

    /**
     * Injected by the bean name that KafkaConfig declares, so the sub-consumer reads String keys
     * and values.
     */
    @Autowired
    @Qualifier("com.teldatro.jobhub.sdk.client.kafka.KafkaConfig.consumerFactory")
    ConsumerFactory<String, String> consumerFactory;

    /**
     * subKafkaConsumerConfig reads the jsonStr straight into this record, so the component names
     * must match the JSON keys written by JSONAccessor; no extra consumer properties are added.
     */
    record Args(String topic, int partition, long offset, long startTimeMs, long endTimeMs) implements SubKafkaConsumerConfig {
        @Override
        public Map<String, Object> kafkaConsumerProperties() {
            return Map.of();
        }
    }

    @Override
    protected SubKafkaDataListener subKafkaDataListener(JobService.TaskContext taskContext) {
        // computeIfAbsent gives one list per task id, so a task run twice appends to the same
        // list. CopyOnWriteArrayList lets the test thread read the list while the consumer thread
        // appends.
        List<String> events = EVENTS.computeIfAbsent(taskContext.task().getId(), id -> new CopyOnWriteArrayList<>());
        return new SubKafkaDataListener() {
            @Override
            public void beforeStartSubKafka(JobService.TaskContext taskContext) {
                events.add("before");
            }

            @Override
            public void onData(JobService.TaskContext taskContext, ConsumerRecordContext consumerRecordContext) {
                events.add(consumerRecordContext.record().value());
            }

            @Override
            public void afterEndSubKafka(JobService.TaskContext taskContext) {
                events.add("after");
            }
        };
    }

    @Override
    protected SubKafkaConsumerConfig subKafkaConsumerConfig(JobService.TaskContext taskContext) {
        return JSONAccessor.impl().read(taskContext.task().getJsonStr(), Args.class);
    }

    @Override
    protected ConsumerFactory<?, ?> subKafkaConsumerFactory() {
        return consumerFactory;
    }
}

package com.teldatro.jobhub.sdk.kafkatest;

import com.teldatro.kernel.shared.JSONAccessor;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * A HeavyPerTopicPartitionTaskListener task, hosted on its type's topic, consuming one partition of another topic.
 */
class KafkaHeavyTaskTest extends KafkaTestBase {

    @BeforeEach
    void register() {
        jobService.register("testSubKafka", "heavyTask", "g", 0L, config(false, false));
    }

    /**
     * Runs the task for these Args, once the records sent before are in, and gives its events once it is done.
     */
    private List<String> runTask(HeavyTask.Args args, Duration within) {
        String record = taskRecord(JSONAccessor.impl().format(args));
        kafkaTemplate.flush();
        kafkaTemplate.send("jobhub-task-testSubKafkaTask", record);
        await().atMost(within).until(() -> "COMPLETED".equals(statusOf(idOf(record))));
        return HeavyTask.EVENTS.get(idOf(record));
    }

    @Test
    void aTimeRangeIsConsumedUpToItsEndOffset() {
        long base = System.currentTimeMillis() - 60_000;
        for (int i = 0; i < 5; i++) {
            kafkaTemplate.send("heavy-range", 0, base + i * 1000, null, "r" + i);
        }
        List<String> events = runTask(new HeavyTask.Args("heavy-range", 0, 0, base + 1000, base + 2500), Duration.ofSeconds(30));
        assertThat(events).containsExactly("before", "r1", "r2", "after");
    }

    @Test
    void fromAnOffsetTheTaskEndsWhenThePartitionIsIdle() {
        for (int i = 0; i < 3; i++) {
            kafkaTemplate.send("heavy-idle", 0, null, "i" + i);
        }
        List<String> events = runTask(new HeavyTask.Args("heavy-idle", 0, 1, 0, 0), Duration.ofSeconds(120));
        assertThat(events).containsExactly("before", "i1", "i2", "after");
    }

    /**
     * The task's own topic has two partitions; consuming a third would end only when idle, 60-90 s on.
     */
    @Test
    void aPartitionTheTopicLacksIsRefused() {
        runTask(new HeavyTask.Args("jobhub-task-testSubKafkaTask", 2, 0, 0, 0), Duration.ofSeconds(20));
    }
}

/*
 * Runs the recordingTask bean end to end. Each test registers a task type, publishes Task records
 * made by taskRecord to the type's topic, and polls control() for status, logs and heartbeats. The
 * tests cover a normal run with its update and heartbeats, cancellation through the heartbeat
 * answer, skipping a task the server already holds as done, and handoff keeping a slow task from
 * blocking another partition.
 */
package com.teldatro.jobhub.sdk.kafkatest;

import com.teldatro.jobhub.sdk.client.JobHubJobApi;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatCancelRequest;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatRequest;
import com.teldatro.jobhub.sdk.model.TaskUpdateRequest;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * Tasks of a type hosted on its topic, run by a registered TaskListener bean.
 */
class KafkaHostedTaskTest extends KafkaTestBase {

    @Autowired
    JobHubJobApi jobHubJobApi;

    /**
     * Counts the heartbeats whose container id is "recordingTask:test:g" for the given partition,
     * across everything control() has received so far.
     */
    private static long heartbeats(int partition) {
        return control().getHeartbeats().stream()
                .filter(h -> "recordingTask:test:g".equals(h.getContainerId()) && h.getPartition() == partition).count();
    }

    @Test
    void aTaskRecordRunsTheBeanThenItsStatusAndLogReachTheServer() {
        assertThat(jobService.register("test", "recordingTask", "g", 0L, config(false, false))).isTrue();
        String record = taskRecord("plain");
        kafkaTemplate.send("jobhub-task-test", record);
        await().atMost(Duration.ofSeconds(30)).until(() -> "COMPLETED".equals(statusOf(idOf(record))));
        TaskUpdateRequest update = control().getTasks().get(idOf(record)).getUpdate();
        // The bean calls addRetryCount once, so a count of 1 shows the update sent to the server
        // carries the bean's own changes.
        assertThat(update.getRetryCount()).isEqualTo(1);
        assertThat(update.getTaskEndTimeMs()).isGreaterThanOrEqualTo(update.getTaskStartTimeMs()).isGreaterThan(0);
        // Log lines reach the server with a prefix before " > ", so only the suffix is matched.
        assertThat(control().getTasks().get(idOf(record)).getLogs()).anyMatch(line -> line.endsWith(" > ran plain"));
        // Heartbeats keep coming for each partition after the task ends, and both partitions 0 and
        // 1 must have sent at least two.
        await().atMost(Duration.ofSeconds(15)).until(() -> heartbeats(0) >= 2 && heartbeats(1) >= 2);
    }

    @Test
    void aTaskCancelledAtTheServerIsToldSoByTheHeartbeatAnswer() {
        jobService.register("test", "recordingTask", "g", 0L, config(false, false));
        String record = taskRecord("cancel");
        kafkaTemplate.send("jobhub-task-test", record);
        // The "cancel" task blocks in the bean until it is cancelled, so a heartbeat naming its id
        // shows it is running before the cancel is sent.
        await().atMost(Duration.ofSeconds(30)).until(() -> control().getHeartbeats().stream()
                .map(TaskHeartbeatRequest::getTaskIdInES).anyMatch(idOf(record)::equals));
        TaskHeartbeatCancelRequest cancel = new TaskHeartbeatCancelRequest();
        cancel.setTaskIdInES(idOf(record));
        // Marking the task cancelled at the server lets a later heartbeat answer name it; the bean
        // then sees isCancelled and sets CANCEL itself.
        jobHubJobApi.heartbeatStatCancel(cancel);
        await().atMost(Duration.ofSeconds(15)).until(() -> "CANCEL".equals(statusOf(idOf(record))));
    }

    /**
     * The skipped task is the last of its partition, so the heartbeats after it show the partition idle.
     */
    @Test
    void withIgnoreTaskIfDoneATaskTheServerHoldsAsDoneIsSkipped() {
        jobService.register("onOffCheckTask", "recordingTask", "g", 0L, config(true, false));
        String done = taskRecord("done");
        String next = taskRecord("next");
        // The server already holds "done" as SUCCESS before its record arrives, so with
        // ignoreTaskIfDone set its bean must never run, and STARTS stays without its id.
        control().getTasks().get(idOf(done)).setStatus("SUCCESS");
        // "next" is sent first and "done" after it on the same partition, so "done" is the
        // partition's last record.
        kafkaTemplate.send("jobhub-task-onOffCheckTask", 0, null, next);
        kafkaTemplate.send("jobhub-task-onOffCheckTask", 0, null, done);
        await().atMost(Duration.ofSeconds(30)).until(() -> "COMPLETED".equals(statusOf(idOf(next))));
        // Only heartbeats after this count are checked, so they all come after "next" completed
        // and the skip has happened.
        int seen = control().getHeartbeats().size();
        await().atMost(Duration.ofSeconds(20)).until(() -> beatsAfter(seen).size() >= 2);
        List<TaskHeartbeatRequest> beats = beatsAfter(seen);
        // A heartbeat whose task id starts with "empty-" shows the partition is running no task.
        assertThat(beats.get(beats.size() - 1).getTaskIdInES()).startsWith("empty-");
        assertThat(STARTS).doesNotContainKey(idOf(done));
    }

    /**
     * Returns the heartbeats of "recordingTask:onOffCheckTask:g" on partition 0 received after the
     * first seen entries; subList needs seen to be no larger than the current list size.
     */
    private static List<TaskHeartbeatRequest> beatsAfter(int seen) {
        List<TaskHeartbeatRequest> all = control().getHeartbeats();
        return all.subList(seen, all.size()).stream()
                .filter(h -> "recordingTask:onOffCheckTask:g".equals(h.getContainerId()) && h.getPartition() == 0).toList();
    }

    @Test
    void withHandoffASlowTaskPausesOnlyItsPartitionUntilItEnds() {
        jobService.register("offlineConfigure", "recordingTask", "g", 0L, config(false, true));
        String topic = "jobhub-task-offlineConfigureTask";
        String slow = taskRecord("slow");
        String after = taskRecord("after");
        String other = taskRecord("other");
        // "slow" and "after" share partition 0, and "other" is sent to partition 1 only once
        // "slow" has started. "other" can finish first only if the slow task does not hold
        // partition 1.
        kafkaTemplate.send(topic, 0, null, slow);
        kafkaTemplate.send(topic, 0, null, after);
        await().atMost(Duration.ofSeconds(30)).until(() -> STARTS.containsKey(idOf(slow)));
        kafkaTemplate.send(topic, 1, null, other);
        await().atMost(Duration.ofSeconds(30)).until(() -> "COMPLETED".equals(statusOf(idOf(after))) && "COMPLETED".equals(statusOf(idOf(other))));
        // "other" ends during slow's 3 s sleep, and "after" starts no earlier than slow ends, so
        // only partition 0 waited.
        assertThat(ENDS.get(idOf(other))).isLessThan(ENDS.get(idOf(slow)));
        assertThat(STARTS.get(idOf(after))).isGreaterThanOrEqualTo(ENDS.get(idOf(slow)));
    }
}

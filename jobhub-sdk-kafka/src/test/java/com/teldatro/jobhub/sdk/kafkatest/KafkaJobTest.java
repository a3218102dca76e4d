/*
 * Runs JobHttpCall records through the job runner. start registers the kafkaJob listener on a
 * topic, and send writes a call whose uri routes to that bean. The tests read job status, log
 * lines and locks from control(). They cover success and failure reporting, a record skipped when
 * its lock is refused, handoff confining a slow job to its partition, and close ending the handoff
 * threads.
 */
package com.teldatro.jobhub.sdk.kafkatest;

import com.teldatro.jobhub.sdk.client.DelayTaskExecutor;
import com.teldatro.jobhub.sdk.client.JobHttpCall;
import com.teldatro.jobhub.sdk.client.JobService;
import com.teldatro.jobhub.sdk.client.kafka.JobListenerRunnerViaKafkaProvider;
import com.teldatro.jobhub.sdk.model.JobGetResponse;
import com.teldatro.kernel.shared.JSONAccessor;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * Jobs delivered as JobHttpCall records, run by the JobTaskListener bean their uri names.
 */
class KafkaJobTest extends KafkaTestBase {

    @Autowired
    JobService.JobListenerKafkaRunnerProvider jobListenerKafkaRunnerProvider;
    @Autowired
    AutowireCapableBeanFactory beanFactory;

    /**
     * offsetReset earliest lets records sent right after start still be read before the partitions
     * are assigned.
     */
    private boolean start(String topic, boolean handoff) {
        JobService.JobListenerRunnerKafkaConfig config = new JobService.JobListenerRunnerKafkaConfig();
        config.setOffsetReset("earliest");
        config.setHandoff(handoff);
        config.setHandoffTimeoutMs(500);
        return jobListenerKafkaRunnerProvider.start(topic, "kafkaJob", config);
    }

    /**
     * The job is stored at the server as "kjob-" plus cronTaskId, which statusOfJob looks up, and
     * the history id is always 1.
     */
    private void send(String topic, int partition, long cronTaskId, String args) {
        JobHttpCall call = new JobHttpCall();
        call.setCronTaskId(cronTaskId);
        call.setCronTaskHistoryId(1);
        call.setUri(DelayTaskExecutor.kafkaChannel(topic, "key", "kafkaJob"));
        call.setArgs(args);
        call.setJobIdInES("kjob-" + cronTaskId);
        kafkaTemplate.send(topic, partition, null, JSONAccessor.impl().format(call));
    }

    /**
     * Returns null until the server holds the job, so a job that was never run reads as null.
     */
    private static String statusOfJob(long cronTaskId) {
        JobGetResponse job = control().getJobs().get("kjob-" + cronTaskId);
        return job == null ? null : job.getStatus();
    }

    @Test
    void aJobRecordTakesTheLockRunsTheBeanAndReportsItsStatus() {
        assertThat(start("jobhub-job-kafka", false)).isTrue();
        send("jobhub-job-kafka", 0, 7001, "hello");
        send("jobhub-job-kafka", 0, 7002, "boom");
        await().atMost(Duration.ofSeconds(30)).until(() -> "SUCCESS".equals(statusOfJob(7001)) && "FAIL".equals(statusOfJob(7002)));
        // The prefix task4kafka_7001_1 carries cronTaskId 7001 and the history id 1 that send
        // sets.
        assertThat(control().getJobLogLines()).contains("task4kafka_7001_1 > job ran hello");
    }

    @Test
    void aRecordWhoseLockIsRefusedIsSkipped() {
        start("jobhub-job-kafka", false);
        // Holding lock "7003_1" in advance, made of cronTaskId 7003 and history id 1, makes the
        // runner's lock attempt for that job fail.
        control().getLocks().add("7003_1");
        send("jobhub-job-kafka", 1, 7003, "refused");
        send("jobhub-job-kafka", 1, 7004, "granted");
        await().atMost(Duration.ofSeconds(30)).until(() -> "SUCCESS".equals(statusOfJob(7004)));
        // 7004 follows 7003 on partition 1, so its success with 7003 still absent shows that the
        // refused record was passed over.
        assertThat(statusOfJob(7003)).isNull();
        assertThat(STARTS).doesNotContainKey("refused");
    }

    @Test
    void withHandoffASlowJobPausesOnlyItsPartitionUntilItEnds() {
        start("jobhub-job-handoff", true);
        send("jobhub-job-handoff", 0, 7005, "slow");
        send("jobhub-job-handoff", 0, 7006, "after");
        await().atMost(Duration.ofSeconds(30)).until(() -> STARTS.containsKey("slow"));
        send("jobhub-job-handoff", 1, 7007, "other");
        await().atMost(Duration.ofSeconds(30)).until(() -> "SUCCESS".equals(statusOfJob(7006)) && "SUCCESS".equals(statusOfJob(7007)));
        assertThat(ENDS.get("other")).isLessThan(ENDS.get("slow"));
        assertThat(STARTS.get("after")).isGreaterThanOrEqualTo(ENDS.get("slow"));
    }

    @Test
    void closeEndsTheHandoffThreads() {
        // A fresh provider from createBean rather than the shared bean, so closing it leaves the
        // other tests' runners running.
        JobListenerRunnerViaKafkaProvider provider = beanFactory.createBean(JobListenerRunnerViaKafkaProvider.class);
        JobService.JobListenerRunnerKafkaConfig config = new JobService.JobListenerRunnerKafkaConfig();
        config.setOffsetReset("earliest");
        config.setHandoff(true);
        assertThat(provider.start("jobhub-job-close", "kafkaJob", config)).isTrue();
        send("jobhub-job-close", 0, 7009, "closing");
        await().atMost(Duration.ofSeconds(30)).until(() -> "SUCCESS".equals(statusOfJob(7009)));
        provider.close();
        // THREADS maps the args "closing" to the thread that ran the bean; with handoff on, that
        // thread must end once the provider is closed.
        await().atMost(Duration.ofSeconds(10)).until(() -> !THREADS.get("closing").isAlive());
    }
}

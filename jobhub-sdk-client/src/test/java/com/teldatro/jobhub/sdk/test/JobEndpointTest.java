/*
 * Posts submit, capture and cancel to the application's job endpoints as the control server would,
 * then waits on what the control server recorded: job status, locks and log lines. Each test uses
 * its own cron task id so runs cannot collide, and all use history id 1.
 */
package com.teldatro.jobhub.sdk.test;

import com.teldatro.jobhub.sdk.client.ControlNode;
import com.teldatro.jobhub.sdk.client.JobHttpCall;
import com.teldatro.jobhub.sdk.model.JobCancelRequest;
import com.teldatro.jobhub.sdk.model.JobCancelResponse;
import com.teldatro.jobhub.sdk.model.JobCaptureRequest;
import com.teldatro.jobhub.sdk.model.JobCaptureResponse;
import com.teldatro.jobhub.sdk.model.JobGetResponse;
import com.teldatro.jobhub.sdk.model.internal.TaskSubmitResponse;
import com.teldatro.kernel.shared.vclient.ClientNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

import java.time.Duration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * Jobs posted to the application as the control server posts them.
 */
class JobEndpointTest extends ControlStubTestBase {

    private static final String PATH = "/feign/jobhub-job/processing/";

    @Autowired
    TestRestTemplate restTemplate;
    @Autowired
    ControlNode controlNode;

    @BeforeEach
    void controlNodeIsKnown() {
        // Requests are only made once the control node's port equals the control server's, so the
        // first call does not go to an unknown node.
        await().atMost(Duration.ofSeconds(15)).until(() -> controlNode.port() == controlPort());
    }

    /**
     * Every field derives from cronTaskId; for 1001 the name is run-1001, args {"n":1001}, uuid
     * uuid-1001, trigger time 10010 and ES id job-1001.
     */
    private static JobHttpCall call(long cronTaskId, String bean) {
        JobHttpCall call = new JobHttpCall();
        call.setCronTaskId(cronTaskId);
        call.setCronTaskHistoryId(1);
        call.setUri("bean://sdk-test/" + bean);
        call.setName("run-" + cronTaskId);
        call.setArgs("{\"n\":" + cronTaskId + "}");
        call.setUuid("uuid-" + cronTaskId);
        call.setTriggerTimeMs(cronTaskId * 10);
        call.setJobIdInES("job-" + cronTaskId);
        call.setDocIndexName("index");
        return call;
    }

    private TaskSubmitResponse submit(JobHttpCall call) {
        return restTemplate.postForObject(PATH + "submit", call, TaskSubmitResponse.class);
    }

    private String statusOf(String jobIdInES) {
        // Null means the control server has no record of that job yet.
        JobGetResponse job = control().getJobs().get(jobIdInES);
        return job == null ? null : job.getStatus();
    }

    private JobCaptureResponse capture(long cronTaskId) {
        JobCaptureRequest request = new JobCaptureRequest();
        request.setCronTaskId(cronTaskId);
        request.setCronTaskHistoryId(1);
        request.setCaptureStack(true);
        return restTemplate.postForObject(PATH + "capture", request, JobCaptureResponse.class);
    }

    private JobCancelResponse cancel(long cronTaskId) {
        JobCancelRequest request = new JobCancelRequest();
        request.setCronTaskId(cronTaskId);
        request.setCronTaskHistoryId(1);
        return restTemplate.postForObject(PATH + "cancel", request, JobCancelResponse.class);
    }

    @Test
    void submitRunsTheBeanThenReportsSuccessAndItsLog() {
        assertThat(submit(call(1001, "okJob")).isSubmitted()).isTrue();
        await().atMost(Duration.ofSeconds(10)).until(() -> "SUCCESS".equals(statusOf("job-1001")));
        // The lock key is cronTaskId and history id joined by an underscore, 1001_1.
        assertThat(control().getLocks()).contains("1001_1");
        // The expected line is the okJob text after the prefix task_1001_1 and " > ", with every
        // field traced from call(1001, ...).
        await().atMost(Duration.ofSeconds(10)).until(() -> control().getJobLogLines().contains("task_1001_1 > okJob ran run-1001 {\"n\":1001} uuid-1001 10010"));
    }

    @Test
    void aRunThatEndsBeforeItsSubmitReturnsLeavesNoContext() {
        // Run 1008 meets the held-back add in ClientTestApplication, so the run can remove its
        // context before adding it; the capture check passes only once no context is left for it.
        assertThat(submit(call(1008, "okJob")).isSubmitted()).isTrue();
        await().atMost(Duration.ofSeconds(10)).until(() -> "SUCCESS".equals(statusOf("job-1008")));
        await().atMost(Duration.ofSeconds(5)).until(() -> !capture(1008).isFound());
    }

    @Test
    void submitReportsFailForABeanThatThrowsOrIsMissing() {
        assertThat(submit(call(1002, "failingJob")).isSubmitted()).isTrue();
        // A bean missing from the context still submits successfully; the failure shows up only in
        // the reported status.
        assertThat(submit(call(1003, "noSuchBean")).isSubmitted()).isTrue();
        await().atMost(Duration.ofSeconds(10)).until(() -> "FAIL".equals(statusOf("job-1002")) && "FAIL".equals(statusOf("job-1003")));
        await().atMost(Duration.ofSeconds(10)).until(() -> control().getJobLogLines().stream().anyMatch(line -> line.contains("failingJob fails")));
    }

    @Test
    void submitRejectsTheSameRunWhileItExecutesAndARunWhoseLockIsRefused() {
        assertThat(submit(call(1004, "slowJob")).isSubmitted()).isTrue();
        TaskSubmitResponse again = submit(call(1004, "slowJob"));
        assertThat(again.isSubmitted()).isFalse();
        // The exact rejection text is asserted, so changing the endpoint's message breaks this
        // test.
        assertThat(again.getDesc()).isEqualTo("Rejected,the previous task is executing");
        // Ends the slow run so it does not keep its thread; the wait only checks that some status
        // arrived.
        cancel(1004);
        await().atMost(Duration.ofSeconds(10)).until(() -> statusOf("job-1004") != null);

        // Pre-seeding the lock makes the control server refuse it, and the submit must then be
        // rejected before any context or status exists.
        control().getLocks().add("1005_1");
        assertThat(submit(call(1005, "okJob")).isSubmitted()).isFalse();
        assertThat(capture(1005).isFound()).isFalse();
        assertThat(statusOf("job-1005")).isNull();
    }

    @Test
    void captureAnswersWhatRunsAndItsStack() {
        assertThat(submit(call(1006, "slowJob")).isSubmitted()).isTrue();
        await().atMost(Duration.ofSeconds(10)).until(() -> capture(1006).getIoThread() != null);
        JobCaptureResponse response = capture(1006);
        assertThat(response.isFound()).isTrue();
        assertThat(response.getStartTime()).isPositive();
        assertThat(response.getIoThread()).startsWith("jobhub-job-io");
        assertThat(response.getIoStackList()).anyMatch(frame -> frame.contains("ClientTestApplication"));
        // Id -1 is never submitted, so capture misses, yet it still reports the node's task count,
        // positive here because run 1006 is still running.
        JobCaptureResponse unknown = capture(-1);
        assertThat(unknown.isFound()).isFalse();
        assertThat(unknown.getAllTaskCountInNode()).isPositive();
        cancel(1006);
    }

    @Test
    void cancelFlagsAndInterruptsTheRun() {
        assertThat(submit(call(1007, "slowJob")).isSubmitted()).isTrue();
        await().atMost(Duration.ofSeconds(10)).until(() -> capture(1007).getIoThread() != null);
        JobCancelResponse response = cancel(1007);
        // Checks found, success, desc, app and node in that order; node must equal this JVM's
        // ClientNode.UUID_STR.
        assertThat(response).extracting("found", "success", "desc", "app", "node").containsExactly(true, true, "done cancel", "sdk-test", ClientNode.UUID_STR);
        assertThat(response.getIoThreadName()).startsWith("jobhub-job-io");
        await().atMost(Duration.ofSeconds(10)).until(() -> ClientTestApplication.CANCELLED_SEEN.contains("job-1007") && statusOf("job-1007") != null);
        // Once the run has ended and its context is gone, another cancel finds nothing and answers
        // "cannot find task".
        await().atMost(Duration.ofSeconds(10)).until(() -> "cannot find task".equals(cancel(1007).getDesc()));
    }
}

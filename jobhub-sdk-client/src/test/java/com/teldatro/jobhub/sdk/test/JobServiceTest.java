/*
 * Calls JobService operations and the Feign APIs against the control server and checks what it
 * stored, read through control(). Create and update calls must reach the server's maps; the
 * doOnceOnDevice cases cover the status each listener outcome reports; register and create calls
 * check the uri each builds; and the transport cases check lock and done answers.
 */
package com.teldatro.jobhub.sdk.test;

import com.teldatro.jobhub.control.stub.ControlStubController;
import com.teldatro.jobhub.sdk.client.Client2ControlTransport;
import com.teldatro.jobhub.sdk.client.ControlNode;
import com.teldatro.jobhub.sdk.client.JobContext;
import com.teldatro.jobhub.sdk.client.JobHubJobApi;
import com.teldatro.jobhub.sdk.client.JobHubMgrApi;
import com.teldatro.jobhub.sdk.client.JobService;
import com.teldatro.jobhub.sdk.client.PerfTestService;
import com.teldatro.jobhub.sdk.model.CronTaskSaveRequest;
import com.teldatro.jobhub.sdk.model.DelayTaskBulkSaveRequest;
import com.teldatro.jobhub.sdk.model.DelayTaskSaveRequest;
import com.teldatro.jobhub.sdk.model.JobCreateRequest;
import com.teldatro.jobhub.sdk.model.JobStatus;
import com.teldatro.jobhub.sdk.model.JobUpdateRequest;
import com.teldatro.jobhub.sdk.model.TaskBulkCreateRequest;
import com.teldatro.jobhub.sdk.model.TaskCreateRequest;
import com.teldatro.jobhub.sdk.model.TaskGetRequest;
import com.teldatro.jobhub.sdk.model.TaskGetResponse;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatCancelRequest;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatRequest;
import com.teldatro.jobhub.sdk.model.TaskIfDoneRequest;
import com.teldatro.jobhub.sdk.model.TaskLogPutRequest;
import com.teldatro.jobhub.sdk.model.TaskMetaGetRequest;
import com.teldatro.jobhub.sdk.model.TaskUpdateRequest;
import com.teldatro.jobhub.sdk.model.internal.TaskLockRequest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

class JobServiceTest extends ControlStubTestBase {

    @Autowired
    JobService jobService;
    @Autowired
    PerfTestService perfTestService;
    @Autowired
    JobHubMgrApi jobHubMgrApi;
    @Autowired
    JobHubJobApi jobHubJobApi;
    @Autowired
    ControlNode controlNode;
    @Autowired
    Client2ControlTransport client2ControlTransport;

    /**
     * Creates a task of type test whose job id is job-of- plus the desc, so a test can later find
     * the record by its desc.
     */
    private String createTask(String desc) {
        TaskCreateRequest request = new TaskCreateRequest();
        request.setType("test");
        request.setJobId("job-of-" + desc);
        request.setDesc(desc);
        return jobService.taskCreate(request).getId();
    }

    @Test
    void recordsReachTheServer() {
        JobCreateRequest jobCreateRequest = new JobCreateRequest();
        jobCreateRequest.setType("test");
        jobCreateRequest.setJsonStr("{\"k\":1}");
        String jobId = jobService.jobCreate(jobCreateRequest).getId();
        JobUpdateRequest jobUpdateRequest = new JobUpdateRequest();
        jobUpdateRequest.setId(jobId);
        jobUpdateRequest.setStatus(JobStatus.RUNNING.name());
        assertThat(jobService.jobUpdate(jobUpdateRequest).isSuccess()).isTrue();
        // The update set only the status; type and payload must still be those of the create.
        assertThat(control().getJobs().get(jobId)).extracting("type", "jsonStr", "status").containsExactly("test", "{\"k\":1}", "RUNNING");

        String taskId = createTask("records");
        TaskUpdateRequest taskUpdateRequest = new TaskUpdateRequest();
        taskUpdateRequest.setId(taskId);
        taskUpdateRequest.setStatus(JobStatus.SUCCESS.name());
        // A retry count of 2 set here is read back through taskGet, showing the update reached the
        // stored task.
        taskUpdateRequest.setRetryCount(2);
        assertThat(jobService.taskUpdate(taskUpdateRequest).isSuccess()).isTrue();
        TaskLogPutRequest taskLogPutRequest = new TaskLogPutRequest();
        taskLogPutRequest.setTaskId(taskId);
        taskLogPutRequest.setContentList(List.of("line one"));
        assertThat(jobService.taskLog(taskLogPutRequest).isSuccess()).isTrue();
        TaskGetRequest taskGetRequest = new TaskGetRequest();
        taskGetRequest.setId(taskId);
        TaskGetResponse.Task task = jobService.taskGet(taskGetRequest).getTask();
        assertThat(task.getJobId()).isEqualTo("job-of-records");
        assertThat(task.getRetryCount()).isEqualTo(2);
        // Lines sent through taskLog are stored exactly as sent, with no prefix, unlike the lines
        // of doOnceOnDevice.
        assertThat(control().getTasks().get(taskId).getLogs()).containsExactly("line one");

        TaskBulkCreateRequest bulk = new TaskBulkCreateRequest();
        bulk.setTaskCreateRequestList(List.of(new TaskCreateRequest(), new TaskCreateRequest()));
        // Empty create requests are accepted: two in, two entries in the success map.
        assertThat(jobService.taskBulkCreate(bulk).getSuccessMap()).hasSize(2);
    }

    @Test
    void taskMetaGetGivesTheTopicOfTheTypeOrNull() {
        TaskMetaGetRequest request = new TaskMetaGetRequest();
        request.setType("onOffCheckTask");
        // The topic is jobhub-task- followed by the type; an unknown type gives a null response,
        // not a response with a null topic.
        assertThat(jobService.taskMetaGet(request).getTopic()).isEqualTo("jobhub-task-onOffCheckTask");
        request.setType("noSuchType");
        assertThat(jobService.taskMetaGet(request)).isNull();
    }

    private ControlStubController.TaskRecord taskOf(String desc) {
        // Takes the first task whose create request had the given desc and throws if none, so each
        // test uses a distinct desc.
        return control().getTasks().values().stream().filter(r -> desc.equals(r.getCreate().getDesc())).findFirst().orElseThrow();
    }

    @Test
    void doOnceOnDeviceReportsCompletedWithItsLog() {
        // The cast picks the TaskListener overload; the desc "once" is what taskOf looks up
        // afterwards.
        jobService.doOnceOnDevice(1, 2, 3, 4, "test", "{}", "once", "job-1", (JobService.TaskListener) context -> {
            context.appendLog("talked to the device");
            context.completedDesc("done well");
        });
        ControlStubController.TaskRecord record = taskOf("once");
        // A listener that returns normally without setting a status leaves COMPLETED, and its
        // completedDesc travels in the update.
        assertThat(record.getStatus()).isEqualTo("COMPLETED");
        assertThat(record.getUpdate().getCompletedDesc()).isEqualTo("done well");
        // The stored line gets a prefix ending in " > " before the appended text.
        assertThat(record.getLogs()).singleElement().asString().endsWith(" > talked to the device");
    }

    @Test
    void doOnceOnDeviceKeepsTheStatusTheListenerSetsAndItsResult() {
        String result = jobService.doOnceOnDevice(1, 2, 3, 4, "test", "{}", "call", "job-1", (JobService.TaskCallListener<String>) context -> {
            // A status the listener sets wins over the default COMPLETED, and the listener's
            // return value is handed back to the caller.
            context.status(JobStatus.SUCCESS);
            return "answer";
        });
        assertThat(result).isEqualTo("answer");
        assertThat(taskOf("call").getStatus()).isEqualTo("SUCCESS");
    }

    @Test
    void doOnceOnDeviceReportsFailAndRethrows() {
        // The listener's exception reaches the caller with its message unchanged, while the task
        // is still marked FAIL and the line logged before the throw is kept.
        assertThatThrownBy(() -> jobService.doOnceOnDevice(1, 2, 3, 4, "test", "{}", "throws", "job-1", (JobService.TaskListener) context -> {
            context.appendLog("before the fault");
            throw new IllegalStateException("device is gone");
        })).hasMessage("device is gone");
        ControlStubController.TaskRecord record = taskOf("throws");
        assertThat(record.getStatus()).isEqualTo("FAIL");
        assertThat(record.getLogs()).hasSize(1);
    }

    @Test
    void doOnceOnDeviceSendsNoStatusWhenManagedManually() {
        jobService.doOnceOnDevice(1, 2, 3, 4, "test", "{}", "manual", "job-1", (JobService.TaskListener) context -> {
            context.statusManageManually();
            context.appendLog("status is mine");
        });
        ControlStubController.TaskRecord record = taskOf("manual");
        // With manual status management no update request is sent at all, yet log lines still are.
        assertThat(record.getUpdate()).isNull();
        assertThat(record.getLogs()).hasSize(1);
    }

    @Test
    void registerSavesTheBeanUriAndGivesNullWhenTheSaveFails() {
        Long cronId = jobService.cronTaskRegister("cron", "someBean", "0 * * * * ?");
        assertThat(((CronTaskSaveRequest) control().getCronTasks().get(cronId).getRequest()).getUri()).isEqualTo("bean://sdk-test/someBean");
        Long delayId = jobService.delayTaskRegister("delay", "otherBean", "{}", 1000L, 1, 7);
        DelayTaskSaveRequest delay = (DelayTaskSaveRequest) control().getDelayTasks().get(delayId).getRequest();
        // For delayTaskRegister, 1000 becomes triggerTimeMs and 7 becomes createBy; the 1 is not
        // checked here.
        assertThat(delay).extracting("uri", "createBy", "triggerTimeMs").containsExactly("bean://sdk-test/otherBean", 7, 1000L);
        // A null cron expression makes the save fail, and register then returns null instead of
        // throwing.
        assertThat(jobService.cronTaskRegister("cron", "someBean", null)).isNull();
    }

    @Test
    void createCronAndDelayTasksWithBeanAndKafkaUris() {
        Long cron = jobService.cronTaskCreate("c1", "b1", "0 * * * * ?", "{}", 5, "test", "desc", 99L);
        assertThat((CronTaskSaveRequest) control().getCronTasks().get(cron).getRequest())
                .extracting("uri", "endTimeMs", "modifyBy").containsExactly("bean://sdk-test/b1", 99L, 5);
        Long cronViaKafka = jobService.cronTaskCreateViaKafka("c2", "b2", "0 * * * * ?", "{}", 5, "test", "desc", 77L, "topic-a", "key-a");
        assertThat((CronTaskSaveRequest) control().getCronTasks().get(cronViaKafka).getRequest())
                .extracting("uri", "endTimeMs").containsExactly("kafka://topic-a/key-a/b2", 77L);
        Long delay = jobService.delayTaskCreate("d1", "b3", "{}", 5000L, 2, 5, "test", "desc");
        assertThat((DelayTaskSaveRequest) control().getDelayTasks().get(delay).getRequest())
                .extracting("uri", "module", "modifyBy").containsExactly("bean://sdk-test/b3", "test", -1);
        Long delayViaKafka = jobService.delayTaskCreateViaKafka("d2", "b4", "{}", 5000L, 2, 5, "test", "desc", "topic-b", "key-b");
        assertThat(((DelayTaskSaveRequest) control().getDelayTasks().get(delayViaKafka).getRequest()).getUri()).isEqualTo("kafka://topic-b/key-b/b4");
    }

    @Test
    void cancelDelayAndCronTasks() {
        Long delay = jobService.delayTaskRegister("delay", "b", "{}", 1000L, 1, 1);
        assertThat(jobService.cancelDelayTask(delay)).isTrue();
        // A second cancel of the same delay task returns false, and the stored status stays
        // CANCEL.
        assertThat(jobService.cancelDelayTask(delay, "uuid")).isFalse();
        assertThat(control().getDelayTasks().get(delay).getStatus()).isEqualTo("CANCEL");
        assertThat(jobService.cancelCronTask(jobService.cronTaskRegister("cron", "b", "0 * * * * ?"))).isTrue();
        // Each cancelCronTask overload gets a freshly registered cron id, so all three succeed.
        assertThat(jobService.cancelCronTask(jobService.cronTaskRegister("cron", "b", "0 * * * * ?"), "uuid")).isTrue();
        assertThat(jobService.cancelCronTask(jobService.cronTaskRegister("cron", "b", "0 * * * * ?"), "uuid", "reason")).isTrue();
        // An id the server never issued, -1, gives false rather than an exception.
        assertThat(jobService.cancelCronTask(-1L)).isFalse();
    }

    @Test
    void mockContextsForAnApplicationsTests() {
        TaskGetResponse.Task task = new TaskGetResponse.Task();
        JobService.TaskContext taskContext = jobService.mockTaskContext(task);
        taskContext.jobLog().log("dropped");
        taskContext.addRetryCount();
        assertThat(taskContext.isCancelled()).isFalse();
        // The mocked context acts on the Task passed in: one addRetryCount leaves its count at 1,
        // and it reports not cancelled.
        assertThat(task.getRetryCount()).isEqualTo(1);

        JobContext jobContext = jobService.mockJobContext("mocked", "bean://x/y", "{\"m\":1}", null);
        // Without a jobIdInES, mockJobContext creates a job of type mockJobContext on the server
        // with the given args and uses that job's id; with one, as the next line shows, the given
        // id is used as is.
        assertThat(control().getJobs().get(jobContext.jobIdInES())).extracting("type", "jsonStr").containsExactly("mockJobContext", "{\"m\":1}");
        assertThat(jobService.mockJobContext("mocked", "bean://x/y", "{}", "given").jobIdInES()).isEqualTo("given");
    }

    @Test
    void bulkSaveDelayTask() {
        DelayTaskBulkSaveRequest request = new DelayTaskBulkSaveRequest();
        request.setDelayTaskSaveRequestList(List.of(new DelayTaskSaveRequest(), new DelayTaskSaveRequest()));
        // The success map is keyed by position in the request list, 0 and 1, and its values are
        // delay task ids the server holds.
        Map<Integer, Long> ids = perfTestService.bulkSaveDelayTask(request).getSuccessMap();
        assertThat(ids).hasSize(2);
        assertThat(control().getDelayTasks()).containsKeys(ids.get(0), ids.get(1));
    }

    @Test
    void mgrAndJobApiCallsBringTheServersAnswer() {
        // jobTypeList returns untyped data, cast to a list; the server must list at least the test
        // and captureTask types.
        assertThat((List<Object>) jobHubMgrApi.jobTypeList(Map.of()).getData()).contains("test", "captureTask");
        JobCreateRequest jobCreateRequest = new JobCreateRequest();
        jobCreateRequest.setDesc("searched");
        String jobId = jobService.jobCreate(jobCreateRequest).getId();
        assertThat(jobHubMgrApi.jobSearch(Map.of()).getData().toString()).contains(jobId);
        assertThat(jobHubJobApi.jobGet(jobId).getDesc()).isEqualTo("searched");
        String taskId = createTask("retried");
        assertThat(jobHubMgrApi.taskSearch(Map.of()).getData().toString()).contains(taskId);
        // taskRetry takes the id in a plain map and raises the stored task's retry count to 1.
        assertThat(jobHubMgrApi.taskRetry(Map.of("id", taskId)).isSuccess()).isTrue();
        assertThat(control().getTasks().get(taskId).getTask().getRetryCount()).isEqualTo(1);

        TaskHeartbeatCancelRequest cancelRequest = new TaskHeartbeatCancelRequest();
        cancelRequest.setTaskIdInES(taskId);
        assertThat(jobHubJobApi.heartbeatStatCancel(cancelRequest).isSuccess()).isTrue();
        TaskHeartbeatRequest heartbeat = new TaskHeartbeatRequest();
        heartbeat.setTaskIdInES(taskId);
        // After the heartbeat cancel, a heartbeat for the same task answers with that task id as
        // cancelled.
        assertThat(jobHubJobApi.heartbeatStat(heartbeat).getCancelledTaskIdInES()).isEqualTo(taskId);
    }

    @Test
    void restClientFollowsTheControlConfigAnswer() {
        // Transport calls go to the discovered control node, so the test waits until its port is
        // the control server's.
        await().atMost(Duration.ofSeconds(15)).until(() -> controlNode.port() == controlPort());
        TaskLockRequest lock = new TaskLockRequest();
        lock.setCronTaskId(500);
        lock.setCronTaskHistoryId(1);
        assertThat(client2ControlTransport.lockClient(lock).isSuccess()).isTrue();
        // The lock for 500 and history 1 succeeds once; the same request again is refused.
        assertThat(client2ControlTransport.lockClient(lock).isSuccess()).isFalse();

        String taskId = createTask("done");
        TaskIfDoneRequest ifDone = new TaskIfDoneRequest();
        ifDone.setTaskIdInES(taskId);
        // A freshly created task is not done; after a FAIL status update, taskIfDone reports it
        // done, so a failure counts as finished.
        assertThat(client2ControlTransport.taskIfDone(ifDone).isDone()).isFalse();
        TaskUpdateRequest update = new TaskUpdateRequest();
        update.setId(taskId);
        update.setStatus(JobStatus.FAIL.name());
        jobService.taskUpdate(update);
        assertThat(client2ControlTransport.taskIfDone(ifDone).isDone()).isTrue();
    }
}

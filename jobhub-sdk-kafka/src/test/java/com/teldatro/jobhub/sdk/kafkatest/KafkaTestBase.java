/*
 * Shares one Spring Boot context across the Kafka tests: the SDK client app, the control server
 * base and the test beans. recordingTask and kafkaJob both go through run, which writes start
 * time, thread and end time into the static maps. Task runs are keyed by task id and job runs by
 * args, so tests can order runs and find their threads. Helpers create task records through
 * taskCreate, read ids and statuses back, and build runner configs.
 */
package com.teldatro.jobhub.sdk.kafkatest;

import com.teldatro.jobhub.sdk.client.JobService;
import com.teldatro.jobhub.sdk.client.JobTaskListener;
import com.teldatro.jobhub.sdk.model.JobStatus;
import com.teldatro.jobhub.sdk.model.TaskCreateRequest;
import com.teldatro.jobhub.sdk.model.TaskGetResponse;
import com.teldatro.jobhub.sdk.test.ClientTestApplication;
import com.teldatro.jobhub.sdk.test.ControlStubTestBase;
import com.teldatro.kernel.shared.JSONAccessor;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.KafkaTemplate;

import static org.awaitility.Awaitility.await;

/**
 * The one context of the Kafka tests: the SDK with its Kafka part, and the beans that tasks and jobs run.
 */
@SpringBootTest(classes = {ClientTestApplication.class, KafkaTestBase.Beans.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.application.name=sdk-test")
abstract class KafkaTestBase extends ControlStubTestBase {

    /**
     * When each run of the beans below started and ended, and its thread, by task id or job args.
     */
    static final Map<String, Long> STARTS = new ConcurrentHashMap<>();
    static final Map<String, Long> ENDS = new ConcurrentHashMap<>();
    static final Map<String, Thread> THREADS = new ConcurrentHashMap<>();

    @Autowired
    JobService jobService;
    @Autowired
    KafkaTemplate<String, String> kafkaTemplate;

    @Configuration
    static class Beans {

        /**
         * jsonStr "cancel" waits until cancelled, "slow" takes 3 s.
         */
        @Bean
        JobService.TaskListener recordingTask() {
            // Runs are keyed by task id, and the behaviour is chosen by jsonStr.
            return context -> run(context.task().getId(), context.task().getJsonStr(), () -> {
                if ("cancel".equals(context.task().getJsonStr())) {
                    // Waits up to 30 s for the heartbeat answer to cancel the task; after CANCEL
                    // is set, the retry count and log line still follow.
                    await().atMost(Duration.ofSeconds(30)).until(context::isCancelled);
                    context.status(JobStatus.CANCEL);
                }
                context.addRetryCount();
                context.appendLog("ran " + context.task().getJsonStr());
            });
        }

        /**
         * args "slow" takes 3 s, "boom" throws.
         */
        @Bean
        JobTaskListener kafkaJob() {
            // Runs are keyed by args, so each job test uses distinct args to keep its entries in
            // STARTS, ENDS and THREADS apart.
            return (context, jobLog) -> run(context.args(), context.args(), () -> {
                if ("boom".equals(context.args())) {
                    // The exception passes through run, whose finally still records ENDS, and the
                    // job is then reported as FAIL.
                    throw new IllegalStateException("boom");
                }
                jobLog.log("job ran " + context.args());
            });
        }

        @Bean
        HeavyTask heavyTask() {
            return new HeavyTask();
        }

        /**
         * STARTS and THREADS are written before the 3 s sleep for "slow", so tests see a slow run
         * as started while it sleeps. An interrupt during the sleep is rethrown unchecked, and
         * ENDS is written even when the body throws.
         */
        private static void run(String key, String what, Runnable body) {
            STARTS.put(key, System.currentTimeMillis());
            THREADS.put(key, Thread.currentThread());
            try {
                if ("slow".equals(what)) {
                    Thread.sleep(3000);
                }
                body.run();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            } finally {
                ENDS.put(key, System.currentTimeMillis());
            }
        }
    }

    /**
     * A task created at the stand-in, as the Task record the server would put on the topic.
     */
    String taskRecord(String jsonStr) {
        // Creates the task through jobService so the control side stores it. The Task stored there
        // is then formatted as the JSON record to send.
        TaskCreateRequest request = new TaskCreateRequest();
        request.setJobId("job-kafka");
        request.setJsonStr(jsonStr);
        TaskGetResponse.Task task = control().getTasks().get(jobService.taskCreate(request).getId()).getTask();
        return JSONAccessor.impl().format(task);
    }

    static String idOf(String taskRecord) {
        return JSONAccessor.impl().read(taskRecord, TaskGetResponse.Task.class).getId();
    }

    static String statusOf(String taskId) {
        return control().getTasks().get(taskId).getStatus();
    }

    // Every test config reads from the earliest offset and uses a 500 ms handoff timeout.
    static JobService.TaskListenerRunnerProviderConfig config(boolean ignoreTaskIfDone, boolean handoff) {
        JobService.TaskListenerRunnerProviderConfig config = new JobService.TaskListenerRunnerProviderConfig();
        config.setOffsetReset("earliest");
        config.setIgnoreTaskIfDone(ignoreTaskIfDone);
        config.setHandoff(handoff);
        config.setHandoffTimeoutMs(500);
        return config;
    }
}

package com.teldatro.jobhub.example;

import com.teldatro.jobhub.sdk.client.JobClientActive;
import com.teldatro.jobhub.sdk.client.JobService;
import com.teldatro.jobhub.sdk.client.JobTaskListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.context.annotation.Bean;

/**
 * A host application of the SDK: it loads the SDK and holds the beans that jobs run.
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * This application's own registration, as a discovery client such as Nacos's would give it.
     */
    @Bean
    public ServiceInstance serviceInstance(@Value("${spring.application.name}") String app, @Value("${server.port}") int port) {
        return new DefaultServiceInstance(app + "-" + port, app, "localhost", port, false);
    }

    /**
     * Run by a job whose uri is bean://jobhub-example/exampleJob; args that are a number of
     * seconds make it run that long, or until the run is cancelled.
     */
    @Bean
    public JobTaskListener exampleJob() {
        return (context, jobLog) -> {
            String line = "exampleJob runs " + context.name() + " with args " + context.args();
            log.info(line);
            jobLog.log(line);
            int seconds = context.args() != null && context.args().matches("\\d+") ? Integer.parseInt(context.args()) : 0;
            try {
                for (int i = 0; i < seconds * 10 && !context.isCancelled(); i++) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException("exampleJob is interrupted", e);
            }
            jobLog.log("exampleJob ends, cancelled: " + context.isCancelled());
        };
    }

    /**
     * Run by each Task record on jobhub-task-test, the topic of the task type test.
     */
    @Bean
    public JobService.TaskListener exampleTask() {
        return context -> {
            String line = "exampleTask runs task " + context.task().getId() + " with " + context.task().getJsonStr();
            log.info(line);
            context.appendLog(line);
        };
    }

    /**
     * At start: hosts the tasks of type test, and runs the jobs on the topic jobhub-job-example,
     * whose uri is kafka://jobhub-job-example/{partKey}/exampleJob.
     */
    @Bean
    @JobClientActive
    public ApplicationRunner kafkaListeners(JobService jobService, JobService.JobListenerKafkaRunnerProvider jobListenerKafkaRunnerProvider) {
        return args -> {
            jobService.registerDataFlowKafkaListener("test", "exampleTask", "jobhub-example", 0L, new JobService.TaskListenerRunnerProviderConfig());
            jobListenerKafkaRunnerProvider.start("jobhub-job-example", "exampleJob", new JobService.JobListenerRunnerKafkaConfig());
        };
    }
}

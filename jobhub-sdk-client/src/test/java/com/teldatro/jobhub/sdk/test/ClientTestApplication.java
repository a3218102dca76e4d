/*
 * Test host application giving the SDK a fixed service instance, a context registry that holds
 * back one run's add, and three job beans that succeed, throw, or spin until cancelled.
 */
package com.teldatro.jobhub.sdk.test;

import com.teldatro.jobhub.sdk.client.JobInnerContext;
import com.teldatro.jobhub.sdk.client.JobInnerContextMgr;
import com.teldatro.jobhub.sdk.client.JobInnerContextMgrImpl;
import com.teldatro.jobhub.sdk.client.JobTaskListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

/**
 * The host application of the tests.
 */
@SpringBootApplication
public class ClientTestApplication {

    /**
     * The jobIdInES of each run that slowJob saw cancelled.
     */
    public static final Set<String> CANCELLED_SEEN = ConcurrentHashMap.newKeySet();

    @Bean
    public ServiceInstance serviceInstance() {
        return new DefaultServiceInstance("sdk-test-1", "sdk-test", "localhost", 0, false);
    }

    /**
     * Adds the context of run 1008 only once the run removed it, or after 2 s.
     */
    @Bean
    @Primary
    public JobInnerContextMgr lateAddingContextMgr() {
        // Latch counted down by a remove of run 1008; add for that run waits on it, so the run can
        // end and remove its context before that context is added.
        CountDownLatch removed = new CountDownLatch(1);
        return new JobInnerContextMgrImpl() {
            @Override
            public boolean add(long jobId, long taskId, JobInnerContext jobInnerContext) {
                if (jobId == 1008) {
                    try {
                        // The await result is ignored: with no remove within 2 s, the add goes
                        // ahead anyway.
                        removed.await(2, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, then still adds, so an interrupted wait
                        // does not drop the context.
                        Thread.currentThread().interrupt();
                    }
                }
                return super.add(jobId, taskId, jobInnerContext);
            }

            @Override
            public boolean remove(long jobId, long taskId) {
                if (jobId == 1008) {
                    removed.countDown();
                }
                return super.remove(jobId, taskId);
            }
        };
    }

    @Bean
    public JobTaskListener okJob() {
        // Writes name, args, uuid and trigger time so a test can match the exact line that reaches
        // the control server.
        return (context, log) -> log.log("okJob ran " + context.name() + " " + context.args() + " " + context.uuid() + " " + context.triggerTimeMs());
    }

    @Bean
    public JobTaskListener failingJob() {
        return (context, log) -> {
            throw new IllegalStateException("failingJob fails");
        };
    }

    /**
     * Runs until its run is cancelled.
     */
    @Bean
    public JobTaskListener slowJob() {
        return (context, log) -> {
            try {
                // Polls the flag every 20 ms; a cancel that interrupts the sleep leaves through
                // the catch, and the finally still records the run if the flag is set.
                while (!context.isCancelled()) {
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException("interrupted", e);
            } finally {
                if (context.isCancelled()) {
                    CANCELLED_SEEN.add(context.jobIdInES());
                }
            }
        };
    }
}

/*
 * Exposes HTTP endpoints that run, inspect and cancel scheduled job executions on this client
 * process. submit takes a per-task lock, rejects a task whose context is still registered, and
 * asks the control node for a lock. It then registers a JobContextImpl in jobInnerContextMgr and
 * hands the work to a shared bounded thread pool. The pooled task runs delayTaskExecutor, reports
 * SUCCESS or FAIL through jobService.jobUpdate, then unregisters the context and closes its job
 * log. capture and cancel find the same context by cronTaskId and cronTaskHistoryId and read the
 * thread and Future that submit and the task stored on it.
 */
package com.teldatro.jobhub.sdk.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.teldatro.jobhub.sdk.model.JobCancelRequest;
import com.teldatro.jobhub.sdk.model.JobCancelResponse;
import com.teldatro.jobhub.sdk.model.JobCaptureRequest;
import com.teldatro.jobhub.sdk.model.JobCaptureResponse;
import com.teldatro.jobhub.sdk.model.JobStatus;
import com.teldatro.jobhub.sdk.model.JobUpdateRequest;
import com.teldatro.jobhub.sdk.model.JobUpdateResponse;
import com.teldatro.jobhub.sdk.model.internal.TaskLockRequest;
import com.teldatro.jobhub.sdk.model.internal.TaskLockResponse;
import com.teldatro.jobhub.sdk.model.internal.TaskSubmitResponse;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vclient.ClientNode;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("com.teldatro.jobhub.sdk.client.JobEndpoint")
@JobClientActive
@RequestMapping("/feign/jobhub-job/processing")
public class JobEndpoint {

    private static final Logger log = LoggerFactory.getLogger(JobEndpoint.class);

    @Autowired
    private DelayTaskExecutor delayTaskExecutor;

    @Autowired
    private Client2ControlTransport client2ControlTransport;

    @Autowired
    private JobService jobService;

    /**
     * With 8 processors and JOBHUB_JOB_IO unset, core is max(min(16,64),0)=16 and maximum is
     * max(max(16,1024),0)=1024. Core can never exceed maximum, because min(2n,64) is at most 64
     * and the property value is included in both. With a queue of capacity 1, tasks beyond the
     * busy core threads queue one deep and then grow the pool toward the maximum. Past that,
     * AbortPolicy makes submit throw RejectedExecutionException. A non-numeric property value
     * fails class initialisation with NumberFormatException.
     */
    private static final ExecutorService jobExecutor = new ThreadPoolExecutor(Math.max(Math.min(Runtime.getRuntime().availableProcessors() * 2, 64), Integer.parseInt(System.getProperty("JOBHUB_JOB_IO", "0"))), Math.max(Math.max(Runtime.getRuntime().availableProcessors() * 2, 1024), Integer.parseInt(System.getProperty("JOBHUB_JOB_IO", "0"))), 10 * 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(1), Util.newThreadFactory("jobhub-job-io"), new ThreadPoolExecutor.AbortPolicy());

    /**
     * Registry keyed by the two task ids and shared by submit, capture and cancel; an entry here
     * is what marks a task as running on this node.
     */
    @Autowired
    JobInnerContextMgr jobInnerContextMgr;

    @Autowired
    private ClientNodeProvider clientNodeProvider;

    /**
     * <p>submit(提交任务)</p>
     ******************************************************************************<br>
     ******************************************************************************<br>
     *  - [1] 触发的任务，不一定都能得到执行。<br>
     *  <br>
     *  - [2] 任务被重复触发时，存在多个相同任务，任意时刻只能有一个任务在执行，<br>
     *   -       除此之外的任务，会因为加锁失败而结束，不会执行真正业务。 <br>
     *   <br>
     *  - [3] 之前的任务还没执行完，又来了新的任务时，后来的任务拒绝执行。<br>
     *   <br>
     * @param taskSubmitRequest 提交的任务
     * @return 是否已提交
     *
     * @see org.springframework.web.bind.annotation.RequestMapping
     * @see org.springframework.web.bind.annotation.ResponseBody
     ******************************************************************************<br>
     */

    @RequestMapping("/submit")
    @ResponseBody
    public TaskSubmitResponse submit(@RequestBody JobHttpCall taskSubmitRequest) {

        long cronTaskId = taskSubmitRequest.getCronTaskId();
        long cronTaskHistoryId = taskSubmitRequest.getCronTaskHistoryId();
        // jobIdInES and docIndexName are read here so the pooled task can address its final status
        // update.
        String jobIdInES = taskSubmitRequest.getJobIdInES();
        String docIndexName = taskSubmitRequest.getDocIndexName();

        // The same id pair always yields the same taskKey, which serves as the lock key, the MDC
        // trace and request id, and the key of both job logs.
        String taskKey = "task_" + jobInnerContextMgr.key(cronTaskId, cronTaskHistoryId);
        MDC.put("traceId", taskKey);
        MDC.put("requestId", taskKey);

        log.info("receive a new task, we can do it???: " + JSONAccessor.impl().format(taskSubmitRequest));
        // The response starts as not submitted and is final because the anonymous callable mutates
        // it; only a task the executor accepted flips it to true.
        final TaskSubmitResponse taskSubmitResponse = new TaskSubmitResponse();
        taskSubmitResponse.setSubmitted(false);
        // Collects the acceptance-phase log for the control node; this method closes it, while the
        // task's own jobLog is closed by the pooled task.
        JobLog logBeforeSubmitted = new JobLogImpl(client2ControlTransport, taskKey, cronTaskHistoryId);
        Util.logLink("receive a new task, we can do it???: " + JSONAccessor.impl().format(taskSubmitRequest)).log(logBeforeSubmitted::log);

        try {

            // 重要,防止重复提交
            Util.lock(taskKey, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    // 只在进程内部短暂加锁, 同一任务正在执行时拒绝新的任务

                    if ( jobInnerContextMgr.exists(cronTaskId, cronTaskHistoryId) ) {

                        taskSubmitResponse.setSubmitted(false);
                        taskSubmitResponse.setDesc("Rejected,the previous task is executing");

                        Util.logLink("Rejected,the previous task is executing").log(log::info).log(logBeforeSubmitted::log);

                        // Throwing leaves the callable; the outer catch logs it and the method
                        // still returns the response with submitted false and this desc.
                        throw new IllegalStateException("the previous task is executing, reject the task: " + JSONAccessor.impl().format(taskSubmitRequest));

                    }

                    // 向控制节点加锁
                    // 加不上锁,说明该任务已经在别处被加锁了

                    TaskLockRequest taskLockRequest = new TaskLockRequest();
                    taskLockRequest.setCronTaskId(cronTaskId);
                    taskLockRequest.setCronTaskHistoryId(cronTaskHistoryId);
                    // Identifies this process as the lock holder to the control node.
                    taskLockRequest.setNode(ClientNode.UUID_STR);

                    TaskLockResponse taskLockResponse = client2ControlTransport.lockClient(taskLockRequest);
                    // A null response is treated the same as a refused lock.
                    if ( taskLockResponse != null && taskLockResponse.isSuccess() ) {
                        JobLog jobLog = new JobLogImpl(client2ControlTransport, taskKey, cronTaskHistoryId);

                        JobContextImpl jobContext = new JobContextImpl(taskSubmitRequest, jobService);
                        jobContext.setCronTaskId(cronTaskId);
                        jobContext.setCronTaskHistoryId(cronTaskHistoryId);

                        // The context becomes visible to exists, capture and cancel here, before
                        // the task is on the executor, so the task's own removal always comes
                        // after it. The check at the top of the callable and this add both sit
                        // inside the same Util.lock call, and they must stay there together.
                        jobInnerContextMgr.add(cronTaskId, cronTaskHistoryId, jobContext);

                        try {

                            // Util.catchRunnable wraps the work before it is handed to the pool; a
                            // saturated pool throws from this submit call rather than blocking.
                            Future<?> future = jobExecutor.submit(Util.catchRunnable(() -> {

                                // Recorded so capture can dump this thread's stack; until this
                                // runs, cancel answers "cannot find io thread".
                                jobContext.setIoThread(Thread.currentThread());

                                JobUpdateRequest jobUpdateRequest = new JobUpdateRequest();
                                jobUpdateRequest.setDocIndexName(docIndexName);
                                jobUpdateRequest.setId(jobIdInES);
                                // COMPLETED is only the default: it becomes SUCCESS when execute
                                // returns and FAIL on any Exception. Only a non-Exception
                                // Throwable, such as an Error, reaches the finally with COMPLETED
                                // still set.
                                jobUpdateRequest.setStatus(JobStatus.COMPLETED.name());

                                try {

                                    delayTaskExecutor.execute(jobContext, jobLog);

                                    // 收到成功
                                    jobUpdateRequest.setStatus(JobStatus.SUCCESS.name());

                                } catch (Exception execError) {

                                    // 收到异常
                                    jobUpdateRequest.setStatus(JobStatus.FAIL.name());
                                    log.error(execError.getMessage(), execError);

                                    jobLog.flush();
                                    Util.errorStackList(execError).forEach(jobLog::log);
                                    jobLog.flush();

                                } finally {

                                    // A failed status update is only logged, so the context
                                    // removal and log close below still happen.
                                    try {

                                        // 提交结果
                                        JobUpdateResponse jobUpdateResponse = jobService.jobUpdate(jobUpdateRequest);

                                        Util.logLink(taskKey + " > jobUpdateResponse: " + JSONAccessor.impl().format(jobUpdateResponse))
                                                .log(log::info)
                                                .log(jobLog::log)
                                        ;

                                    } catch (Exception finallyError) {

                                        log.error(finallyError.getMessage(), finallyError);

                                    }

                                    // Removal comes after the result is reported, so capture and a
                                    // resubmit of the same ids still see the task as running until
                                    // then. Because it sits in finally, every completed run frees
                                    // its ids for a later submit.
                                    jobInnerContextMgr.remove(cronTaskId, cronTaskHistoryId);

                                    // 任务结束
                                    try {

                                        Util.logLink(taskKey + " > completed: " + Util.formatTime(LocalDateTime.now())).log(log::info).log(jobLog::log);
                                        jobLog.flush();
                                        jobLog.close();

                                    } catch (Exception finallyError) {

                                        log.error(finallyError.getMessage(), finallyError);

                                    }

                                }

                            }));

                            // The Future is stored only after submit returns, and the task may
                            // already be running. In that window cancel sees an io thread but no
                            // future and answers "cannot find future".
                            jobContext.setFuture(future);

                            Util.logLink("OK, the task is scheduled: " + taskKey).log(log::info).log(logBeforeSubmitted::log);

                            taskSubmitResponse.setSubmitted(true);

                        } catch (RejectedExecutionException re) {

                            // The context was registered but no task will run to remove it;
                            // leaving it would make every later submit for these ids fail as still
                            // executing.
                            jobInnerContextMgr.remove(cronTaskId, cronTaskHistoryId);
                            taskSubmitResponse.setSubmitted(false);
                            taskSubmitResponse.setDesc("Rejected, resource is unavailable ");

                            Util.logLink("Rejected, resource is unavailable ").log(log::info).log(logBeforeSubmitted::log);

                            // Rethrown to leave the callable, so the outer catch logs it; desc is
                            // already set for the caller.
                            throw Util.convert2RuntimeException(re);

                        }

                    } else {

                        Util.logLink("cannot get lock: " + JSONAccessor.impl().format(taskLockRequest)).log(log::info).log(logBeforeSubmitted::log);

                        // This path sets no desc; the caller sees only submitted false.
                        throw new IllegalStateException("cannot get lock: " + JSONAccessor.impl().format(taskLockRequest));
                    }


                    return null;
                }
            }, 15, TimeUnit.SECONDS);

        } catch (Exception submitError) {

            // Anything thrown by the Util.lock call lands here and is logged, including the
            // rejections above. Nothing is rethrown, so the HTTP caller always gets a normal
            // response.
            log.error(submitError.getMessage(), submitError);
            logBeforeSubmitted.flush();
            Util.errorStackList(submitError).forEach(logBeforeSubmitted::log);
            logBeforeSubmitted.flush();

        } finally {

            try {

                // 接收任务了，输出提醒日志
                logBeforeSubmitted.close();

            } catch (Exception ex) {

                log.error(ex.getMessage(), ex);

            } finally {

                // MDC values are per thread; removing them keeps this task's ids off later
                // requests handled by the same request thread.
                MDC.remove("traceId");
                MDC.remove("requestId");

            }

        }


        return taskSubmitResponse;

    }

    @OnlyPrivate
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class JobContextImpl implements JobContext, JobInnerContext {

        final JobHttpCall taskSubmitRequest;
        final JobService jobService;
        private long cronTaskId;
        private long cronTaskHistoryId;
        private Future<?> future;
        private boolean killed;
        @JsonIgnore
        private transient Thread ioThread;
        @JsonIgnore
        private transient Thread handoffThread;
        private boolean handoff;
        /**
         * Fixed at construction, which happens after the control-node lock is granted but before a
         * pool thread picks the task up; capture reports this value.
         */
        private final long startTime = System.currentTimeMillis();
        /**
         * Written by the thread serving a cancel request and read through isCancelled elsewhere;
         * volatile makes the write visible without a lock.
         */
        private volatile boolean cancelled = false;

        public JobContextImpl(JobHttpCall taskSubmitRequest, JobService jobService) {
            this.taskSubmitRequest = taskSubmitRequest;
            this.jobService = jobService;
        }

        /**
         * Returns the request's cronTaskId boxed, not the cronTaskId field set by submit, though
         * submit sets both from the same request.
         */
        public Long jobId() {
            return taskSubmitRequest.getCronTaskId();
        }

        public String name() {
            return taskSubmitRequest.getName();
        }

        @Override
        public String uri() {
            return taskSubmitRequest.getUri();
        }

        public String args() {
            return taskSubmitRequest.getArgs();
        }

        public String jobIdInES() {
            return taskSubmitRequest.getJobIdInES();
        }

        public JobService jobService() {
            return jobService;
        }

        /**
         * Only raises the flag; interrupting the worker is done separately through the Future in
         * the cancel endpoint.
         */
        void cancel() {

            this.cancelled = true;

        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void heartbeatData(Object data) {

        }

        public String uuid() {
            return taskSubmitRequest.getUuid();
        }

        public long triggerTimeMs() {
            return taskSubmitRequest.getTriggerTimeMs();
        }

        public long cronTaskId() {
            return cronTaskId;
        }

        public long cronTaskHistoryId() {
            return cronTaskHistoryId;
        }

        public Future<?> future() {
            return future;
        }

        public boolean killed() {
            return killed;
        }

        public Thread ioThread() {
            return ioThread;
        }

    }

    /**
     * <p>capture(执行上下文)</p>
     *
     * @param jobCaptureRequest 要查看的任务
     * @return 任务的执行上下文
     *
     * @see org.springframework.web.bind.annotation.RequestMapping
     * @see org.springframework.web.bind.annotation.ResponseBody
     */
    @RequestMapping("/capture")
    @ResponseBody
    public JobCaptureResponse capture(@RequestBody JobCaptureRequest jobCaptureRequest) {

        final JobCaptureResponse jobCaptureResponse = new JobCaptureResponse();
        // success stays true even when no task matches; found is what tells the two cases apart.
        jobCaptureResponse.setSuccess(true);

        final long cronTaskId = jobCaptureRequest.getCronTaskId();
        final long cronTaskHistoryId = jobCaptureRequest.getCronTaskHistoryId();

        // The cast relies on the registry holding JobContextImpl instances, which is what submit
        // adds.
        JobContextImpl jobContext = (JobContextImpl)jobInnerContextMgr.jobInnerContext(cronTaskId, cronTaskHistoryId);
        // The node's task count is reported whether or not the task is found.
        jobCaptureResponse.setAllTaskCountInNode(jobInnerContextMgr.count());
        jobCaptureResponse.setFound(false);

        if (null == jobContext) {

            return jobCaptureResponse;

        }

        jobCaptureResponse.setFound(true);

        jobCaptureResponse.setCronTaskId(cronTaskId);
        jobCaptureResponse.setCronTaskHistoryId(cronTaskHistoryId);

        jobCaptureResponse.setStartTime(jobContext.getStartTime());
        jobCaptureResponse.setStartTimeStr(Util.formatTime(Util.dateTime(jobContext.getStartTime())));

        // Stacks are a snapshot taken at call time and are only gathered on request. A thread that
        // has terminated yields an empty list.
        if (jobCaptureRequest.isCaptureStack()) {

            // io stack
            Thread ioThread = jobContext.getIoThread();
            // Null until the pooled task has started.
            if (null != ioThread) {

                StackTraceElement[] stackTraceElements = ioThread.getStackTrace();

                List<String> stackList = new ArrayList<>(stackTraceElements.length);

                for (StackTraceElement stackTraceElement : stackTraceElements) {

                    stackList.add(stackTraceElement.toString());

                }

                // Name plus identity hash tells apart distinct Thread objects that share a name.
                jobCaptureResponse.setIoThread(ioThread.getName() + "@" + ioThread.hashCode());
                jobCaptureResponse.setIoStackList(stackList);

            }

            // handoff stack
            jobCaptureResponse.setHandoff(jobContext.isHandoff());
            Thread handoffThread =  jobContext.getHandoffThread();
            // The handoff stack is captured only when the flag and the thread are both set.
            if (jobContext.isHandoff() && null != handoffThread) {

                StackTraceElement[] stackTraceElements = handoffThread.getStackTrace();

                List<String> stackList = new ArrayList<>(stackTraceElements.length);

                for (StackTraceElement stackTraceElement : stackTraceElements) {

                    stackList.add(stackTraceElement.toString());

                }

                jobCaptureResponse.setHandoffThread(handoffThread.getName() + "@" + handoffThread.hashCode());
                jobCaptureResponse.setHandoffStackList(stackList);

            }


        }

        return jobCaptureResponse;

    }
    /**
     * <p>cancel(取消执行)</p>
     *
     * @param jobCancelRequest 要取消的任务
     * @return 取消结果
     *
     * @see org.springframework.web.bind.annotation.RequestMapping
     * @see org.springframework.web.bind.annotation.ResponseBody
     */
    @RequestMapping("/cancel")
    @ResponseBody
    public JobCancelResponse cancel(@RequestBody JobCancelRequest jobCancelRequest) {

        final JobCancelResponse jobCancelResponse = new JobCancelResponse();
        // App and node are filled first so every reply, including failures, identifies this node.
        jobCancelResponse.setApp(clientNodeProvider.clientNode().app());
        jobCancelResponse.setNode(ClientNode.UUID_STR);

        final long cronTaskId = jobCancelRequest.getCronTaskId();
        final long cronTaskHistoryId = jobCancelRequest.getCronTaskHistoryId();

        JobContextImpl jobContext = (JobContextImpl)jobInnerContextMgr.jobInnerContext(cronTaskId, cronTaskHistoryId);

        // found stays false on all three early returns, including when the context exists but its
        // thread or future is missing.
        jobCancelResponse.setFound(false);
        if (null == jobContext) {

            jobCancelResponse.setFound(false);
            jobCancelResponse.setSuccess(false);
            jobCancelResponse.setDesc("cannot find task");

            return jobCancelResponse;

        }

        // io thread
        Thread ioThread = jobContext.getIoThread();
        // The context is registered but the task has not yet started on a pool thread.
        if (null == ioThread) {

            jobCancelResponse.setSuccess(false);
            jobCancelResponse.setDesc("cannot find io thread");

            return jobCancelResponse;

        }


        Future<?> future = jobContext.getFuture();
        if (null == future) {

            jobCancelResponse.setSuccess(false);
            jobCancelResponse.setDesc("cannot find future of io thread: " + ioThread.getName() + "@" + ioThread.hashCode());

            return jobCancelResponse;

        }

        jobCancelResponse.setFound(true);

        // The cooperative flag is raised before the interrupt, so code that wakes from the
        // interrupt already sees isCancelled true.
        jobContext.cancel();

        // true interrupts the io thread; the job stops only if it reacts to interruption or checks
        // isCancelled. The context stays registered until the task's finally removes it.
        future.cancel(true);

        // isCancelled is false when the task finished before this call, so success tells whether
        // the cancel took effect.
        jobCancelResponse.setSuccess(future.isCancelled());
        jobCancelResponse.setDesc("done cancel");

        jobCancelResponse.setIoThreadName(ioThread.getName() + "@" + ioThread.hashCode());

        return jobCancelResponse;

    }

}

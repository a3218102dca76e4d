package com.teldatro.kernel.shared.vclient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public class JobLogImpl implements JobLog {

    private static final Logger log = LoggerFactory.getLogger(JobLogImpl.class);

    /**
     * A full buffer is sent in the background.
     */
    static final int MAX_BUFFERED_LINES = 100;

    private final Executor executor;
    private final Client2ServerTransport transport;
    private final String traceId;
    private final long taskId;
    private final String node;
    private List<String> lines = new ArrayList<>();
    private boolean closed;

    public JobLogImpl(Executor executor, Client2ServerTransport transport, String traceId, long taskId, String node) {
        this.executor = executor;
        this.transport = transport;
        this.traceId = traceId;
        this.taskId = taskId;
        this.node = node;
    }

    @Override
    public void log(String line) {
        boolean full;
        synchronized (this) {
            if (closed) {
                return;
            }
            lines.add(line);
            full = lines.size() >= MAX_BUFFERED_LINES;
        }
        if (full) {
            flush();
        }
    }

    @Override
    public void flush() {
        flush(false);
    }

    @Override
    public void flush(boolean sync) {
        List<String> sent;
        synchronized (this) {
            if (lines.isEmpty()) {
                return;
            }
            sent = lines;
            lines = new ArrayList<>();
        }
        if (sync) {
            send(sent);
        } else {
            executor.execute(() -> send(sent));
        }
    }

    @Override
    public void close() {
        flush(true);
        synchronized (this) {
            closed = true;
        }
    }

    private void send(List<String> contentList) {
        Client2ServerTransport.TaskLogRequest request = new Client2ServerTransport.TaskLogRequest();
        request.setTraceId(traceId);
        request.setTaskId(taskId);
        request.setNode(node);
        request.setContentList(contentList);
        try {
            transport.log(request);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}

package com.teldatro.kernel.shared.vclient;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public interface Client2ServerTransport {

    TaskLogResponse log(TaskLogRequest taskLogRequest);

    @Data
    class TaskLogRequest {
        private String traceId;
        private long taskId;
        private String node;
        private List<String> contentList;
    }

    @Data
    class TaskLogResponse {
        private boolean success;
    }
}

/*
 * Response wrapping one Task. The tests send a Task formatted as JSON as the Kafka record and read
 * its id back from that JSON.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskGetResponse implements Model {
    private Task task;

    @Data
    public static class Task implements Model {
        private String id;
        private String jobId;
        private String jsonStr;
        private String docIndexName;
        private Integer retryCount;
    }
}

/*
 * A job as read from the server, with its status, which KafkaJobTest compares to "SUCCESS" or
 * "FAIL".
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class JobGetResponse implements Model {
    private String id;
    private String type;
    private String desc;
    private String jsonStr;
    private String status;
}

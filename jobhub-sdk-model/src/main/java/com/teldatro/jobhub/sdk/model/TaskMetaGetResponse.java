/*
 * Response naming the topic that hosts a task type.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskMetaGetResponse implements Model {
    private String topic;
}

/*
 * Request looking up the meta for a task type within a group.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskMetaGetRequest implements Model {
    private String type;
    private String group;
}

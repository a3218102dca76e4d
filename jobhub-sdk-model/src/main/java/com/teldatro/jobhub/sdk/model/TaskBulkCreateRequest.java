/*
 * Request carrying several task creation requests to submit in one call; Lombok generates its
 * accessors.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

@Data
public class TaskBulkCreateRequest implements Model {

    List<TaskCreateRequest> taskCreateRequestList;
}

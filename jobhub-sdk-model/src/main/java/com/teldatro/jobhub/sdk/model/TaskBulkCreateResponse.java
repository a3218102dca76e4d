/*
 * Result of a bulk creation: an overall flag, integer keys of failed entries, and per-key creation
 * responses.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class TaskBulkCreateResponse implements Model {

    private boolean success;

    List<Integer> failList;

    Map<Integer, TaskCreateResponse> successMap;
}

/*
 * Returns the outcome of a bulk delay-task save.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class DelayTaskBulkSaveResponse implements Model {
    private boolean success;

    List<Integer> failList;

    Map<Integer, Long> successMap;
}

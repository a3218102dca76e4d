/*
 * Response model whose primitive done flag reads false whenever it was never set.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskIfDoneResponse implements Model {
    /**
     * 任务已完成则为 true
     */
    private boolean done;
}

/*
 * A Lombok data Model with one success flag, false unless set.
 */
package com.teldatro.jobhub.sdk.model.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskLockResponse implements Model {
    private boolean success;
}

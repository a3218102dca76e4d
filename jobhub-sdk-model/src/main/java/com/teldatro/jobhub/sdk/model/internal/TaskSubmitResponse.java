/*
 * A Lombok data Model that pairs a submitted flag with free-text desc.
 */
package com.teldatro.jobhub.sdk.model.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskSubmitResponse implements Model {
    private boolean submitted;
    private String desc;
}

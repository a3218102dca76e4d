/*
 * Request to cancel a delay task, chosen by id and module.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class DelayTaskCancelRequest implements Model {
    private Long id;
    private String module;
}

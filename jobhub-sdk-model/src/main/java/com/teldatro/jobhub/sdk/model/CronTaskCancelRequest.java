/*
 * Request naming a cron task to cancel by id, name and module.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class CronTaskCancelRequest implements Model {
    private Long id;
    private String name;
    private String module;
}

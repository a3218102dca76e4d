/*
 * Request to set a job's status, addressed by id and document index name.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class JobUpdateRequest implements Model {
    private String id;
    private String docIndexName;
    private String status;
}

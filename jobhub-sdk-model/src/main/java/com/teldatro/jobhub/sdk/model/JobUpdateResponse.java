/*
 * Response telling whether a job update succeeded.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class JobUpdateResponse implements Model {
    private boolean success;
}

/*
 * Response flag saying whether a job runtime call succeeded.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class JobRuntimeResponse implements Model {
    private boolean success;
}

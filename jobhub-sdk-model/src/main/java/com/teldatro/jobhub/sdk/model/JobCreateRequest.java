/*
 * Request to create a job of a type, with a description and a JSON payload.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class JobCreateRequest implements Model {
    private String type;
    private String desc;
    private String jsonStr;
}

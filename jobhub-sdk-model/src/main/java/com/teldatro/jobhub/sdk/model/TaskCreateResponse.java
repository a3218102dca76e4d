/*
 * Response with the created task's id and the document index that holds it.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskCreateResponse implements Model {
    private String id;
    private String docIndexName;
}

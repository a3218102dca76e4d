/*
 * Lombok data model carrying one int hint, captureDataNum.
 */
package com.teldatro.jobhub.sdk.model.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class JobHint implements Model {

    private int captureDataNum;
}

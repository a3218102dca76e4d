/*
 * Carries no fields: an empty Lombok data type marked as a Model.
 */
package com.teldatro.jobhub.sdk.model.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ClientNodeRegisterResponse implements Model {
}

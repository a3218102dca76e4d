/*
 * Lombok data model holding a control IP plus separate control and UI ports.
 */
package com.teldatro.jobhub.sdk.model.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ClientConfigResponse implements Model {

    private String controlIp;

    private int controlPort;
    private int controlUiPort;
}

/*
 * Request for client configuration, naming the app and node.
 */
package com.teldatro.jobhub.sdk.model.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ClientConfigRequest implements Model {
    private String app;
    private String node;
}

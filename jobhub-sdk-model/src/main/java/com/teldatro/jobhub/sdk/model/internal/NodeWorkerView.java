/*
 * Lombok model pairing a node and start-time string with NodeViews mapped by string key.
 */
package com.teldatro.jobhub.sdk.model.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.Map;

@Data
public class NodeWorkerView implements Model {

    private String node, startTimeStr;

    private Map<String, NodeView> groupView;

}

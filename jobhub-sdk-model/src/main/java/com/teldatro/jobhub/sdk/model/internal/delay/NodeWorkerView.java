/*
 * Pairs a node name with a map of NodeView entries keyed by string; both fields start null, and
 * Lombok derives equals, hashCode and toString from them.
 */
package com.teldatro.jobhub.sdk.model.internal.delay;

import com.teldatro.kernel.shared.Model;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Map;

@EqualsAndHashCode
@ToString
public class NodeWorkerView implements Model {
	private String node;
	private Map<String, NodeView> groupView;

	public String getNode() {
		return this.node;
	}

	public Map<String, NodeView> getGroupView() {
		return this.groupView;
	}

	public void setNode(final String node) {
		this.node = node;
	}

	public void setGroupView(final Map<String, NodeView> groupView) {
		this.groupView = groupView;
	}
}

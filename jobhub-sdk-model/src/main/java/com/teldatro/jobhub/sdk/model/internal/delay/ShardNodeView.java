/*
 * Tracks how a group's shards are spread over nodes: shardMap maps each node name to the shards it
 * holds, rest keeps a separate list, and move records one shard's transfer between two nodes with
 * a status at each end. The assign and clear methods edit shardMap in place, so callers read the
 * live lists through assignedShard or getShardMap. Both collections start empty, but their setters
 * may replace them, including with null.
 */
package com.teldatro.jobhub.sdk.model.internal.delay;

import com.teldatro.kernel.shared.Model;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ToString
@EqualsAndHashCode
public class ShardNodeView implements Model {
	private String master;
	private String group;
	private long vcc;
	private int shardCount;
	private List<Shard> rest = new ArrayList<>();
	private Map<String, List<Shard>> shardMap = new HashMap<>();
	private Move move;

	/**
	 * Returns null, not an empty list, for a node with no entry, and the live list otherwise.
	 */
	public List<Shard> assignedShard(String nodeName) {
		return this.shardMap.get(nodeName);
	}

	/**
	 * Replaces any existing list, so calling this for a node that already holds shards drops them.
	 */
	public void assignNode(String nodeName) {
		this.shardMap.put(nodeName, new ArrayList<>());
	}

	/**
	 * Creates the node's list on first use, then appends; duplicates are not checked, so adding
	 * shard 2 twice leaves two entries.
	 */
	public void assignNode(String nodeName, Shard shard) {
		if (this.shardMap.get(nodeName) == null) {
			assignNode(nodeName);
		}
		this.shardMap.get(nodeName).add(shard);
	}

	public void clearAssignedShard(String nodeName) {
		this.shardMap.remove(nodeName);
	}

	/**
	 * Removes every entry whose index matches, e.g. shards 1, 3, 3 with index 3 leave just 1; a
	 * node with no entry makes this throw NullPointerException.
	 */
	public void clearAssignedShard(String nodeName, int shardIndex) {
		this.shardMap.get(nodeName).removeIf(shard -> shard.shard == shardIndex);
	}

	public String getMaster() {
		return this.master;
	}

	public String getGroup() {
		return this.group;
	}

	public long getVcc() {
		return this.vcc;
	}

	public int getShardCount() {
		return this.shardCount;
	}

	public List<Shard> getRest() {
		return this.rest;
	}

	public Map<String, List<Shard>> getShardMap() {
		return this.shardMap;
	}

	public Move getMove() {
		return this.move;
	}

	public void setMaster(final String master) {
		this.master = master;
	}

	public void setGroup(final String group) {
		this.group = group;
	}

	public void setVcc(final long vcc) {
		this.vcc = vcc;
	}

	public void setShardCount(final int shardCount) {
		this.shardCount = shardCount;
	}

	public void setRest(final List<Shard> rest) {
		this.rest = rest;
	}

	public void setShardMap(final Map<String, List<Shard>> shardMap) {
		this.shardMap = shardMap;
	}

	public void setMove(final Move move) {
		this.move = move;
	}

	/**
	 * Describes one shard's transfer, with from and to each holding a node name and its own
	 * Status.
	 */
	@ToString
	@EqualsAndHashCode
	public static class Move {
		private long taskStartTimeMs;
		private long vcc;
		int shard;
		private MoveShard from;
		private MoveShard to;

		public long getTaskStartTimeMs() {
			return this.taskStartTimeMs;
		}

		public long getVcc() {
			return this.vcc;
		}

		public int getShard() {
			return this.shard;
		}

		public MoveShard getFrom() {
			return this.from;
		}

		public MoveShard getTo() {
			return this.to;
		}

		public void setTaskStartTimeMs(final long taskStartTimeMs) {
			this.taskStartTimeMs = taskStartTimeMs;
		}

		public void setVcc(final long vcc) {
			this.vcc = vcc;
		}

		public void setShard(final int shard) {
			this.shard = shard;
		}

		public void setFrom(final MoveShard from) {
			this.from = from;
		}

		public void setTo(final MoveShard to) {
			this.to = to;
		}
	}

	@ToString
	@EqualsAndHashCode
	public static class Shard {
		int shard;
		private boolean assigned;
		private long waitAssignStartTime;
		private Action action;

		/**
		 * Puts the shard back into a waiting state: the wait clock restarts at the current
		 * wall-clock time in milliseconds, and both the assigned flag and the action are cleared.
		 */
		public void reset() {
			this.waitAssignStartTime = System.currentTimeMillis();
			this.assigned = false;
			this.action = null;
		}

		public int getShard() {
			return this.shard;
		}

		public boolean isAssigned() {
			return this.assigned;
		}

		public long getWaitAssignStartTime() {
			return this.waitAssignStartTime;
		}

		public Action getAction() {
			return this.action;
		}

		public void setShard(final int shard) {
			this.shard = shard;
		}

		public void setAssigned(final boolean assigned) {
			this.assigned = assigned;
		}

		public void setWaitAssignStartTime(final long waitAssignStartTime) {
			this.waitAssignStartTime = waitAssignStartTime;
		}

		public void setAction(final Action action) {
			this.action = action;
		}
	}

	public enum Action {
		UNINSTALL, INTEND, INSTALL
	}

	public enum Status {
		READY, COMPLETE, TIMEOUT
	}

	@EqualsAndHashCode
	@ToString
	@Getter
	@Setter
	public static class MoveShard {
		Status status;
		String nodeName;
	}
}

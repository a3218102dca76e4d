/*
 * Describes one node as seen inside a group: its name, ip and port, the master and vcc values it
 * holds, and a list of its shards with per-shard lease and heartbeat counters. It is a plain
 * mutable bean; Lombok derives equals, hashCode and toString from every field, so two views are
 * equal only when all of them match, including the shard lists.
 */
package com.teldatro.jobhub.sdk.model.internal.delay;

import com.teldatro.kernel.shared.Model;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

@ToString
@EqualsAndHashCode
public class NodeView implements Model {
	private String master;
	private String group;
	private long vcc;
	private String nodeName;
	/**
	 * No default is set, so this stays null until setShardList is called.
	 */
	private List<Shard> shardList;
	private String ip;
	private int port;

	public String getMaster() {
		return this.master;
	}

	public String getGroup() {
		return this.group;
	}

	public long getVcc() {
		return this.vcc;
	}

	public String getNodeName() {
		return this.nodeName;
	}

	public List<Shard> getShardList() {
		return this.shardList;
	}

	public String getIp() {
		return this.ip;
	}

	public int getPort() {
		return this.port;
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

	public void setNodeName(final String nodeName) {
		this.nodeName = nodeName;
	}

	public void setShardList(final List<Shard> shardList) {
		this.shardList = shardList;
	}

	public void setIp(final String ip) {
		this.ip = ip;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	@ToString
	@EqualsAndHashCode
	public static class Shard implements Model {
		int shard;
		private long leaseCount;
		private long heartbeat;

		public int getShard() {
			return this.shard;
		}

		public long getLeaseCount() {
			return this.leaseCount;
		}

		public long getHeartbeat() {
			return this.heartbeat;
		}

		public void setShard(final int shard) {
			this.shard = shard;
		}

		public void setLeaseCount(final long leaseCount) {
			this.leaseCount = leaseCount;
		}

		public void setHeartbeat(final long heartbeat) {
			this.heartbeat = heartbeat;
		}
	}
}

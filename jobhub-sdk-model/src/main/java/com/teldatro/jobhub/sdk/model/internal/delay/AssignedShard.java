/*
 * Bundles the shards handed to a node with their vcc and master values, built in one step by the
 * static factory; Lombok derives equals, hashCode and toString from all three fields.
 */
package com.teldatro.jobhub.sdk.model.internal.delay;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@ToString
@EqualsAndHashCode
public class AssignedShard {
	private String master;
	private long vcc;
	private List<ShardNodeView.Shard> shardList = new ArrayList<>();

	/**
	 * Keeps the given list itself, not a copy, so later changes show through; null replaces the
	 * default empty list.
	 */
	public static AssignedShard from(final List<ShardNodeView.Shard> shardList, final long vcc, final String master) {
		AssignedShard assignedShard = new AssignedShard();
		assignedShard.setMaster(master);
		assignedShard.setVcc(vcc);
		assignedShard.setShardList(shardList);
		return assignedShard;
	}

	public String getMaster() {
		return this.master;
	}

	public long getVcc() {
		return this.vcc;
	}

	public List<ShardNodeView.Shard> getShardList() {
		return this.shardList;
	}

	public void setMaster(final String master) {
		this.master = master;
	}

	public void setVcc(final long vcc) {
		this.vcc = vcc;
	}

	public void setShardList(final List<ShardNodeView.Shard> shardList) {
		this.shardList = shardList;
	}
}

/*
 * Data holder pairing a master name and vcc with its assigned NodeView shards, built through the
 * static from factory.
 */
package com.teldatro.jobhub.sdk.model.internal;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class AssignedShard {
    /**
     * 节点名称
     */
    private String master;
    /**
     * 虚拟节点数
     */
    private long vcc;

    private List<ShardNodeView.Shard> shardList = new ArrayList<>();


    /**
     * Keeps the caller's list by reference, not a copy, and passing null replaces the empty
     * default list.
     */
    public static AssignedShard from(List<ShardNodeView.Shard> shardList, long vcc, String master) {
        AssignedShard assignedShard = new AssignedShard();
        assignedShard.setMaster(master);
        assignedShard.setVcc(vcc);
        assignedShard.setShardList(shardList);
        return assignedShard;
    }

}

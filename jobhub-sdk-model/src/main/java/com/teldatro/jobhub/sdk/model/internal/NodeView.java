/*
 * Lombok data model describing one node: its master, group, address, version fields, timing-wheel
 * state and the shards it holds, where each shard records a lease count, a heartbeat and scan id
 * positions.
 */
package com.teldatro.jobhub.sdk.model.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

@Data
public class NodeView implements Model {
    /**
     * 节点名称
     */
    private String master;
    /**
     * 节点标签
     */
    private String group;
    /**
     * 虚拟节点数
     */
    private long vcc;
    /**
     * 环节点名称
     */
    private String nodeName;
    /**
     * 节点host
     */
    private String ip;
    /**
     * 节点port
     */
    private int port;

    private List<Shard> shardList;

    /**
     * 版本
     */
    int version;
    int minVersion;
    int patch;
    /**
     * 编译时间
     */
    String bt;

    /**
     * Boxed Boolean, so it stays null when never set instead of defaulting to false.
     */
    private Boolean shardTimingWheelMatch;

    List<String> timingWheelEventList;


    @Data
    public static class Shard implements Model {
        int shard;
        /**
         * 当前节点持有租约数
         */
        private long leaseCount;
        /**
         * master 分配时间
         */
        private long heartbeat;
        /**
         * 节点名称
         */
        private String name;

        private long dbMaxId;

        private long scanMaxId;

        private int deltaScanId;

    }
}

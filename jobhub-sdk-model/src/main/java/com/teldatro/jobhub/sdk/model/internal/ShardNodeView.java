/*
 * Models how shards are spread over named nodes: shardMap keeps each node's list of Shard entries,
 * with a separate rest list and an optional Move whose from and to endpoints carry statuses. The
 * methods create, extend, trim or drop a node's list in that map.
 */
package com.teldatro.jobhub.sdk.model.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
public class ShardNodeView implements Model {

    private String master;
    private String group;
    private long vcc;
    private int shardCount;
    private List<Shard> rest = new ArrayList<>();
    private Map<String, List<Shard>> shardMap = new HashMap<>();
    private Move move;

    public enum Action {
        UNINSTALL, INTEND, INSTALL
    }

    public enum Status {
        READY, COMPLETE, TIMEOUT
    }

    /**
     * Returns null rather than an empty list for a node never assigned or already cleared.
     */
    public List<Shard> assignedShard(String nodeName) {
        return shardMap.get(nodeName);
    }

    /**
     * Replaces any list the node already has with an empty one, so its shards are discarded.
     */
    public void assignNode(String nodeName) {
        shardMap.put(nodeName, new ArrayList<>());
    }

    /**
     * Creates the node's list on first use so shards accumulate; duplicates are not checked.
     */
    public void assignNode(String nodeName, Shard shard) {
        if (shardMap.get(nodeName) == null) {
            assignNode(nodeName);
        }
        shardMap.get(nodeName).add(shard);
    }

    public void clearAssignedShard(String nodeName) {
        shardMap.remove(nodeName);
    }

    /**
     * Throws NullPointerException if the node has no list; removes every shard with that index.
     */
    public void clearAssignedShard(String nodeName, int shardIndex) {
        shardMap.get(nodeName).removeIf(shard -> shard.shard == shardIndex);
    }

    @Data
    public static class Shard {
        int shard;
        private boolean assigned;
        private long waitAssignStartTime;
        private Action action;

        /**
         * Marks the shard unassigned and restarts its wait clock at the current epoch
         * milliseconds.
         */
        public void reset() {
            waitAssignStartTime = System.currentTimeMillis();
            assigned = false;
            action = null;
        }
    }

    @Data
    public static class Move {
        private long taskStartTimeMs;
        private long vcc;
        int shard;
        private MoveShard from;
        private MoveShard to;
    }

    @Data
    public static class MoveShard {
        Status status;
        String nodeName;
    }
}

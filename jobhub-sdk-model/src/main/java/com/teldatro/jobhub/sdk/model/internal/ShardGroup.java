/*
 * Enumerates the two shard groups, each with a name and a fixed shard count of 5; from maps a name
 * string back to its constant.
 */
package com.teldatro.jobhub.sdk.model.internal;

import com.teldatro.kernel.shared.DBOpeException;

public enum ShardGroup {
    /***
     * 定时任务模型 {5}
     */
    CRON_JOB("CRON_JOB", 5),
    /***
     * 延时消息模型 {5}
     */
    DELAY_JOB("DELAY_JOB", 5),
    ;

    private String groupName;

    private int shardCount;

    ShardGroup(String groupName, int shardCount) {
        this.groupName = groupName;
        this.shardCount = shardCount;
    }

    /**
     * Matches with equals on each constant's name, so null or any other name, even one differing
     * only in case, throws DBOpeException instead of returning null.
     */
    public static ShardGroup from(String groupName) {
        if (CRON_JOB.groupName.equals(groupName)) {
            return CRON_JOB;
        } else if (DELAY_JOB.groupName.equals(groupName)) {
            return DELAY_JOB;
        } else {
           throw DBOpeException.from("shard group is missing???: " + groupName);
        }
    }

    public String getGroupName() {
        return groupName;
    }

    public int getShardCount() {
        return shardCount;
    }
}

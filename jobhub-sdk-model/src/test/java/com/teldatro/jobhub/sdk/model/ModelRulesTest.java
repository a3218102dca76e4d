/*
 * Checks the rules the SDK model types keep. activeTopic maps a job type or type name to a Kafka
 * topic, and ShardGroup.from and JobModule.NAME_SET resolve constant names. The two ShardNodeView
 * classes track the shards assigned to each node. Each shard-view test runs one sequence of calls
 * on a single view, so every assertion depends on the calls made before it.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.jobhub.sdk.model.internal.AssignedShard;
import com.teldatro.jobhub.sdk.model.internal.ShardGroup;
import com.teldatro.jobhub.sdk.model.internal.ShardNodeView;
import com.teldatro.kernel.shared.DBOpeException;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelRulesTest {

    @Test
    void activeTopicOfAJobType() {
        assertEquals("jobhub-task-test", KafkaTopics.activeTopic("test"));
        assertEquals(KafkaTopics.OFFLINE_CONFIGURE_TASK_TOPIC, KafkaTopics.activeTopic(JobType.sdConfigure));
        assertEquals(KafkaTopics.activeTopic(JobType.captureTask), KafkaTopics.activeTopic(JobType.diskFormatTask));
        // A known type may have no topic and gives null, but a name that is no job type throws.
        assertNull(KafkaTopics.activeTopic(JobType.cronJobHttpType));
        assertThrows(IllegalArgumentException.class, () -> KafkaTopics.activeTopic("noSuchType"));
    }

    @Test
    void shardGroupFromItsName() {
        assertSame(ShardGroup.DELAY_JOB, ShardGroup.from("DELAY_JOB"));
        assertEquals(5, ShardGroup.from("CRON_JOB").getShardCount());
        // Names match case-sensitively: a lower-case name throws DBOpeException rather than
        // returning null.
        assertThrows(DBOpeException.class, () -> ShardGroup.from("cron_job"));
    }

    @Test
    void jobModuleNamesAreTheConstantNames() {
        assertTrue(JobModule.NAME_SET.contains("checkPlan"));
        assertTrue(JobModule.NAME_SET.contains("_native"));
        // Equal sizes mean no two constants put the same name into the set.
        assertEquals(JobModule.values().length, JobModule.NAME_SET.size());
    }

    @Test
    void shardNodeViewAssignsAndClears() {
        ShardNodeView view = new ShardNodeView();
        ShardNodeView.Shard one = new ShardNodeView.Shard();
        one.setShard(1);
        ShardNodeView.Shard two = new ShardNodeView.Shard();
        two.setShard(2);
        view.assignNode("a", one);
        view.assignNode("a", two);
        view.assignNode("a", one);
        // After shards 1, 2 and 1 are assigned to node "a" and shard 1 is cleared, only shard 2 is
        // left.
        view.clearAssignedShard("a", 1);
        assertEquals(List.of(two), view.assignedShard("a"));
        // Assigning with no shard keeps the node present with an empty list.
        view.assignNode("a");
        assertTrue(view.assignedShard("a").isEmpty());
        // Clearing the whole node removes it, so its list reads as null and clearing one of its
        // shards then throws NullPointerException.
        view.clearAssignedShard("a");
        assertNull(view.assignedShard("a"));
        assertThrows(NullPointerException.class, () -> view.clearAssignedShard("a", 2));
        assertEquals(List.of(two), AssignedShard.from(List.of(two), 3, "m").getShardList());
    }

    @Test
    void delayShardNodeViewAssignsAndClears() {
        com.teldatro.jobhub.sdk.model.internal.delay.ShardNodeView view = new com.teldatro.jobhub.sdk.model.internal.delay.ShardNodeView();
        com.teldatro.jobhub.sdk.model.internal.delay.ShardNodeView.Shard one = new com.teldatro.jobhub.sdk.model.internal.delay.ShardNodeView.Shard();
        one.setShard(1);
        one.setAssigned(true);
        view.assignNode("b", one);
        one.reset();
        // The entry read back reports not assigned after reset is called on the shard that was
        // passed in.
        assertEquals(false, view.assignedShard("b").get(0).isAssigned());
        view.clearAssignedShard("b", 1);
        assertTrue(view.assignedShard("b").isEmpty());
        view.clearAssignedShard("b");
        assertNull(view.assignedShard("b"));
        // A null shard list passes through from unchanged.
        assertNull(com.teldatro.jobhub.sdk.model.internal.delay.AssignedShard.from(null, 1, "m").getShardList());
    }
}

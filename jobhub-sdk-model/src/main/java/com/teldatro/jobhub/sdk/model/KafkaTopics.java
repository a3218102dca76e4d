/*
 * Resolves a set of Kafka topic names through the shared Config lookup when the interface is first
 * initialized, each keyed by the constant's own name, and maps job types to those topics. Callers
 * pass a JobType, or its name, to activeTopic. It walks an if-chain of identity comparisons and
 * returns the matching constant. Several job types share one topic. Types outside the chain yield
 * null, so callers must handle a missing topic.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface KafkaTopics {
    /**
     * These constants are final, so their values are fixed once the interface initializes; later
     * configuration changes do not alter them.
     */
    String TEST_TOPIC = Config.ConfigPriority.option().getString("TEST_TOPIC", "jobhub-task-test");

    String ON_OFF_CHECK_TASK_TOPIC = Config.ConfigPriority.option().getString("ON_OFF_CHECK_TASK_TOPIC", "jobhub-task-onOffCheckTask");

    String OFFLINE_CONFIGURE_TASK_TOPIC = Config.ConfigPriority.option().getString("OFFLINE_CONFIGURE_TASK_TOPIC", "jobhub-task-offlineConfigureTask");

    String TEST_SUB_KAFKA_TASK_TOPIC = Config.ConfigPriority.option().getString("TEST_SUB_KAFKA_TASK_TOPIC", "jobhub-task-testSubKafkaTask");

    String ON_OFF_DATA_FLOW_KAFKA_TASK_TOPIC = Config.ConfigPriority.option().getString("ON_OFF_DATA_FLOW_KAFKA_TASK_TOPIC", "jobhub-task-onOffDataFlowTask");

    String DATA_FLOW_SNAPSHOT_KAFKA_TASK_TOPIC = Config.ConfigPriority.option().getString("DATA_FLOW_SNAPSHOT_KAFKA_TASK_TOPIC", "jobhub-task-dataFlowSnapshotTask");

    String DEVICE_LOCAL_LOG_KAFKA_TASK_TOPIC = Config.ConfigPriority.option().getString("DEVICE_LOCAL_LOG_KAFKA_TASK_TOPIC", "jobhub-task-deviceLocalLogTask");

    String DEVICE_DISK_INFO_KAFKA_TASK_TOPIC = Config.ConfigPriority.option().getString("DEVICE_DISK_INFO_KAFKA_TASK_TOPIC", "jobhub-task-deviceDiskInfoTask");

    String DEVICE_COMMON_CONTROL_KAFKA_TASK_TOPIC = Config.ConfigPriority.option().getString("DEVICE_COMMON_CONTROL_KAFKA_TASK_TOPIC", "jobhub-task-deviceCommonControlTask");

    String DEVICE_COMMON_CONTROL_REPLY_KAFKA_TASK_TOPIC = Config.ConfigPriority.option().getString("DEVICE_COMMON_CONTROL_REPLY_KAFKA_TASK_TOPIC", "jobhub-task-deviceCommonControlReplyTask");

    String DEVICE_OFFICE_MAIL_TASK_TOPIC = Config.ConfigPriority.option().getString("DEVICE_OFFICE_MAIL_TASK_TOPIC", "jobhub-task-deviceOfficeMailTask");

    String DEVICE_ON_OFF_CHECK_OLD_TASK_TOPIC = Config.ConfigPriority.option().getString("DEVICE_ON_OFF_CHECK_OLD_TASK_TOPIC", "jobhub-task-deviceOnOffCheckOldTask");

    String DEVICE_DEVICE_TIME_DAILY_TASK_TOPIC = Config.ConfigPriority.option().getString("DEVICE_DEVICE_TIME_DAILY_TASK_TOPIC", "jobhub-task-deviceTimeDailyTask");

    String TEST_JOB_R2_KAFKA_TOPIC = Config.ConfigPriority.option().getString("TEST_JOB_R2_KAFKA_TOPIC", "jobhub-task-jobR2Kafka");

    /**
     * Holds only the test, on/off check and offline configure topics, not every topic defined
     * above; being a set, it merges entries if configuration gives two of them the same name.
     */
    Set<String> activeTopicList = new HashSet<>(Arrays.asList(TEST_TOPIC, ON_OFF_CHECK_TASK_TOPIC, OFFLINE_CONFIGURE_TASK_TOPIC));


    static String activeTopic(final String jobType) {
        // valueOf needs the exact enum constant name, case included: an unknown name throws
        // IllegalArgumentException and a null name throws NullPointerException.
        JobType jt = JobType.valueOf(jobType);
        return activeTopic(jt);
    }

    /**
     * A null job type matches no branch and falls through to the null return.
     */
    static String activeTopic(final JobType jobType) {
        if (jobType == JobType.test) {
            return TEST_TOPIC;
        } else if (jobType == JobType.onOffCheckTask) {
            return ON_OFF_CHECK_TASK_TOPIC;
        } else if (jobType == JobType.offlineConfigure || jobType == JobType.sdConfigure) {
            return OFFLINE_CONFIGURE_TASK_TOPIC;
        } else if (jobType == JobType.testSubKafka) {
            return TEST_SUB_KAFKA_TASK_TOPIC;
        } else if (jobType == JobType.onOffDataFlowTask) {
            return ON_OFF_DATA_FLOW_KAFKA_TASK_TOPIC;
        } else if (jobType == JobType.dataFlowSnapshotTask) {
            return DATA_FLOW_SNAPSHOT_KAFKA_TASK_TOPIC;
        } else if (jobType == JobType.deviceLocalLogTask) {
            return DEVICE_LOCAL_LOG_KAFKA_TASK_TOPIC;
        } else if (jobType == JobType.deviceDiskInfoTask) {
            return DEVICE_DISK_INFO_KAFKA_TASK_TOPIC;
        } else if (jobType == JobType.captureTask) {
            return DEVICE_COMMON_CONTROL_KAFKA_TASK_TOPIC;
        } else if (jobType == JobType.diskFormatTask) {
            return DEVICE_COMMON_CONTROL_KAFKA_TASK_TOPIC;
        } else if (jobType == JobType.deviceControlReplyTask) {
            return DEVICE_COMMON_CONTROL_REPLY_KAFKA_TASK_TOPIC;
        } else if (jobType == JobType.deviceOfficeMailTask) {
            return DEVICE_OFFICE_MAIL_TASK_TOPIC;
        } else if (jobType == JobType.deviceOnOffCheckOldTask) {
            return DEVICE_ON_OFF_CHECK_OLD_TASK_TOPIC;
        } else if (jobType == JobType.deviceTimeDailyTask) {
            return DEVICE_DEVICE_TIME_DAILY_TASK_TOPIC;
        } else if (jobType == JobType.testJob2Kafka) {
            return TEST_JOB_R2_KAFKA_TOPIC;
        }
        // Reached for any job type with no branch above, including null; the caller gets no topic
        // rather than an exception.
        return null;
    }
}

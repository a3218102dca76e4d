/*
 * Declares accessors, with no state or defaults, for a Kafka consumer's settings: grouping, offset
 * and polling behaviour, commits, partitions, session and heartbeat timing, extra consumer
 * properties and a handoff switch.
 */
package com.teldatro.jobhub.sdk.client;

import java.util.Map;

/**
 * KafkaConfig.
 */

public interface KafkaConfig {

    String consumerGroup();

    int concurrency();

    String offsetReset();

    int pollIntervalTimeSec();

    boolean autoCommit();

    int maxPollRecords();

    String partitions();

    boolean remoteLogEnabled();

    int sessionTimeoutMs();

    int heartbeatIntervalMs();

    /**
     * Consumer自定义配置
     */
    Map<String, Object> kafkaConsumerProperties();

    /**
     * Handoff 配置开关
     */
    boolean handoff();

    int handoffTimeoutMs();
}

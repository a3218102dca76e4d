/*
 * Checks, without a broker, how configureContainerProperties turns a runner config into Spring
 * Kafka ContainerProperties. The partition text becomes explicit topic partitions for topic "t"
 * and group "g". With handoff on, some of the user's consumer settings are overridden and others
 * are kept.
 */
package com.teldatro.jobhub.sdk.client.kafka;

import com.teldatro.jobhub.sdk.client.JobService;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.support.TopicPartitionOffset;

import static org.assertj.core.api.Assertions.assertThat;

class ConfigureContainerPropertiesTest {

    @Test
    void partitionListAndRangesAreAssignedAndHandoffOverridesTheUsersSettings() {
        JobService.TaskListenerRunnerProviderConfig config = new JobService.TaskListenerRunnerProviderConfig();
        // Ranges are inclusive and the space after the comma is tolerated, so "0-2, 5" expands to
        // partitions 0, 1, 2 and 5 in that order, as the assert on partitions expects.
        config.setPartitions("0-2, 5");
        config.setAutoCommit(false);
        config.setPollIntervalTimeSec(300);
        config.setKafkaConsumerProperties(Map.of(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 20, ConsumerConfig.CLIENT_ID_CONFIG, "mine"));
        config.setHandoff(true);
        config.setHandoffTimeoutMs(60000);

        ContainerProperties properties = TaskListenerRunnerViaKafkaProvider.configureContainerProperties("t", "g", config, "c");

        assertThat(properties.getTopicPartitions()).extracting(TopicPartitionOffset::getTopic).containsOnly("t");
        assertThat(properties.getTopicPartitions()).extracting(TopicPartitionOffset::getPartition).containsExactly(0, 1, 2, 5);
        assertThat(properties.getGroupId()).isEqualTo("g");
        // With handoff on, acks are manual and auto commit is off. The user's max.poll.records of
        // 20 is forced to 1 while the user's client.id "mine" is kept. max.poll.interval.ms comes
        // out as 315000, which is the 300 s poll interval plus 15000 ms.
        assertThat(properties.getAckMode()).isEqualTo(ContainerProperties.AckMode.MANUAL);
        assertThat(properties.getKafkaConsumerProperties())
                .containsEntry(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false)
                .containsEntry(ConsumerConfig.CLIENT_ID_CONFIG, "mine")
                .containsEntry(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 1)
                .containsEntry(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, 315000);
    }
}

/*
 * Builds the String consumer factory that the job client's Kafka listeners use. It starts from the
 * Boot consumer properties, forces String deserializers for key and value, and then applies the
 * extra properties from KafkaSecurityConfig on top.
 */
package com.teldatro.jobhub.sdk.client.kafka;

import com.teldatro.jobhub.sdk.client.JobClientActive;
import com.teldatro.kernel.shared.Util;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;

/**
 * The consumers of the job client: the application's spring.kafka settings, String keys and
 * values, and the extra entries of jobhub.kafka.extPros.
 */
@JobClientActive
@Configuration("com.teldatro.jobhub.sdk.client.kafka.KafkaConfig")
public class KafkaConfig {

    @Bean("com.teldatro.jobhub.sdk.client.kafka.KafkaConfig.consumerFactory")
    public ConsumerFactory<String, String> consumerFactory(KafkaProperties kafkaProperties, KafkaSecurityConfig kafkaSecurityConfig) {
        // The result is a new map of the spring.kafka consumer settings, which the puts below
        // change before it reaches the factory.
        Map<String, Object> properties = kafkaProperties.buildConsumerProperties(null);
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        // The extra entries are applied last, so a key set there, such as a deserializer class,
        // replaces the String deserializer put above; when the map has no entries, nothing
        // changes.
        if (Util.isNotEmpty(kafkaSecurityConfig.getExtPros())) {
            properties.putAll(kafkaSecurityConfig.getExtPros());
        }
        return new DefaultKafkaConsumerFactory<>(properties);
    }
}

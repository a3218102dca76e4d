/*
 * Binds the settings under the jobhub.kafka prefix into the extPros map, as a refresh-scoped
 * configuration bean that can be rebuilt when the context refreshes.
 */
package com.teldatro.jobhub.sdk.client.kafka;

import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@RefreshScope
@Configuration("com.teldatro.jobhub.sdk.client.kafka.KafkaSecurityConfig")
@ConfigurationProperties("jobhub.kafka")
@Data
public class KafkaSecurityConfig {
    private Map<String, Object> extPros;
}

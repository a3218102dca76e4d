package com.teldatro.jobhub.control.stub;

import com.teldatro.jobhub.sdk.model.KafkaTopics;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.web.filter.CommonsRequestLoggingFilter;

/**
 * Plain stand-in for the control server jobhub-control, which can't be had: it answers the SDK's
 * calls from memory and runs an embedded Kafka broker. It neither schedules nor dispatches.
 */
@SpringBootApplication
public class ControlStubApplication {

    public static void main(String[] args) {
        start(args);
    }

    /**
     * Port 13580 and the broker at localhost:9092 unless the arguments say otherwise.
     */
    public static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(ControlStubApplication.class)
                .properties("spring.application.name=jobhub-control",
                        "server.port=13580",
                        "server.servlet.context-path=/jobhub-control",
                        "control.kafka.port=9092",
                        "logging.level.org.springframework.web.filter.CommonsRequestLoggingFilter=DEBUG")
                .run(args);
    }

    @Bean(destroyMethod = "destroy")
    public EmbeddedKafkaKraftBroker embeddedKafkaBroker(@Value("${control.kafka.port}") int port) {
        EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 2, KafkaTopics.TEST_TOPIC);
        // The KRaft broker leaves kafkaPorts unused; it takes its port from its listeners.
        broker.brokerProperty("listeners", "EXTERNAL://localhost:" + port + ",CONTROLLER://localhost:0");
        broker.afterPropertiesSet();
        return broker;
    }

    /**
     * Prints each request it takes, with its body.
     */
    @Bean
    public CommonsRequestLoggingFilter requestLoggingFilter() {
        CommonsRequestLoggingFilter filter = new CommonsRequestLoggingFilter();
        filter.setIncludePayload(true);
        filter.setIncludeQueryString(true);
        filter.setMaxPayloadLength(10000);
        return filter;
    }
}

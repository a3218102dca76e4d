/*
 * Base for the SDK tests: a control server starts once, when this class loads, and every Spring
 * test context is pointed at it through discovery and the broker address.
 */
package com.teldatro.jobhub.sdk.test;

import com.teldatro.jobhub.control.stub.ControlStubApplication;
import com.teldatro.jobhub.control.stub.ControlStubController;
import com.teldatro.jobhub.sdk.client.JobClientAutoConfiguration;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The SDK as a host application loads it, against the stand-in control server and its broker.
 */
@SpringBootTest(classes = ClientTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.application.name=sdk-test")
public abstract class ControlStubTestBase {

    /**
     * Port 0 gives its HTTP server and its broker free ports; excluding JobClientAutoConfiguration
     * stops the control application from loading the SDK client itself.
     */
    protected static final ConfigurableApplicationContext CONTROL = ControlStubApplication.start("--server.port=0",
            "--control.kafka.port=0", "--spring.autoconfigure.exclude=" + JobClientAutoConfiguration.class.getName());

    protected static ControlStubController control() {
        return CONTROL.getBean(ControlStubController.class);
    }

    protected static int controlPort() {
        return ((WebServerApplicationContext) CONTROL).getWebServer().getPort();
    }

    @DynamicPropertySource
    static void controlServer(DynamicPropertyRegistry registry) {
        // Makes the control server the one simple-discovery instance of jobhub-control, using the
        // port it got at startup.
        registry.add("spring.cloud.discovery.client.simple.instances.jobhub-control[0].uri", () -> "http://localhost:" + controlPort());
        // The broker list comes from a system property, and is null if nothing has set it.
        registry.add("spring.kafka.bootstrap-servers", () -> System.getProperty("spring.embedded.kafka.brokers"));
    }
}

package com.teldatro.jobhub.sdk.test;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.context.annotation.Bean;

/**
 * The host application of the tests.
 */
@SpringBootApplication
public class ClientTestApplication {

    @Bean
    public ServiceInstance serviceInstance() {
        return new DefaultServiceInstance("sdk-test-1", "sdk-test", "localhost", 0, false);
    }
}

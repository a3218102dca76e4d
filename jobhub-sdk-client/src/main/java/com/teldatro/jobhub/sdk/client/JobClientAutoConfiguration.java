/*
 * Auto-configuration that scans the SDK package for components, enables three Feign clients and
 * defines two beans: the REST transport to the control node, which only exists when
 * JobClientActive allows it, and a provider of this node's identity.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.kernel.shared.vclient.ClientNode;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationExcludeFilter;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * Starts the job client in a Spring Boot application: its components, the three Feign clients and
 * the transport to the control node.
 */
@AutoConfiguration
@ComponentScan(value = "com.teldatro.jobhub.sdk.client",
        excludeFilters = @ComponentScan.Filter(type = FilterType.CUSTOM, classes = AutoConfigurationExcludeFilter.class))
@EnableFeignClients(clients = {JobHubJobApi.class, JobHubManageApi.class, JobHubMgrApi.class})
public class JobClientAutoConfiguration {

    // The fully qualified bean name keeps it from clashing with a bean of the same short name in
    // the host application; the transport wraps the ControlNode it is given.
    @Bean("com.teldatro.jobhub.sdk.client.Client2ControlRestClient")
    @JobClientActive
    public Client2ControlTransport client2ControlTransport(ControlNode controlNode) {
        return new Client2ControlRestClient(controlNode);
    }

    @Bean("com.teldatro.jobhub.sdk.client.ClientNodeProvider")
    public ClientNodeProvider clientNodeProvider(@Value("${JOBHUB_CLIENT_APP:${spring.application.name}}") String app) {
        // One ClientNode is built when the bean is created, from JOBHUB_CLIENT_APP or else
        // spring.application.name; the lambda returns that same instance on every call, so all
        // callers share one node identity.
        ClientNode clientNode = new ClientNode(app);
        return () -> clientNode;
    }
}

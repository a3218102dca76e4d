package com.teldatro.jobhub.sdk.client;

import com.teldatro.jobhub.sdk.model.internal.ClientConfigRequest;
import com.teldatro.jobhub.sdk.model.internal.ClientConfigResponse;
import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vclient.ClientNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component("com.teldatro.jobhub.sdk.client.NacosControlNode")
@JobClientActive
public class NacosControlNode implements ControlNode, InitializingBean {
    private final static Logger log = LoggerFactory.getLogger(NacosControlNode.class);

    @Autowired
    private ServiceInstance serviceInstance;

    @Autowired
    private DiscoveryClient discoveryClient;

    /**
     * Uses JOBHUB_CLIENT_APP when set, otherwise spring.application.name, and sends it as the app
     * in every config request.
     */
    @Value("${JOBHUB_CLIENT_APP:${spring.application.name}}")
    private String app;

    /**
     * Static, so all instances share this one scheduler thread for the config lookups.
     */
    static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    private static final String PATH = "/jobhub-control/feign/delay/control-config";

    /**
     * Volatile because the scheduler thread writes the address while callers read it from their
     * own threads.
     */
    private volatile String ip = "127.0.0.1";

    private volatile int port = 13580;

    final boolean verbose = Config.ConfigPriority.option().getBoolean("JOBHUB_CLIENT_VERBOSE", false);

    private volatile int uiPort = 13570;


    @Override
    public void afterPropertiesSet() throws Exception {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setReadTimeout(45000);
        requestFactory.setConnectTimeout(15000);
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        // Built once and reused by every run of the task below.
        ClientConfigRequest clientConfigRequest = new ClientConfigRequest();
        clientConfigRequest.setApp(app);
        clientConfigRequest.setNode(ClientNode.UUID_STR);
        Util.schedule(scheduledExecutorService, () -> {
            // An empty lookup ends this run and keeps the last known address.
            List<ServiceInstance> serviceInstanceList = new ArrayList<>(discoveryClient.getInstances("jobhub-control"));
            if(Util.isEmpty(serviceInstanceList)){
                return;
            }
            ServiceInstance serviceInstance = serviceInstanceList.get(0);
            URI url = serviceInstance.getUri();
            HttpHeaders headers = new HttpHeaders();
            headers.add("Content-Type", "application/json");
            HttpEntity<String> formEntity = new HttpEntity<>(JSONAccessor.impl().format(clientConfigRequest), headers);
            try {
                ResponseEntity<String> responseEntity = restTemplate.postForEntity(url + PATH , formEntity, String.class);
                int statusCode = responseEntity.getStatusCodeValue();
                if(statusCode == 200){
                    ClientConfigResponse clientConfigResponse = JSONAccessor.impl().read(responseEntity.getBody(), ClientConfigResponse.class);
                    // Each value is taken only if usable: an empty ip, or a port of zero or less,
                    // keeps the previous value, so a partial reply updates just the fields it
                    // sets.
                    if(Util.isNotEmpty(clientConfigResponse.getControlIp())){
                        this.ip = clientConfigResponse.getControlIp();
                    }
                    if(clientConfigResponse.getControlPort() > 0){
                        this.port = clientConfigResponse.getControlPort();
                    }
                    if(clientConfigResponse.getControlUiPort() > 0){
                        this.uiPort = clientConfigResponse.getControlUiPort();
                    }
                    if(verbose){
                        log.info(PATH + " result: " + responseEntity.getBody());
                    }
                }
            }catch (RestClientException e){
                if(verbose){
                    log.error(e.getMessage(), e);
                }else {
                    log.debug(e.getMessage());
                }
            }
        }, 5, TimeUnit.SECONDS, e -> {
            // Logs with the stack trace only in verbose mode, then returns true.
            if(verbose){
                log.error(e.getMessage(), e);
            }
            return true;
        }, () -> {
            return true;
        });
    }

    @Override
    public String ip() {
        return this.ip;
    }

    @Override
    public int port() {
        return this.port;
    }

    @Override
    public int uiPort() {
        return this.uiPort;
    }
}

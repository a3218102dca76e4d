/*
 * Sends the client's calls to the control node over HTTP and turns the replies into typed objects.
 * Each transport method (heartbeat, lockClient, heartbeatStat, taskIfDone, jobRuntimePush, log)
 * passes its request and a fixed path to rpc, which serializes the request to JSON, posts it and
 * reads the body into the given response class. The address is taken from the ControlNode on every
 * call, so a node whose ip or port changes is picked up by the next request. Failures in the post
 * or in reading the reply do not throw: the caller gets null.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.jobhub.sdk.model.JobRuntimeRequest;
import com.teldatro.jobhub.sdk.model.JobRuntimeResponse;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatRequest;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatResponse;
import com.teldatro.jobhub.sdk.model.TaskIfDoneRequest;
import com.teldatro.jobhub.sdk.model.TaskIfDoneResponse;
import com.teldatro.jobhub.sdk.model.internal.ClientNodeRegisterRequest;
import com.teldatro.jobhub.sdk.model.internal.ClientNodeRegisterResponse;
import com.teldatro.jobhub.sdk.model.internal.TaskLockRequest;
import com.teldatro.jobhub.sdk.model.internal.TaskLockResponse;
import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.vclient.Client2ServerTransport;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class Client2ControlRestClient  implements Client2ControlTransport {
    private final static Logger log = LoggerFactory.getLogger(Client2ControlRestClient.class);
    /**
     * Read once per instance from the JOBHUB_CLIENT_VERBOSE option, default false; when false, rpc
     * drops errors without logging them.
     */
    final boolean verbose = Config.ConfigPriority.option().getBoolean("JOBHUB_CLIENT_VERBOSE", false);

    private final RestTemplate restTemplate;
    private final ControlNode controlNode;

    public Client2ControlRestClient(ControlNode controlNode, RestTemplate restTemplate) {
        this.controlNode = controlNode;
        this.restTemplate = restTemplate;
    }

    /**
     * Builds its own RestTemplate: a connect taking over 15 seconds or a read waiting over 45
     * seconds fails the call, which rpc then turns into null.
     */
    public Client2ControlRestClient(ControlNode controlNode) {
        this.controlNode = controlNode;
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setReadTimeout(45000);
        requestFactory.setConnectTimeout(15000);
        this.restTemplate = new RestTemplate(requestFactory);
        // Placed at index 0 so String bodies are written and read as UTF-8, ahead of the default
        // String converter, which falls back to ISO-8859-1.
        this.restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
    }

    @Override
    public ClientNodeRegisterResponse heartbeat(ClientNodeRegisterRequest clientNodeRegisterRequest) {
        return this.rpc(clientNodeRegisterRequest, "/feign/delay/cronJob/jobClient/heartbeat", ClientNodeRegisterResponse.class);
    }

    private <T> T rpc(Object request, String path, Class<T> clazz){
        String url = "http://" + this.controlNode.ip() + ":" + this.controlNode.port() + "/jobhub-control";
        url += path;
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        // Serialization happens before the try, so a failure here reaches the caller as an
        // exception instead of null.
        HttpEntity<String> formEntity = new HttpEntity<>(JSONAccessor.impl().format(request), headers);
        T response = null;
        try {
            ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, formEntity, String.class);
            int statusCode = responseEntity.getStatusCodeValue();
            // Only 200 is accepted; with RestTemplate's default error handler, 4xx and 5xx already
            // arrive as exceptions, so this check turns other codes such as 204 into null.
            if(statusCode != 200){
                return null;
            }
            response = JSONAccessor.impl().read(responseEntity.getBody(), clazz);
        }catch (Exception e){
            if(verbose){
                log.error(e.getMessage());
            }
        }
        return response;
    }

    /**
     * Posts the entries of params plus a part named file, read from the given filesystem path, as
     * multipart form data, and parses a 200 reply the same way rpc does. Unlike rpc, it logs every
     * failure whatever the verbose option says, and returns null.
     */
    private <T> T restWithFile(Map<String, Object> params, String file, String path, Class<T> clazz) {
        String url = "http://" + this.controlNode.ip() + ":" + this.controlNode.port() + "/jobhub-control";
        url += path;
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "multipart/form-data");
        MultiValueMap<String, Object> body = new LinkedMultiValueMap();
        for (Map.Entry<String,Object> param: params.entrySet()) {
            body.add(param.getKey(), param.getValue());
        }
        body.add("file", new FileSystemResource(file));
        HttpEntity<MultiValueMap<String, Object>> formEntity = new HttpEntity<>(body, headers);
        T responses = null;
        try {
            ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, formEntity, String.class);
            int statusCode = responseEntity.getStatusCodeValue();
            if(statusCode != 200){
                return null;
            }
            responses = JSONAccessor.impl().read(responseEntity.getBody(), clazz);
        }catch (Exception e){
            log.error(e.getMessage());
        }
        return responses;
    }

    @Override
    public TaskLockResponse lockClient(TaskLockRequest taskLockRequest){
        return this.rpc(taskLockRequest, "/feign/delay/cronJob/jobClient/lockClient", TaskLockResponse.class);
    }

    @Override
    public TaskHeartbeatResponse heartbeatStat(TaskHeartbeatRequest taskHeartbeatRequest) {
        return this.rpc(taskHeartbeatRequest, "/feign/delay/heartbeatStat", TaskHeartbeatResponse.class);
    }

    @Override
    public TaskIfDoneResponse taskIfDone(TaskIfDoneRequest taskIfDoneRequest) {
        return this.rpc(taskIfDoneRequest, "/feign/delay/taskIfDone", TaskIfDoneResponse.class);
    }

    @Override
    public JobRuntimeResponse jobRuntimePush(JobRuntimeRequest jobRuntimeRequest) {
        return this.rpc(jobRuntimeRequest, "/feign/delay/jobRuntimePush", JobRuntimeResponse.class);
    }

    /**
     * 日志上传
     */
    public Client2ServerTransport.TaskLogResponse log(Client2ServerTransport.TaskLogRequest taskLogRequest){
        // The reply type comes from Client2ServerTransport rather than from this SDK's model
        // package.
        return this.rpc(taskLogRequest, "/feign/delay/cronJob/jobClient/log", Client2ServerTransport.TaskLogResponse.class);
    }

}

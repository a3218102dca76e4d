/*
 * Declares a second Feign client for the same control service, for management searches and task
 * retry. Every body is an untyped Object and every result is a BaseResult<Object>, so callers must
 * shape requests and read results themselves.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.module.shared.BaseResult;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(value = "jobhub-control", contextId = "JobHubMgrApi", url = "${LOCAL_CONTROL_URL:}")
public interface JobHubMgrApi {

    @PostMapping("/jobhub-control/feign/job/mgr/jobTypeList")
    BaseResult<Object> jobTypeList(@RequestBody Object request);

    @PostMapping("/jobhub-control/feign/job/mgr/jobSearch")
    BaseResult<Object> jobSearch(@RequestBody Object request);

    @PostMapping("/jobhub-control/feign/job/mgr/taskSearch")
    BaseResult<Object> taskSearch(@RequestBody Object request);

    /**
     * Unlike the other three calls, this path sits under feign/job rather than feign/job/mgr.
     */
    @PostMapping("/jobhub-control/feign/job/taskRetry")
    BaseResult<Object> taskRetry(@RequestBody Object request);

}

/*
 * Spring component that forwards bulk delay-task saves unchanged to the injected JobHubManageApi.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.jobhub.sdk.model.DelayTaskBulkSaveRequest;
import com.teldatro.jobhub.sdk.model.DelayTaskBulkSaveResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("com.teldatro.jobhub.sdk.client.PerfTestServiceImpl")
public class PerfTestServiceImpl implements PerfTestService {

    private static final Logger log = LoggerFactory.getLogger(PerfTestServiceImpl.class);

    @Autowired
    private JobHubManageApi jobHubManageApi;

    @Override
    public DelayTaskBulkSaveResponse bulkSaveDelayTask(DelayTaskBulkSaveRequest delayTaskSaveRequest) {
        // There is no null check or exception handling here, so any exception from the call
        // reaches the caller.
        return jobHubManageApi.bulkSaveDelayTask(delayTaskSaveRequest);
    }
}

/*
 * Implements JobHubWriter as a Spring component that turns task parameters into save requests for
 * JobHubManageApi. Each public method first resolves a target URI, either from a bean name through
 * SpringBeanUriGetter or from a Kafka topic, partition key and bean through
 * DelayTaskExecutor.kafkaChannel. It then delegates to one of two private builders. The builders
 * return the saved id, or null when the response is null or the call throws; exceptions are
 * logged, not rethrown.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.jobhub.sdk.model.CronTaskSaveRequest;
import com.teldatro.jobhub.sdk.model.CronTaskSaveResponse;
import com.teldatro.jobhub.sdk.model.DelayTaskSaveRequest;
import com.teldatro.jobhub.sdk.model.DelayTaskSaveResponse;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("com.teldatro.jobhub.sdk.client.SimpleJobHubWriter")
public class SimpleJobHubWriter implements JobHubWriter {

    private static final Logger log = LoggerFactory.getLogger(SimpleJobHubWriter.class);

    @Autowired
    private JobHubManageApi jobHubManageApi;

    /**
     * Optional injection means this field can be null, and only the non-Kafka methods use it, so
     * those methods need a SpringBeanUriGetter bean to exist.
     */
    @Autowired(required = false)
    private SpringBeanUriGetter springBeanUriGetter;

    public SimpleJobHubWriter() {
    }

    public Long cronTaskCreate(String name, String bean, String cron, String args, Integer userId, String module, String desc) {
        // A null end time is passed down, and cronTaskCreate0 sends it with 0L as the default.
        return cronTaskCreate(name, bean, cron, args, userId, module, desc, null);
    }

    public Long cronTaskCreate(String name, String bean, String cron, String args, Integer userId, String module, String desc, Long endTimeMs) {
        String uri = springBeanUriGetter.springBean(bean);
        return cronTaskCreate0(name, cron, uri, args, userId, module, desc, endTimeMs);
    }

    public Long cronTaskCreateViaKafka(String name, String bean, String cron, String args, Integer userId, String module, String desc, String kafkaTopic, String partKey) {
        return cronTaskCreateViaKafka(name, bean, cron, args, userId, module, desc, null, kafkaTopic, partKey);
    }

    public Long cronTaskCreateViaKafka(String name, String bean, String cron, String args, Integer userId, String module, String desc, Long endTimeMs, String kafkaTopic, String partKey) {
        // The Kafka variants never touch springBeanUriGetter, so they work even when that bean is
        // absent.
        String uri = DelayTaskExecutor.kafkaChannel(kafkaTopic, partKey, bean);
        return cronTaskCreate0(name, cron, uri, args, userId, module, desc, endTimeMs);
    }

    /**
     * Builds a DelayTaskSaveRequest and saves it. The id comes from the response, and null is
     * returned either when the response is null or when the call throws. Because of that, callers
     * cannot tell a failed call from a null id. The request is built before the try, so only the
     * remote call and the logging are guarded.
     */
    private Long delayTaskCreate0(String name, String args, long triggerTimeMs, int triggerIfMiss, Integer userId, String uri, String module, String desc) {
        DelayTaskSaveRequest delayTaskSaveRequest = new DelayTaskSaveRequest();
        delayTaskSaveRequest.setName(name);
        delayTaskSaveRequest.setCreateBy(userId);
        // modifyBy is fixed at -1 here, whereas the cron builder sets it to userId.
        delayTaskSaveRequest.setModifyBy(-1);
        delayTaskSaveRequest.setUri(uri);
        delayTaskSaveRequest.setArgs(args);
        delayTaskSaveRequest.setTriggerIfMiss(triggerIfMiss);
        delayTaskSaveRequest.setTriggerTimeMs(triggerTimeMs);
        delayTaskSaveRequest.setModule(module);
        delayTaskSaveRequest.setDesc(desc);

        try {
            DelayTaskSaveResponse delayTaskSaveResponse = jobHubManageApi.saveDelayTask(delayTaskSaveRequest);
            // The response is logged before the null check, so a null response is also logged.
            log.info("create delay task result: " + JSONAccessor.impl().format(delayTaskSaveResponse));
            if (delayTaskSaveResponse == null) {
                return null;
            }
            return delayTaskSaveResponse.getId();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;

    }

    public Long delayTaskCreate(String name, String bean, String arg, long triggeMilli, int missRetry, Integer userId, String module, String desc) {
        String uri = springBeanUriGetter.springBean(bean);
        return this.delayTaskCreate0(name, arg, triggeMilli, missRetry, userId, uri, module, desc);
    }

    public Long delayTaskCreateViaKafka(String name, String bean, String arg, long triggeMilli, int missRetry, Integer userId, String module, String desc, String kafkaTopic, String partKey) {
        String uri = DelayTaskExecutor.kafkaChannel(kafkaTopic, partKey, bean);
        return this.delayTaskCreate0(name, arg, triggeMilli, missRetry, userId, uri, module, desc);
    }

    /**
     * Unlike the delay builder, request construction sits inside the try, so an error while
     * filling the request also results in null.
     */
    private Long cronTaskCreate0(String name, String cron, String uri, String args, Integer userId, String module, String desc, Long endTimeMs) {
        try {
            CronTaskSaveRequest cronTaskSaveRequest = new CronTaskSaveRequest();
            cronTaskSaveRequest.setName(name);
            // lockName is set to true for every cron task created through this class.
            cronTaskSaveRequest.setLockName(true);
            cronTaskSaveRequest.setCreateBy(userId);
            cronTaskSaveRequest.setModifyBy(userId);
            cronTaskSaveRequest.setUri(uri);
            cronTaskSaveRequest.setArgs(args);
            cronTaskSaveRequest.setCron(cron);
            cronTaskSaveRequest.setModule(module);
            cronTaskSaveRequest.setDesc(desc);
            // Both shorter overloads pass a null endTimeMs, which convert2Self sends with 0L as
            // its default value.
            cronTaskSaveRequest.setEndTimeMs(Util.convert2Self(endTimeMs, 0L));

            CronTaskSaveResponse cronTaskSaveResponse = jobHubManageApi.saveCronTask(cronTaskSaveRequest);
            log.info("create cron task result: " + JSONAccessor.impl().format(cronTaskSaveResponse));
            if (cronTaskSaveResponse == null) {
                return null;
            }
            return cronTaskSaveResponse.getId();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }
}

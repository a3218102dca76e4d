/*
 * Declares the contract for creating delay and cron tasks, returning the new task id. One form
 * targets a Spring bean and another routes through a Kafka topic and partition key. The cron
 * overloads differ only in an optional end time.
 */
package com.teldatro.jobhub.sdk.client;

public interface JobHubWriter {


    /**
     * triggeMilli is the trigger time in milliseconds and missRetry the miss-trigger setting;
     * SimpleJobHubWriter forwards them as triggerTimeMs and triggerIfMiss.
     */
    Long delayTaskCreate(String name, String bean, String arg, long triggeMilli, int missRetry, Integer userId, String module, String desc);

    Long delayTaskCreateViaKafka(String name, String bean, String arg, long triggeMilli, int missRetry, Integer userId, String module, String desc, String kafkaTopic, String partKey);

    Long cronTaskCreate(String name, String bean, String cron, String arg, Integer userId, String module, String desc);

    Long cronTaskCreate(String name, String bean, String cron, String arg, Integer userId, String module, String desc, Long endTimeMs);

    /**
     * Adds a Kafka topic and partition key to the cron arguments so the task is delivered through
     * a Kafka channel instead of to a bean.
     */
    Long cronTaskCreateViaKafka(String name, String bean, String cron, String arg, Integer userId, String module, String desc, String kafkaTopic, String partKey);

    Long cronTaskCreateViaKafka(String name, String bean, String cron, String arg, Integer userId, String module, String desc, Long endTimeMs, String kafkaTopic, String partKey);
}

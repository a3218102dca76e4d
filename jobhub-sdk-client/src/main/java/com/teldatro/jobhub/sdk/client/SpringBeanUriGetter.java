/*
 * Resolves a Spring bean name into the URI stored on a task.
 */
package com.teldatro.jobhub.sdk.client;

public interface SpringBeanUriGetter {
    String springBean(String bean);
}

/*
 * Condition that lets guarded configuration be switched off by a single environment property.
 */
package com.teldatro.jobhub.sdk.client;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches unless the setting JOBHUB_CLIENT_ACTIVE is false.
 */
public class JobClientCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // An absent property yields the default true, so only an explicit
        // JOBHUB_CLIENT_ACTIVE=false turns the guarded beans off.
        return context.getEnvironment().getProperty("JOBHUB_CLIENT_ACTIVE", Boolean.class, true);
    }
}

/*
 * Annotation that lets Spring register the annotated type or bean method only when
 * JobClientCondition matches. It keeps runtime retention so Spring can read it.
 */
package com.teldatro.jobhub.sdk.client;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(JobClientCondition.class)
public @interface JobClientActive {
}

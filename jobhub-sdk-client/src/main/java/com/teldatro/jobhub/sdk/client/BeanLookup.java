/*
 * Declares one operation that maps a bean name string to an object, leaving the resolution
 * strategy to implementations.
 */
package com.teldatro.jobhub.sdk.client;

public interface BeanLookup {

    Object lookup(String bean);

}

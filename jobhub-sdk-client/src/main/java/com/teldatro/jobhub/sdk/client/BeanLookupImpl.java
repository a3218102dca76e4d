/*
 * Spring-registered implementation of the lookup contract whose result is null for every name
 * passed in, including null.
 */
package com.teldatro.jobhub.sdk.client;

import org.springframework.stereotype.Component;

@Component
@JobClientActive
public class BeanLookupImpl implements BeanLookup {

    // Default implementation resolves no beans.
    @Override
    public Object lookup(String bean) {
        return null;
    }
}

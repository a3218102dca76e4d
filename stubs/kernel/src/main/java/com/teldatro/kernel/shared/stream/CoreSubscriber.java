package com.teldatro.kernel.shared.stream;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public interface CoreSubscriber<T> {

    void onNext(T t);
}

package com.teldatro.kernel.shared;

import java.util.function.Supplier;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public interface ServiceProvider<T> extends Supplier<T> {
}

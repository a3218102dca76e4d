package com.teldatro.kernel.shared;

import java.lang.annotation.Documented;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
@Documented
public @interface OnlyTest {
}

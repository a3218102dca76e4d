package com.teldatro.kernel.shared;

import java.io.Serializable;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public interface Model extends Serializable {
}

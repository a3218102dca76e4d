package com.teldatro.module.shared;

import lombok.Data;

/**
 * Stand-in for the kernel library's result wrapper, which can't be had.
 */
@Data
public class BaseResult<T> {
    private boolean success;
    private String message;
    private T data;
}

package com.teldatro.kernel.shared;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public class DBOpeException extends RuntimeException {

    public DBOpeException(String message) {
        super(message);
    }

    public static DBOpeException from(String message) {
        return new DBOpeException(message);
    }
}

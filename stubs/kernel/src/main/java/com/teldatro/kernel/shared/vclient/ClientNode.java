package com.teldatro.kernel.shared.vclient;

import java.util.UUID;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public class ClientNode {

    /**
     * This process's node id.
     */
    public static final String UUID_STR = UUID.randomUUID().toString();

    private final String app;

    public ClientNode(String app) {
        this.app = app;
    }

    public String app() {
        return app;
    }
}

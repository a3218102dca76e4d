package com.teldatro.kernel.shared.vclient;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public interface ClientNodeRegister {

    interface ClientNodeProvider {
        ClientNode clientNode();
    }
}

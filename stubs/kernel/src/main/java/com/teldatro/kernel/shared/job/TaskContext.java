package com.teldatro.kernel.shared.job;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public interface TaskContext {

    void requestDeviceUrl(String requestUrl);

    void requestDeviceArgs(String requestArgs);

    void responseFromDevice(String response);
}

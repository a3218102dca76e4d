/*
 * Smallest control contract: one heartbeat that sends a node-register request and returns the
 * register response.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.jobhub.sdk.model.internal.ClientNodeRegisterRequest;
import com.teldatro.jobhub.sdk.model.internal.ClientNodeRegisterResponse;

public interface ControlTransport {

    ClientNodeRegisterResponse heartbeat(ClientNodeRegisterRequest request);

}

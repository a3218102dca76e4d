/*
 * Adapts the shared JobLogImpl to this SDK's JobLog interface by filling in the executor and node
 * identity.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.kernel.shared.vclient.ClientNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobLogImpl extends com.teldatro.kernel.shared.vclient.JobLogImpl implements JobLog {

    private static final Logger log = LoggerFactory.getLogger(JobLogImpl.class);

    public JobLogImpl(Client2ControlTransport jobClient2ControlTransport, String traceId, long taskId) {
        // Passes the static JobLog.jobLogExecutor and this node's ClientNode.UUID_STR, so every
        // instance shares that executor and node id.
        super(JobLog.jobLogExecutor, jobClient2ControlTransport, traceId, taskId, ClientNode.UUID_STR);
    }

}

/*
 * Declares the calls a job client makes to the control side: task locking, heartbeat statistics, a
 * done check and runtime push. It inherits the register heartbeat from ControlTransport and the
 * kernel Client2ServerTransport contract. Each call returns its response directly.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.jobhub.sdk.model.JobRuntimeRequest;
import com.teldatro.jobhub.sdk.model.JobRuntimeResponse;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatRequest;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatResponse;
import com.teldatro.jobhub.sdk.model.TaskIfDoneRequest;
import com.teldatro.jobhub.sdk.model.TaskIfDoneResponse;
import com.teldatro.jobhub.sdk.model.internal.TaskLockRequest;
import com.teldatro.jobhub.sdk.model.internal.TaskLockResponse;
import com.teldatro.kernel.shared.vclient.Client2ServerTransport;

public interface Client2ControlTransport extends ControlTransport, Client2ServerTransport {

    /**
     * Lock request and response types come from the internal model package, unlike the other three
     * calls.
     */
    TaskLockResponse lockClient(TaskLockRequest taskLockRequest);

    TaskHeartbeatResponse heartbeatStat(TaskHeartbeatRequest taskHeartbeatRequest);

    TaskIfDoneResponse taskIfDone(TaskIfDoneRequest taskIfDoneRequest);

    JobRuntimeResponse jobRuntimePush(JobRuntimeRequest jobRuntimeRequest);

}

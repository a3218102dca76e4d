/*
 * Re-exposes the kernel ClientNodeRegister provider contract in this package without adding
 * members.
 */
package com.teldatro.jobhub.sdk.client;

import com.teldatro.kernel.shared.vclient.ClientNodeRegister;

public interface ClientNodeProvider extends ClientNodeRegister.ClientNodeProvider {
}

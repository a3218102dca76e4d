/*
 * Supplies the control node's address: its host, service port and UI port.
 */
package com.teldatro.jobhub.sdk.client;

public interface ControlNode {

    /**
     * 管理节点IP地址
     */
    String ip();

    /**
     * 管理节点开放端口号
     */
    int port();

    /**
     * 管理节点ui端口号
     */
    int uiPort();
}

/*
 * Lists the states a job can be in, each paired with a display label that getName returns, apart
 * from the constant's own name().
 */
package com.teldatro.jobhub.sdk.model;

public enum JobStatus {

    INIT("初始化"),
    RUNNING("运行中"),
    SUCCESS("成功"),
    FAIL("失败"),
    COMPLETED("完成"),
    CANCEL("撤销");

    private final String name;

    private JobStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}

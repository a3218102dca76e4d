/*
 * Enumerates the modules a job can belong to, each with a display label, and gathers the constant
 * identifiers into a set for string lookups; some constants carry the OnlyPrivate or OnlyTest
 * marker.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.OnlyTest;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public enum JobModule {
    device("设备"),
    zhaocai("招财猫"),
    store_coo("store_coo"),
    billiard("台球(精彩瞬间)"),
    check("巡店"),
    checkPlan("计划巡店"),
    messagehub("消息中心"),
    @OnlyPrivate
    any("其他"),
    @OnlyPrivate
    jobhub("JobHub(内部)"),
    @OnlyPrivate
    _native("Native(内部)"),
    @OnlyTest
    test("测试"),
    @OnlyTest
    perfTest("性能测试"),
    ;
    private final String name;
    /**
     * The static block fills this set once from name() values, so NAME_SET.contains("check")
     * matches identifiers and never the labels.
     */
    public static final Set<String> NAME_SET = ConcurrentHashMap.newKeySet();
    static {
        for(final JobModule jobModule : JobModule.values()) {
            NAME_SET.add(jobModule.name());
        }
    }

    JobModule(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }


    /**
     * Returns the constant identifier, such as "_native", not the label that getName returns.
     */
    public String module() {
        return this.name();
    }

}

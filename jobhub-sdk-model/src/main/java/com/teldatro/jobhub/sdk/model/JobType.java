/*
 * Enumerates the kinds of job, each with a display label, starting with the CRON-HTTP type; the
 * test-only kinds carry the OnlyTest marker.
 */
package com.teldatro.jobhub.sdk.model;

import com.teldatro.kernel.shared.OnlyTest;
import lombok.Getter;

@Getter
public enum JobType {

    /**
     * No constant has a numeric code, so any value kept through ordinal() depends on this
     * declaration order.
     */
    cronJobHttpType("CRON-HTTP任务"),
    @OnlyTest
    test("测试"),

    deviceTagAssign("标签自动分配"),
    flowCalculate("MMS流量同步"),
    videoTimeJob("设备录像同步"),
    offlineConfigure("掉线告警配置"),
    sdConfigure("内存卡告警配置"),
    onOffCheckTask("设备在线状态同步"),
    onOffDataFlowTask("设备上下线数据流处理"),
    dataFlowSnapshotTask("数据流Snapshot"),
    deviceLocalLogTask("设备本地日志"),
    deviceDiskInfoTask("设备磁盘"),
    captureTask("设备封面抓拍"),
    diskFormatTask("设备磁盘格式化"),
    deviceControlReplyTask("设备Control Reply"),
    deviceOfficeMailTask("前一天设备掉线情况发送邮件"),
    deviceOnOffCheckOldTask("检查设备在线状态定时任务(迁移的老任务)"),
    deviceTimeDailyTask("运行时长每日跑批"),
    deviceAppVersionUpgradeTask("APP版本定时升级"),
    deviceBiDeviceOnlineReportTask("大屏行政区域设备状态每小时定时任务"),
    deviceBatchUpdateTaskCheckTask("批量升级检查定时任务"),
    devicePlanUpgradeTask("设备定时升级"),
    deviceGroupGprsSyncTask("企业流量组织架构同步"),
    deviceUpdateDeviceAlertStatusDetailTask("设备掉线告警定开启报表定时任务"),
    @OnlyTest
    testSubKafka("SUB-KAFKA测试"),
    @OnlyTest
    testJob2Kafka("JOB-R2-KAFKA测试"),
    ;
    /**
     * The class-level Lombok Getter turns this field into getName(), which returns the label,
     * while name() still gives the identifier, such as "captureTask".
     */
    private final String name;

    JobType(String name) {
        this.name = name;
    }


}

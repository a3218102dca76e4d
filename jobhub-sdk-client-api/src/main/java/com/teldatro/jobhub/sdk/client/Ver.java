/*
 * Holds the version as three interface constants and a build time loaded once from
 * build-info.properties, with the nested holder's static initializer running before the interface
 * field copies its value.
 */
package com.teldatro.jobhub.sdk.client;

import java.io.InputStream;
import java.util.Properties;

/**
 * 版本信息：主.次.补丁。
 * <p>
 * 构建时间从 classpath 下的 build-info.properties 文件中的 build.time 读取，读取失败时为 null
 */
public interface Ver {
    int version = 1;
    int minVersion = 9;
    int patch = 6;

    class T {
        static String BUILD_TIME;

        static {
            Properties properties = new Properties();
            // A missing resource yields a null stream, so load throws and the catch sets null; a
            // file without build.time also gives null.
            try (InputStream in = Ver.class.getClassLoader().getResourceAsStream("build-info.properties")) {
                properties.load(in);
                BUILD_TIME = properties.getProperty("build.time");
            } catch (Exception e) {
                BUILD_TIME = null;
            }
        }
    }

    //  Build time information
    String BUILD_TIME = T.BUILD_TIME;
}

/*
 * Checks that Ver's three version parts join with dots into the expected release string, and that
 * its build time parses as year-month-day hours:minutes:seconds.
 */
package com.teldatro.jobhub.sdk.client;

import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VerTest {

    @Test
    void versionAndBuildTime() {
        assertEquals("1.9.6", Ver.version + "." + Ver.minVersion + "." + Ver.patch);
        LocalDateTime.parse(Ver.BUILD_TIME, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}

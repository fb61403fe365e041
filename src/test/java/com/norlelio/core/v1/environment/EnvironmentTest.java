/*
 * Checks SystemInfo's environment report (its keys in order, the OS and Java values taken from
 * system properties, the memory format and a loopback host entry) and VersionInfo's lookup of a
 * version and location: from the jar for a library class, and from the test-classes directory
 * through a static getVersion for this class.
 */
package com.norlelio.core.v1.environment;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class EnvironmentTest {

    /**
     * Supplies the value the second test expects VersionInfo to report for this class, so changing
     * it means changing that assertion.
     */
    public static String getVersion() {
        return "7.1-test";
    }

    @Test
    void describesTheRunningEnvironment() {
        Map<String, String> info = SystemInfo.getEnvironmentInfo();
        assertEquals(Arrays.asList("Host", "Host OS", "Java Location", "Java Version", "Ruby Version",
            "Runtime Max Memory", "Runtime Min Memory"), Arrays.asList(info.keySet().toArray()));
        assertTrue(info.get("Host OS").startsWith(System.getProperty("os.name") + " "));
        assertTrue(info.get("Java Version").contains(System.getProperty("java.runtime.version")));
        assertEquals("JRuby Not Found", info.get("Ruby Version"));
        assertTrue(info.get("Runtime Max Memory").matches("\\d+ MB"));
        assertTrue(SystemInfo.getHostInfos(true).containsValue("127.0.0.1"));
    }

    @Test
    void readsVersionsFromAJarManifestOrAStaticGetVersion() {
        VersionInfo fromJar = VersionInfo.getVersionInfo(StringUtils.class);
        assertEquals("3.20.0", fromJar.getVersion());
        assertTrue(fromJar.getLocation().endsWith("commons-lang3-3.20.0.jar"), fromJar.getLocation());

        VersionInfo fromClass = VersionInfo.getVersionInfo(EnvironmentTest.class);
        assertEquals("7.1-test", fromClass.getVersion());
        assertTrue(fromClass.getLocation().endsWith("test-classes"), fromClass.getLocation());

        assertNull(VersionInfo.getVersionInfo(SystemInfo.class).getVersion());
    }
}

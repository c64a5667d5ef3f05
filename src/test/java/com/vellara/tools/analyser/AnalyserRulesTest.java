package com.vellara.tools.analyser;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the engine's jobs rest on: progress scaling, script escaping, platform matching.
 */
public class AnalyserRulesTest {

    @Test
    public void progressIsScaledToTheStartTotalAndOnlyGoesForward() {
        AnalysisEngineImplTest.RecordingMonitor monitor = new AnalysisEngineImplTest.RecordingMonitor();
        ProgressHandler progress = new ProgressHandler(monitor);
        // Text without the PROGRESS: prefix is not a progress line.
        assertFalse(progress.isApplicable("Could not load class p.A"));
        // START 200 begins with 200. STEP 3/4 reports 150 (3/4 of 200). The repeated 3/4 and the
        // lower 1/4 report nothing. Only the remaining 50 follows, then done.
        for (String line : new String[] {"START 200", "STEP 3/4", "STEP 3/4", "STEP 1/4",
                "PAUSE 2", "END"}) {
            assertTrue(progress.isApplicable("PROGRESS: " + line));
            progress.update("PROGRESS: " + line);
        }
        assertEquals("begin 200, worked 150, worked 50, done", monitor.calls.toString());
    }

    @Test
    public void batchFileEscapesForShAndWindows() throws Exception {
        // The arguments cover a space, a sh variable, a Windows variable and embedded quotes.
        ProcessBuilder pb = new ProcessBuilder("/opt/my tool/run", "$HOME", "%PATH%", "\"a b\"");
        pb.environment().put("VELLARA_TEST", "x y");

        StringWriter sh = new StringWriter();
        new BatchFileWriter(false).write(pb, sh);
        // For sh, $ is escaped with a backslash, % is left as it is, and each line continues with
        // a backslash.
        assertEquals("#!/bin/sh\nexport VELLARA_TEST=\"x y\"\n\"/opt/my tool/run\" \\\n"
                + "  \\$HOME \\\n  %PATH% \\\n  \"a b\"\n", sh.toString());

        StringWriter bat = new StringWriter();
        new BatchFileWriter(true).write(pb, bat);
        // For Windows, % is doubled so %PATH% stays literal, $ is left as it is, lines end in CRLF
        // and continue with ^.
        assertEquals("set VELLARA_TEST=\"x y\"\r\n\"/opt/my tool/run\" ^\r\n"
                + "  $HOME ^\r\n  %%PATH%% ^\r\n  \"a b\"\r\n", bat.toString());
    }

    @Test
    public void platformMatchesOsAndBits() {
        Platform linux64 = analyser("linux", "x86_64");
        // Only OS and bit width are compared, so aarch64 matches an x86_64 analyser.
        assertTrue(system("Linux", "amd64").matches(linux64));
        assertTrue(system("Linux", "aarch64").matches(linux64));
        assertFalse(system("Linux", "i386").matches(linux64));
        assertFalse(system("Mac OS X", "x86_64").matches(linux64));
        assertTrue(system("Windows 10", "x86").matches(analyser("win32", "x86")));
        assertTrue(system("Windows 10", "x86").isWindows());
        // An architecture the matcher does not know matches nothing, not even an analyser with the
        // same name.
        assertFalse(system("Linux", "ppc64").matches(analyser("linux", "ppc64")));
    }

    private static Platform system(String osName, String osArch) {
        Properties props = new Properties();
        props.setProperty("os.name", osName);
        props.setProperty("os.arch", osArch);
        return Platform.fromSystemProperties(props);
    }

    private static Platform analyser(String os, String arch) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Analyser-OS", os);
        headers.put("Analyser-Arch", arch);
        return Platform.fromAnalyser(headers);
    }
}

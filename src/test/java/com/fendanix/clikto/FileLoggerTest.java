/*
 * Checks that LogUtils.logEvent reaches the application's FileLogger and is written to app_log.txt
 * in the external files directory, keeping WARNING lines and dropping DEBUG ones once the level is
 * WARNING.
 */
package com.fendanix.clikto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    @Test
    public void linesLandInAppLogUpToTheSetLevel() throws Exception {
        MyApplication app = (MyApplication) App.app();
        app.getFileLogger().setLogLevel(FileLogger.WARNING);
        LogUtils.logEvent("Dialer", FileLogger.WARNING, "kept");
        LogUtils.logEvent("Dialer", FileLogger.DEBUG, "dropped");

        String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "app_log.txt").toPath()));
        // (?s) lets .* cross lines; the line must read as a bracketed timestamp with milliseconds,
        // the bracketed level, then tag, colon and message, ending in a line break.
        assertTrue(log, log.matches("(?s).*\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}] \\[WARNING] Dialer: kept\\R.*"));
        assertFalse(log.contains("dropped"));
    }
}

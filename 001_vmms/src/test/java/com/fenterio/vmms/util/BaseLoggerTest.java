/*
 * Exercises the static BaseLogger facade and two small helpers. The first test switches the
 * process-wide platform to a JavaLogger at WARN level, then checks level filtering, the daily log
 * file, listing every log file in the folder and deleting one. That state is shared by the whole
 * test run, so the finally block puts back INFO level and a SimpleLogger. The other tests check
 * that SimpleLogger accepts a null exception and that JSONFileLoader returns a stream's full text.
 */
package com.fenterio.vmms.util;

import com.fenterio.vmms.util.enums.LogLevel;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.util.logging.JavaLogger;
import com.fenterio.vmms.util.logging.SimpleLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BaseLoggerTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void levelPlatformDailyFileAndDeletingLogFiles() throws Exception {
        // The bundled loggers keep their logs under the working directory.
        File directory = new File("VMSDK-Logs").getAbsoluteFile();
        // The expected daily file name carries today's date as an eight-digit year, month and day
        // stamp, in the same folder the JavaLogger writes to.
        File today = new File(directory, "vmsdk-log-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
        BaseLogger.setLogPlatform(new JavaLogger());
        // At WARN, the info message below must not reach the file, while the warning must.
        BaseLogger.setLogLevel(LogLevel.WARN);
        try {
            BaseLogger.logInfo("below the level");
            BaseLogger.logWarn("at the level");
            assertTrue(read(today).contains("[WARN] at the level"));
            assertFalse(read(today).contains("below the level"));

            // An empty file with an older stamp is enough for getAllLogFiles to list it beside
            // today's file.
            File older = new File(directory, "vmsdk-log-20000101.txt");
            Files.write(older.toPath(), new byte[0]);
            BaseLogger logger = BaseLogger.getInstance();
            assertTrue(logger.getAllLogFiles().containsAll(Arrays.asList(today.getName(), older.getName())));

            // Deleting another day's file must remove only that file and leave today's content in
            // place.
            logger.deleteLogFile(older.getName());
            assertFalse(older.exists());
            assertTrue(read(today).contains("[WARN] at the level"));

            // Today's file starts again and keeps receiving messages.
            logger.deleteLogFile(today.getName());
            // After today's file is deleted, the next message must create it again, holding only
            // the new line.
            BaseLogger.logError("after the delete");
            assertFalse(read(today).contains("[WARN] at the level"));
            assertTrue(read(today).contains("[ERROR] after the delete"));
        } finally {
            // Restores the shared logger state even when an assertion above fails.
            BaseLogger.setLogLevel(LogLevel.INFO);
            BaseLogger.setLogPlatform(new SimpleLogger());
        }
    }

    @Test
    public void simpleLoggerTakesAnErrorWithoutException() {
        // Passes as long as the call returns without throwing on the null exception.
        new SimpleLogger().logError("no exception", null);
    }

    @Test
    public void jsonIsReadToTheEndOfTheStream() {
        // Reports as available only the bytes of its first part.
        SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream("{\"a\":".getBytes()),
                new ByteArrayInputStream("1}".getBytes()));
        // The result must hold both parts of the sequence, so the loader has to keep reading to
        // the end of the stream rather than stop at the first part.
        assertEquals("{\"a\":1}", JSONFileLoader.loadJSONFromInputStream(in));
    }
}

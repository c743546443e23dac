/*
 * Tests the file Logger that initSDK starts. It checks one version header followed by debug lines
 * in the day's file, logging from another thread while the writer starts, and pruning of old log
 * files. setUp clears the singleton, and start makes a new client and calls initSDK. Lines are
 * written on the writer handler's looper, which each test idles before reading files.
 */
package app.remote.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.remote.RemoteServiceClient;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // No card is mounted here, so initSDK logs under the cache dir, by process name.
    private final File dir = new File(app.getCacheDir(), "log/" + app.getPackageName());
    /**
     * The name must match the file that Logger writes for the current date, or the reads below
     * miss it.
     */
    private final File today = new File(dir, "log_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");

    @Before
    public void setUp() {
        Logger.instance = null; // a new process's logger
    }

    private Logger start() {
        new RemoteServiceClient().initSDK(app);
        return Logger.getInstance();
    }

    @Test
    public void debugLinesFollowOneVersionHeaderInTheDaysFile() throws Exception {
        Logger logger = start();
        // Arguments are formatted into the message, so this line ends with "first 1".
        logger.debug("first %d", 1);
        logger.debug("second");
        shadowOf(logger.writerHandler.getLooper()).idle();

        List<String> lines = Files.readAllLines(today.toPath());
        assertTrue(lines.get(0).endsWith("; " + Build.MODEL + "; "));
        // Only one line ends with the model, so the header is written once, not before each debug
        // line.
        assertEquals(1, lines.stream().filter(l -> l.endsWith(Build.MODEL + "; ")).count());
        assertTrue(lines.get(1).endsWith(" - first 1"));
        assertTrue(lines.get(2).endsWith(" - second"));
    }

    @Test
    public void anotherThreadMayLogWhileInitSdkStartsTheWriter() {
        List<Throwable> failures = new ArrayList<>();
        // initLog's own "initLogFile" line comes while it starts the writer: log from another
        // thread right then.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("initLogFile")) {
                    // The other thread logs and is joined before initLog goes on, so it runs in
                    // the middle of the writer's start-up; anything it throws is collected in
                    // failures.
                    Thread other = new Thread(() -> Logger.getInstance().debug("meanwhile"));
                    other.setUncaughtExceptionHandler((thread, e) -> failures.add(e));
                    other.start();
                    try {
                        other.join();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        try {
            start();
        } finally {
            ShadowLog.stream = null;
        }
        // An empty list means the other thread's debug call did not throw.
        assertEquals(List.of(), failures);
    }

    @Test
    public void oldestLogFilesAreDeletedBeyondMaxFiles() throws Exception {
        dir.mkdirs();
        // Makes 12 dated files for days 10 to 21; with today's file that is 13 matching names, of
        // which 10 are kept.
        for (int day = 10; day < 22; day++) {
            new File(dir, "log_2026-01-" + day + ".log").createNewFile();
        }
        // This name does not match the log filter, so pruning leaves it alone.
        new File(dir, "other.txt").createNewFile();
        Logger logger = start();
        logger.debug("line");
        shadowOf(logger.writerHandler.getLooper()).idle();

        for (int day = 10; day < 22; day++) {
            // Only days 10 to 12, the three oldest names, are deleted; days 13 to 21 and today's
            // file make up the 10 that remain.
            assertEquals(day >= 13, new File(dir, "log_2026-01-" + day + ".log").exists());
        }
        assertTrue(new File(dir, "other.txt").exists());
        assertTrue(today.exists());
        assertEquals(10, dir.listFiles(logger.logFileFilter).length);
    }
}

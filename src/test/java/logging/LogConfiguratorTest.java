package logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogConfiguratorTest {

    private String logText(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileLoggerWritesAtTheChosenLevel() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log/streamer.log");
        LogConfigurator.attachFileLogger(file);
        Logger logger = LoggerFactory.getLogger("ST-Test");

        LogConfigurator.setDetailLogging(false);
        logger.debug("hidden detail");
        logger.info("plain info");
        LogConfigurator.setDetailLogging(true);
        logger.debug("shown detail");

        String text = logText(file);
        assertFalse(text.contains("hidden detail"));
        assertTrue(text.contains("I/ST-Test"));
        assertTrue(text.contains("plain info"));
        assertTrue(text.contains("shown detail"));
    }

    @Test
    public void crashIsDumpedToTheLogThenForwarded() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log/crash.log");
        LogConfigurator.attachFileLogger(file);
        Throwable[] forwarded = new Throwable[1];
        DumpingExceptionHandler handler = new DumpingExceptionHandler((t, e) -> forwarded[0] = e);

        IllegalStateException crash = new IllegalStateException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, forwarded[0]);
        String text = logText(file);
        assertTrue(text.contains("dump"));
        assertTrue(text.contains("IllegalStateException: boom"));
    }
}

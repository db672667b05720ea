/*
 * Reconfigures the logback root logger at runtime. One method switches its level, and the other
 * attaches a size-rolling file appender. That appender is remembered in a static field, so a
 * repeat call with the same path is skipped.
 */
package logging;

import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;

import org.slf4j.LoggerFactory;

public class LogConfigurator {
    private static final String TAG = "ST-Log";

    /**
     * Holds the appender this class last attached, and is null until one starts.
     */
    private static FileAppender<ILoggingEvent> fileAppender;

    public static void setDetailLogging(boolean isDetail) {
        // The cast needs SLF4J bound to logback; any other binding throws ClassCastException here.
        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        final ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(isDetail ? Level.DEBUG: Level.INFO);
    }

    public static void attachFileLogger(File logfile) {
        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        final ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);

        if (fileAppender != null) {
            if (fileAppender.getFile().equals(logfile.getAbsolutePath())) {
                Log.d(TAG, "log file equals");
                return;
            } else {
                // The old appender is detached and stopped first, so events never go to two files.
                rootLogger.detachAppender(fileAppender);
                fileAppender.stop();
                fileAppender = null;
            }
        }
        try {
            // A path with no parent gives null here, and the resulting exception is caught below.
            if (!logfile.getParentFile().exists() && !logfile.getParentFile().mkdirs()) {
                Log.e(TAG, "log directory not created");
                return;
            }

            final RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
            fileAppender.setContext(loggerContext);
            fileAppender.setAppend(true);
            fileAppender.setFile(logfile.getAbsolutePath());

            final FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
            // For /data/app.log the pattern is /data/app.%i.log, so rolled files are app.1.log to
            // app.9.log.
            String filePattern = logfile.getParent() + File.separatorChar + logfile.getName().replace(".log", ".%i.log");
            rollingPolicy.setFileNamePattern(filePattern);
            rollingPolicy.setMinIndex(1);
            rollingPolicy.setMaxIndex(9);
            rollingPolicy.setParent(fileAppender);
            rollingPolicy.setContext(loggerContext);
            rollingPolicy.start();

            final SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
            triggeringPolicy.setContext(loggerContext);
            // Rolls over once the active file passes 5 MB.
            triggeringPolicy.setMaxFileSize(FileSize.valueOf("5 MB"));
            triggeringPolicy.start();

            fileAppender.setTriggeringPolicy(triggeringPolicy);
            fileAppender.setRollingPolicy(rollingPolicy);

            final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(loggerContext);
            // Prints the date and the level initial, then the logger and thread names fitted to 8
            // and 6 chars, then the simple class name and the method.
            encoder.setPattern("%date %.-1level/%-8.-8logger [%-6.-6thread] %class{0}::%method %msg%n");
            encoder.start();

            fileAppender.setEncoder(encoder);
            fileAppender.start();

            // Set only after start succeeds, so a failed attempt leaves the field null and the
            // next call tries again.
            LogConfigurator.fileAppender = fileAppender;
            rootLogger.addAppender(fileAppender);
        } catch (Throwable e) {
            Log.w(TAG, "failed to config logger - " + e);
        }
    }

}

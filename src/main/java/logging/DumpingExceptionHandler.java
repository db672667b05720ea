/*
 * Uncaught-exception handler that writes the throwable and its stack trace at warn level to the
 * ST-SRS logger, then forwards it through the parent class.
 */
package logging;

import androidx.annotation.NonNull;

import org.slf4j.LoggerFactory;

public class DumpingExceptionHandler extends ForwardingExceptionHandler {

    public DumpingExceptionHandler() {
        // With a null delegate the exception is only logged.
        this(null);
    }

    public DumpingExceptionHandler(Thread.UncaughtExceptionHandler delegate) {
        super(delegate);
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        org.slf4j.Logger logger = LoggerFactory.getLogger("ST-SRS");
        logger.warn("dump\n", throwable);
        super.uncaughtException(thread, throwable);
    }
}

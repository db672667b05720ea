/*
 * Handler that passes each uncaught exception to an optional wrapped handler; subclasses override
 * uncaughtException and call super to keep the forwarding.
 */
package logging;

import androidx.annotation.NonNull;

public class ForwardingExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler delegate;

    public ForwardingExceptionHandler(Thread.UncaughtExceptionHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        // A null delegate makes forwarding a no-op.
        if (delegate != null) {
            delegate.uncaughtException(thread, throwable);
        }
    }
}

/*
 * Runs each submitted task at once on the calling thread, so any exception from the task reaches
 * the caller; INSTANCE is the only instance.
 */
package kotlinx.coroutines.tasks;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Executor;

final class DirectExecutor implements Executor {
    @NotNull
    public static final DirectExecutor INSTANCE = new DirectExecutor();

    private DirectExecutor() {
        super();
    }

    @Override
    public void execute(@NotNull Runnable runnable) {
        runnable.run();
    }
}

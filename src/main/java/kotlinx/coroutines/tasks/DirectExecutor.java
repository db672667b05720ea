package kotlinx.coroutines.tasks;

import e8.l_2;

import java.util.concurrent.Executor;

/**
 * Runs each task synchronously on the calling thread, before execute returns.
 */
final class DirectExecutor implements Executor {
    @l_2
    public static final DirectExecutor INSTANCE = new DirectExecutor();

    private DirectExecutor() {
        super();
    }

    @Override
    public void execute(@l_2 Runnable runnable) {
        runnable.run();
    }
}

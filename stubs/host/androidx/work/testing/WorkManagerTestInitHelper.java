/*
 * Stand-in for androidx.work:work-testing's WorkManagerTestInitHelper (the registry here has no
 * work-testing AAR): gives each Robolectric test a fresh WorkManager whose work runs on the
 * calling thread, with an in-memory work database.
 */
package androidx.work.testing;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executor;

public final class WorkManagerTestInitHelper {

    private WorkManagerTestInitHelper() {
    }

    /**
     * Replaces the WorkManager that WorkManager.getInstance returns. Enqueued work without
     * constraints or delay runs during enqueue, except Worker.startWork, which WorkManager posts
     * to the main thread: idle the main looper to run it.
     */
    public static void initializeTestWorkManager(Context context) {
        Executor direct = Runnable::run;
        Configuration configuration = new Configuration.Builder()
                .setExecutor(direct)
                .setTaskExecutor(direct)
                .build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context.getApplicationContext(), configuration,
                new WorkManagerTaskExecutor(direct), true));
    }
}

/*
 * Stand-in for androidx.work:work-testing's WorkManagerTestInitHelper (the registry here has no
 * work-testing AAR): gives each Robolectric test a fresh WorkManager whose work runs on the
 * calling thread, with an in-memory work database, and a TestDriver that ends a request's initial
 * delay (WorkManager's own clock is the JVM's, which Robolectric's idling does not move).
 */
package androidx.work.testing;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;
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
        // WorkManager runs work only in the app's own process, named after the package as Android
        // names it; Robolectric leaves the name unset when the manifest has application meta-data.
        context.getApplicationInfo().processName = context.getPackageName();
        Executor direct = Runnable::run;
        Configuration configuration = new Configuration.Builder()
                .setExecutor(direct)
                .setTaskExecutor(direct)
                .build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context.getApplicationContext(), configuration,
                new WorkManagerTaskExecutor(direct), true));
    }

    /** The driver of the WorkManager that initializeTestWorkManager set up. */
    public static TestDriver getTestDriver(Context context) {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
        return id -> {
            // the delay counts from the last enqueue: move that back by the delay and schedule again
            WorkSpecDao specs = workManager.getWorkDatabase().workSpecDao();
            WorkSpec spec = specs.getWorkSpec(id.toString());
            specs.setLastEnqueuedTime(id.toString(), spec.lastEnqueueTime - spec.initialDelay);
            Schedulers.schedule(workManager.getConfiguration(), workManager.getWorkDatabase(),
                    workManager.getSchedulers());
        };
    }
}

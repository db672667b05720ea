/*
 * Stand-in for androidx.work:work-testing's TestDriver (the registry here has no work-testing AAR),
 * got from WorkManagerTestInitHelper.getTestDriver: lets a test end the waits of enqueued work.
 */
package androidx.work.testing;

import java.util.UUID;

public interface TestDriver {

    /** Takes the work as past the initial delay its request was built with. */
    void setInitialDelayMet(UUID workSpecId);
}

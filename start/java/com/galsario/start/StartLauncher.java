package com.galsario.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: runs {@link StartScenario} (the app under Robolectric, as Android
 * starts it) outside the test suite and exits with its outcome.
 */
public final class StartLauncher {

    private StartLauncher() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartScenario.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "start: done" : "start: failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

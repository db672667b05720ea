/*
 * Runnable that, when run, has the repository mark the alerts of its one profile as solved.
 */
package com.galsario.streamer.alert;

public class ProfileSolveTask implements Runnable {
    private final AlertRepository repo;
    private final String profileId;

    public ProfileSolveTask(AlertRepository repo, String profileId) {
        this.repo = repo;
        this.profileId = profileId;
    }

    @Override
    public void run() {
        repo.markSolved(profileId);
    }
}

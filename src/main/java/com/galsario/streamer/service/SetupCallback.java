/*
 * Callbacks reporting a setup flow's start, readiness, verification, finish, cancellation and
 * errors.
 */
package com.galsario.streamer.service;

public interface SetupCallback {
    public void onError(SessionInfo sessionInfo);

    public void onFinished();

    public void onReady(boolean trusted);

    public void onStarted();

    public void onVerified(boolean cancelled);


    public void onCancel();
}

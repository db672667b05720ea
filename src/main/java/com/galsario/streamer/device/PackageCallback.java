/*
 * Base package callback whose notifyPackage and release do nothing, plus DelegatingCallback, which
 * forwards both calls to a wrapped callback. Subclasses of DelegatingCallback override these
 * methods and call super so the wrapped callback still sees every call; with a null delegate the
 * forwarding does nothing.
 */
package com.galsario.streamer.device;

import android.content.pm.Signature;
import android.os.RemoteException;

import androidx.annotation.CallSuper;

public class PackageCallback {

    public void notifyPackage(String sessionId, Signature[] signatures, String packageName, int state) throws RemoteException {
    }

    public static class DelegatingCallback extends PackageCallback {

        private final PackageCallback delegate;

        public DelegatingCallback(PackageCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public @CallSuper void notifyPackage(String sessionId, Signature[] signatures, String packageName, int state) throws RemoteException {
            if (delegate != null) delegate.notifyPackage(sessionId, signatures, packageName, state);
        }

        @Override
        public @CallSuper void release() throws Exception {
            if (delegate != null) delegate.release();
        }
    }

    public void release() throws Exception {

    }
}

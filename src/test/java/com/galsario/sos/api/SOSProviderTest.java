package com.galsario.sos.api;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SOSProviderTest {

    /** The stub's binder as another process sees it: no local interface, so calls go through Parcels. */
    private static IBinder remote(IBinder binder) {
        return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (proxy, method, args) -> method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args));
    }

    @Test
    public void callsCrossTheBinderBothWays() throws Exception {
        List<String> seen = new ArrayList<>();
        SOSProvider.SOSProviderStub provider = new SOSProvider.SOSProviderStub() {
            private SOSCallback callback;

            @Override
            public void start(Bundle bundle) throws android.os.RemoteException {
                seen.add("start " + bundle.getString("code"));
                callback.onMessage(7, "started");
            }

            @Override
            public void addCallback(SOSCallback cb) {
                callback = cb;
            }

            @Override
            public void removeCallback(SOSCallback cb) {
                callback = null;
            }

            @Override
            public void stop() {
                seen.add("stop");
            }

            @Override
            public String version() {
                return "1.2";
            }

            @Override
            public void setServerAddress(String address) {
                seen.add("server " + address);
            }
        };
        SOSCallback.SOSCallbackStub callback = new SOSCallback.SOSCallbackStub() {
            @Override
            public void onMessage(int what, String msg) {
                seen.add("message " + what + " " + msg);
            }

            @Override
            public void onEvent(int what, long interval, String id) {
            }
        };

        SOSProvider client = SOSProvider.SOSProviderStub.asInterface(remote(provider));
        assertEquals("1.2", client.version());
        client.setServerAddress("https://sos.example");
        client.addCallback(SOSCallback.SOSCallbackStub.asInterface(remote(callback)));
        Bundle bundle = new Bundle();
        bundle.putString("code", "123456");
        client.start(bundle);
        client.stop();

        assertEquals(List.of("server https://sos.example", "start 123456", "message 7 started", "stop"), seen);
    }
}

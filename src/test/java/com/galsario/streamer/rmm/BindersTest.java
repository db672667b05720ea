package com.galsario.streamer.rmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.util.Base64;

import com.galsario.sos.api.SOSCallback;
import com.galsario.sos.api.SOSProvider;
import com.galsario.streamer.StreamerControl;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.openssl.CertificateHelperTest;
import com.galsario.streamer.service.ServiceInfo2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The RMM and SOS binders as another app calls them (through Parcels), before StreamerService can hand them out. */
@RunWith(RobolectricTestRunner.class)
public class BindersTest {

    private Application app;
    private byte[] callerCert;
    private KeyPair key;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        callerCert = CertificateHelperTest.certificate(CertificateHelperTest.SIGNER_PEM).getEncoded();
        shadowOf(app.getPackageManager()).setNameForUid(Process.myUid(), app.getPackageName());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(callerCert)};
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
    }

    /** The caller's access key: its package name and signing certificate signed with the key's private half. */
    private String accessKey() throws Exception {
        byte[] signature = new SignatureVerifier.SignerBuilder().withPkgName(app.getPackageName())
                .withPkgCert(callerCert).withPkcs8Key(key.getPrivate().getEncoded()).sign();
        return Base64.encodeToString(signature, Base64.NO_WRAP);
    }

    /** The binder as another process sees it: no local interface, so calls go through Parcels. */
    private static IBinder remote(IBinder binder) {
        return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (proxy, method, args) -> {
                    try {
                        return method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @Test
    public void sosClientWithAnAccessKeyGetsTheStatusAndStartsAndStops() throws Exception {
        List<Object> calls = new ArrayList<>();
        StreamerService.RemoteCallback[] observer = new StreamerService.RemoteCallback[1];
        StreamerControl streamer = (StreamerControl) Proxy.newProxyInstance(StreamerControl.class.getClassLoader(),
                new Class<?>[]{StreamerControl.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addCallback")) observer[0] = (StreamerService.RemoteCallback) args[0];
                    calls.add(method.getName());
                    return null;
                });
        SOSProviderImpl impl = new SOSProviderImpl(app, streamer);
        impl.setStartHandler(params -> calls.add("start " + params.getString("code")));
        impl.setPublicKey(Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
        SOSProvider client = SOSProvider.SOSProviderStub.asInterface(remote(impl));

        assertThrows(RemoteException.class, () -> client.start(new Bundle()));
        assertThrows(RemoteException.class, () -> client.setServerAddress(Base64.encodeToString(new byte[256], Base64.NO_WRAP)));

        client.setServerAddress(accessKey());
        List<String> messages = new ArrayList<>();
        client.addCallback(SOSCallback.SOSCallbackStub.asInterface(remote(new SOSCallback.SOSCallbackStub() {
            @Override
            public void onMessage(int what, String msg) {
                messages.add(what + " " + msg);
            }

            @Override
            public void onEvent(int what, long id, String json) {
            }
        })));
        observer[0].onServiceStatus(new ServiceInfo2.ServiceInfoBuilder()
                .setState(StreamerService.ServerStatus.STATUS_SERVER_STARTED).setToken("123456789").build());
        Bundle params = new Bundle();
        params.putString("code", "4711");
        client.start(params);
        client.stop();

        assertEquals(List.of("1 {\"token\":\"123456789\",\"error\":0}"), messages);
        assertEquals(List.of("addCallback", "start 4711", "clearState"), calls);
    }

    private static boolean call(IBinder binder, int code, String... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(AidlInterface.DESCRIPTOR);
            for (String arg : args) data.writeString(arg);
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Test
    public void rmmAgentNotSignedWithTheVendorKeyIsRefused() throws Exception {
        RmmBinder binder = new RmmBinder(app, null, null);

        assertFalse(call(binder, AidlInterface.Stub.TRANSACTION_verifyCaller, accessKey()));
        assertFalse(call(binder, AidlInterface.Stub.TRANSACTION_deployGateway, "https://gateway.example", "{}"));
        assertFalse(call(binder, AidlInterface.Stub.TRANSACTION_deployWithCode, "ABCDEFGHIJKLUS"));
        assertFalse(call(binder, AidlInterface.Stub.TRANSACTION_setRmmCode, "rmm-1"));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(AidlInterface.DESCRIPTOR);
        binder.transact(AidlInterface.Stub.TRANSACTION_getRmmCode, data, reply, 0);
        reply.readException();
        assertNull(reply.readString());
    }
}

package com.galsario.streamer.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.galsario.streamer.openssl.CertificateHelperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BoundServiceProviderTest {
    private static final String ACTION = "com.galsario.streamer.addon.knox.BIND";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A provider that only records the binder it is given. */
    static class AddonClient extends BoundServiceProvider {
        final ProviderInfo info = new ProviderInfo.Builder().setKind(AddonType.KNOX).setPossible(true).build();
        IBinder binder;

        AddonClient(Application app) {
            super(app, new Handler(Looper.getMainLooper()));
        }

        @NonNull
        @Override
        protected Intent[] getServiceIntents() {
            return resolveTrustedIntents(new Intent(ACTION));
        }

        @Override
        protected boolean isBinderUsable(@NonNull IBinder binder) {
            this.binder = binder;
            return true;
        }

        @Override
        protected void clearConnection() {
            binder = null;
        }

        @Override
        public ProviderInfo getInfo() {
            return info;
        }

        @Override
        public String getName2() {
            return "Client";
        }

        @Override
        public AddonStatus createConfig() {
            final AddonStatus status = new AddonStatus(info);
            status.setReady(binder != null);
            return status;
        }
    }

    private static void sign(PackageInfo info, String pem) throws Exception {
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(
                new Signature[]{new Signature(CertificateHelperTest.certificate(pem).getEncoded())});
    }

    private void installAddon(String packageName, String pem) throws Exception {
        final ShadowPackageManager pm = shadowOf(app.getPackageManager());
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        sign(info, pem);
        pm.installPackage(info);
        final ComponentName service = new ComponentName(packageName, packageName + ".AddonService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(ACTION));
    }

    /** Only the add-on signed like this app is bound; unbinding drops it again. */
    @Test
    public void bindsOnlyTrustedAddon() throws Exception {
        sign(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()),
                CertificateHelperTest.SIGNER_PEM);
        installAddon("com.example.untrusted", CertificateHelperTest.OTHER_PEM);
        installAddon("com.galsario.addon.trusted", CertificateHelperTest.SIGNER_PEM);
        final Binder addon = new Binder();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.galsario.addon.trusted", "com.galsario.addon.trusted.AddonService"), addon);

        final AddonClient client = new AddonClient(app);
        final Intent[] intents = client.getServiceIntents();
        assertEquals(1, intents.length);
        assertEquals("com.galsario.addon.trusted", intents[0].getComponent().getPackageName());

        final ProviderManager manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        manager.setProviders(new AddonProvider[]{client});
        manager.startProviders();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(addon, client.binder);
        assertEquals(true, client.getStatus().isReady());

        manager.stopProviders();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(client.binder);
        assertEquals(false, client.getStatus().isReady());
    }
}

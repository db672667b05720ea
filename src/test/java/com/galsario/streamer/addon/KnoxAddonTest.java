package com.galsario.streamer.addon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.InputDevice;
import android.view.MotionEvent;

import androidx.core.content.FileProvider;

import com.galsario.streamer.openssl.CertificateHelperTest;
import com.galsario.stubs.addon.AddonPackages;
import com.galsario.stubs.addon.KnoxAddonService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class KnoxAddonTest {
    private static final String PACKAGE = "com.galsario.streamer.addon.knox";
    private final Application app = RuntimeEnvironment.getApplication();
    private final KnoxAddonService addon = new KnoxAddonService(app);
    private ProviderManager manager;
    private KnoxAddon knox;

    /**
     * FileProvider keeps each authority's roots in a static cache, and Robolectric gives every
     * test new directories: drop the cache around tests that share files.
     */
    public static void clearFileProviderCache() throws Exception {
        final Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Signs the app with the test signer, so that add-ons signed alike are trusted. */
    public static void signApp(Application app) throws Exception {
        final SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{
                new Signature(CertificateHelperTest.certificate(CertificateHelperTest.SIGNER_PEM).getEncoded())});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
    }

    @After
    public void tearDown() throws Exception {
        clearFileProviderCache();
    }

    @Before
    public void setUp() throws Exception {
        clearFileProviderCache();
        signApp(app);
        AddonPackages.install(app, PACKAGE, KnoxAddonService.ACTION, addon,
                "com.samsung.android.knox.permission.KNOX_REMOTE_CONTROL");
        manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        knox = new KnoxAddon(app, new Handler(Looper.getMainLooper()), PACKAGE);
    }

    private AddonStatus connect(String version, int state, String... capabilities) throws Exception {
        addon.version = version;
        addon.capabilities.addAll(Arrays.asList(capabilities));
        manager.setProviders(new AddonProvider[]{knox});
        manager.startProviders();
        shadowOf(Looper.getMainLooper()).idle();
        addon.setState(state);
        shadowOf(Looper.getMainLooper()).idle();
        return knox.getStatus();
    }

    /** Legacy versions get video, input, reboot and inventory without listing them. */
    @Test
    public void legacyVersionGetsFixedCapabilities() throws Exception {
        final AddonStatus status = connect("3.4.5", 0x2a, "com.galsario.cap.filepush");
        assertTrue(status.isReady());
        assertEquals(PACKAGE, status.targetPackage);
        assertEquals(Arrays.asList("com.galsario.cap.video", "com.galsario.cap.injectevent",
                "com.galsario.cap.reboot", "com.galsario.cap.inventory", "com.galsario.cap.filepush"),
                Arrays.asList(status.capabilities.toArray()));
    }

    /** An add-on answering the bind action but signed otherwise is left alone; stopping unbinds the Knox add-on. */
    @Test
    public void onlyTheAddonSignedLikeTheAppIsBoundUntilStopped() throws Exception {
        final ShadowPackageManager pm = shadowOf(app.getPackageManager());
        final PackageInfo other = new PackageInfo();
        other.packageName = "com.example.untrusted";
        other.signingInfo = new SigningInfo();
        shadowOf(other.signingInfo).setSignatures(new Signature[]{
                new Signature(CertificateHelperTest.certificate(CertificateHelperTest.OTHER_PEM).getEncoded())});
        pm.installPackage(other);
        final ComponentName service = new ComponentName(other.packageName, other.packageName + ".AddonService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(KnoxAddonService.ACTION));

        final Intent[] intents = knox.getServiceIntents();
        assertEquals(1, intents.length);
        assertEquals(PACKAGE, intents[0].getComponent().getPackageName());
        assertTrue(connect("3.6.0", 0x2a).isReady());

        manager.stopProviders();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(knox.getStatus().isReady());
    }

    /** Newer versions serve only what they list, and readiness needs every masked state bit. */
    @Test
    public void newerVersionServesListedCapabilitiesOnly() throws Exception {
        final AddonStatus status = connect("3.6.0", 0x0a, "com.galsario.cap.reboot");
        assertFalse(status.isReady());
        assertEquals(Arrays.asList("com.galsario.cap.reboot"), Arrays.asList(status.capabilities.toArray()));
        assertEquals(KnoxAddonService.SETTINGS_ACTION, status.launchIntent.getAction());
    }

    /** Reboot, app install, file push, inventory and input reach the add-on through the manager. */
    @Test
    public void devicesCallThroughAddon() throws Exception {
        addon.serial = "R58M12ABC";
        addon.touchOnly = true;
        connect("3.6.0", 0x2a, "com.galsario.cap.reboot", "com.galsario.cap.appinstall",
                "com.galsario.cap.filepush", "com.galsario.cap.inventory", "com.galsario.cap.injectevent");

        final MotionEvent mouse = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
        mouse.setSource(InputDevice.SOURCE_MOUSE);
        manager.getInputDevice().releaseMotion(mouse);
        assertEquals(InputDevice.SOURCE_TOUCHSCREEN, addon.injected.get(0).getSource());

        manager.getSystemDevice().release();
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());

        final File apk = new File(app.getExternalFilesDir(null), "apk/app.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        assertEquals(0, manager.getScheduleDevice().install(apk, true));
        assertArrayEquals(new byte[]{'P', 'K', 3, 4}, addon.installed.get("app.apk"));

        final File pushed = new File(app.getExternalFilesDir(null), "push_file/a.txt");
        pushed.getParentFile().mkdirs();
        Files.write(pushed.toPath(), "pushed".getBytes(StandardCharsets.UTF_8));
        final File target = new File(app.getFilesDir(), "dest/a.txt");
        assertEquals(1, manager.getFileDevice().verifyPatch(pushed.getPath(), target.getPath()));
        assertEquals("pushed", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertFalse(pushed.exists());

        assertEquals("R58M12ABC", manager.getInventoryDevice().getGpuModel());
    }
}

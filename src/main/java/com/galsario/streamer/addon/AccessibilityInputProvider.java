/*
 * Offers event injection through an accessibility service as an addon provider. The constructor
 * fixes the provider info and subscribes to the service's shared observable, so every connect or
 * disconnect of the service triggers notifyListener. The provider is possible only on API 24 or
 * later with the fake-touch feature. createConfig reports readiness by finding this package's
 * service in the system list of enabled accessibility services. It attaches an intent to the
 * accessibility settings screen and an inject-event capability. Each createEventSink call returns
 * a new AccessibilityInputEventSink.
 */
package com.galsario.streamer.addon;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.galsario.streamer.device.InputEventSink;
import com.galsario.utils.observable.ObservableValue;
import com.galsario.utils.observable.Observer2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessibilityInputProvider extends AddonProvider implements Observer2 {
    private final Context context;
    private final ProviderInfo config;

    public AccessibilityInputProvider(Context context) {
        this.context = context;
        this.config = new ProviderInfo.Builder()
                .setKind(AddonType.ACCESSIBILITY)
                .setPossible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FAKETOUCH))
                .addAccessibilityPermission()
                .build();
        // The subscription lasts until finalize removes it, so it stays in place as long as this
        // object is reachable.
        CustomAccessibilityService.getObservable().addObserver(this);
    }

    @Override
    protected InputEventSink createEventSink() {
        return new AccessibilityInputEventSink(context);
    }

    @Override
    public void onChanged(Object sender, Object arg1) {
        notifyListener(this);
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        CustomAccessibilityService.getObservable().removeObserver(this);
    }

    @Override
    public ProviderInfo getInfo() {
        return config;
    }

    @Override
    public String getName() {
        return "Accessibility";
    }

    @Override
    public AddonStatus createConfig() {
        AddonStatus status = new AddonStatus(config);
        if (config.possible) {
            String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // The entry looks like
            // "<package>/com.galsario.streamer.addon.AccessibilityInputProvider$CustomAccessibilityService",
            // since getName uses $ for nested classes. A substring match is used on the
            // colon-separated list.
            boolean ready = enabledServices != null && enabledServices.contains(context.getPackageName() + "/" + CustomAccessibilityService.class.getName());
            status.setReady(ready);
        }
        // Set whether or not the provider is possible, so the user can always be sent to the
        // accessibility settings.
        status.launchIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        status.capabilities.add("com.galsario.cap.injectevent");

        return status;
    }

    /**
     * Accessibility service whose connected instance is published to observers.
     */
    public static class CustomAccessibilityService extends AccessibilityService {
        private static final Logger logger = LoggerFactory.getLogger("ST-SRS");
        /**
         * Static and created lazily under the class lock, so all providers share one observable.
         */
        private static ObservableValue<CustomAccessibilityService> instanceObservable;

        public static synchronized ObservableValue<CustomAccessibilityService> getObservable() {
            if (instanceObservable == null) instanceObservable = new ObservableValue<>();
            return instanceObservable;
        }

        @Override
        protected void onServiceConnected() {
            super.onServiceConnected();
            logger.trace("CustomAccessibilityService onServiceConnected, AccessibilityServiceInfo{}", getServiceInfo());
            // Publishing the connected instance is how providers learn the service is usable.
            getObservable().setValue(this);
        }

        @Override
        public void onAccessibilityEvent(AccessibilityEvent event) {
        }

        @Override
        public void onInterrupt() {
            logger.info("CustomAccessibilityService onInterrupt");
        }

        @Override
        public void onDestroy() {
            logger.info("CustomAccessibilityService onDestroy");
            getObservable().setValue(null);
            super.onDestroy();
        }

        @Override
        public boolean onUnbind(Intent intent) {
            logger.info("CustomAccessibilityService onUnbind");
            getObservable().setValue(null);
            return super.onUnbind(intent);
        }
    }
}

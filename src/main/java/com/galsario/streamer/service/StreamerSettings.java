/*
 * Exposes the streamer's options as values keyed by small integers. PreferenceSettings is a
 * concrete form that answers most keys with fixed values and keeps keys 29 to 34 as strings in the
 * default SharedPreferences. Listeners attach in two ways: registerListener adds to a list, pushes
 * the current values at once through sendInitialValues and later delivers changes from the
 * SettingsChangeListener notify methods. addListener keeps one separate listener that only hears
 * onAccepted through setAccepted. SettingsChangeListener is an inner class, so its notify methods
 * loop over this object's own list.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.galsario.streamer.ForceAuthFlags;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StreamerSettings implements OptionHolder {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public static class PreferenceSettings extends StreamerSettings {
        private static final String PREF_SCHEDULE_SHELL = "KEY_SCHEDULE_SHELL";
        private static final String PREF_SCHEDULE_REBOOT = "KEY_SCHEDULE_REBOOT";
        private static final String PREF_SCHEDULE_APK = "KEY_SCHEDULE_APK";
        private static final String PREF_SCHEDULE_FILE = "KEY_SCHEDULE_FILE";
        private static final String PREF_SYSTEM_ALERT = "KEY_SYSTEM_ALERT";
        private static final String PREF_ALERT_PROFILE = "KEY_ALERT_PROFILE";

        private final SharedPreferences preferences;

        public PreferenceSettings(Context context) {
            super(context);

            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @NonNull
        @Override
        public AccountInfo loadAccount(ManagementMode managementMode) {
            return null;
        }

        @Override
        public Object get(int key) {
            // Boxed types must match the casts in sendInitialValues. For example, key 19 returns
            // (long) 0 so it boxes to Long; an int 0 would box to Integer and the (Long) cast
            // would throw ClassCastException. Keys without a case return null.
            switch (key) {
                case 1:
                    return DeviceInfo.getSerialNumber();

                case 2:
                    // Key 2 is built from whatever key 18 returns, which in this class is the
                    // default null.
                    return new ForceAuthFlags()
                            .updateForceAuth(true, (String) get(18))
                            .getFlags();

                case 3:
                    return 0x1A7F;

                case 5:
                    return true;

                case 7:
                    return 0;

                case 8:
                    return 1;

                case 9:
                    return false;

                case 10:
                    return false;

                case 13:
                    return false;

                case 14:
                    return false;

                case 16:
                    return false;

                case 17:
                    return false;

                case 19:
                    return (long) 0;

                case 20:
                    return false;

                case 22:
                case 23:
                    return 1;

                case 24:
                    return false;

                case 25:
                case 26:
                    return 2;

                case 27:
                    return 1;

                case 28:
                    return false;

                case 29:
                    // Keys 29 to 34 are the only ones read from preferences, and each is null
                    // until set stores a value.
                    return preferences.getString(PREF_SCHEDULE_REBOOT, null);

                case 30:
                    return preferences.getString(PREF_SCHEDULE_APK, null);

                case 31:
                    return preferences.getString(PREF_SCHEDULE_FILE, null);

                case 32:
                    return preferences.getString(PREF_SCHEDULE_SHELL, null);

                case 33:
                    return preferences.getString(PREF_SYSTEM_ALERT, null);
                case 34:
                    return preferences.getString(PREF_ALERT_PROFILE, null);

                case 35:
                    return false;

                case 36:
                    return false;

                case 37:
                    return false;

                default:
                    return null;
            }
        }

        @Override
        public void set(int key, Object o) {
            // Only keys 29 to 34 are written; other keys are ignored, and a non-String value
            // throws ClassCastException at the cast. apply updates the in-memory preferences at
            // once and writes to disk in the background, so a get right after set already sees the
            // new string.
            switch (key) {
                case 29:
                    preferences.edit().putString(PREF_SCHEDULE_REBOOT, (String) o).apply();
                    break;
                case 30:
                    preferences.edit().putString(PREF_SCHEDULE_APK, (String) o).apply();
                    break;
                case 31:
                    preferences.edit().putString(PREF_SCHEDULE_FILE, (String) o).apply();
                    break;
                case 32:
                    preferences.edit().putString(PREF_SCHEDULE_SHELL, (String) o).apply();
                    break;
                case 33:
                    preferences.edit().putString(PREF_SYSTEM_ALERT, (String) o).apply();
                    break;
                case 34:
                    preferences.edit().putString(PREF_ALERT_PROFILE, (String) o).apply();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void setEnabled(boolean enabled) {/* do nothing */}
    }

    private final Context context;

    /**
     * The single listener set by addListener. It receives only onAccepted and is dropped once an
     * acceptance arrives.
     */
    private OptionListener listener;

    /**
     * Listeners added through registerListener, each held once. These receive the initial values
     * and every later change.
     */
    private final List<OptionListener> listeners = new ArrayList<>();

    /**
     * Subclasses implement onSharedPreferenceChanged and report each change through the notify
     * methods, which reach every registered listener in registration order.
     */
    public abstract class SettingsChangeListener
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * A refusal is passed on and keeps the listener for later calls. An acceptance clears it,
         * so further calls do nothing until addListener sets another listener.
         */
        public final void setAccepted(boolean accepted) {
            if (listener != null) {
                listener.onAccepted(accepted);
                if (accepted) {
                    listener = null;
                }
            }
        }

        protected final void notifyDeviceType(AudioCapture.AudioSourceType audioDevice) {
            for (OptionListener listener : listeners) {
                listener.onDeviceType(audioDevice);
            }
        }

        protected final void notifyAccountType(AuthType authType) {
            for (OptionListener listener : listeners) {
                listener.onTransportType(authType);
            }
        }

        protected final void notifyNameChanged(String name) {
            for (OptionListener listener : listeners) {
                listener.onName(name);
            }
        }

        protected final void notifyEnableChanged(boolean enabled) {
            for (OptionListener listener : listeners) {
                listener.onEnabled(enabled);
            }
        }

        /**
         * Reports onLocked, while notifyLockChanged below reports onLockChanged; these are
         * separate callbacks.
         */
        protected final void notifyModeChanged(boolean locked) {
            for (OptionListener listener : listeners) {
                listener.onLocked(locked);
            }
        }

        public final void notifyLockChanged(boolean locked) {
            for (OptionListener listener : listeners) {
                listener.onLockChanged(locked);
            }
        }

        /**
         * Several notify methods call a callback with a different name: this one calls onMuted,
         * notifyIdChanged calls onBitrate and notifyStateChanged calls onAudioEnabled.
         */
        protected final void notifyFlagChanged(boolean muted) {
            for (OptionListener listener : listeners) {
                listener.onMuted(muted);
            }
        }

        protected final void notifyCodeChanged(String code) {
            for (OptionListener listener : listeners) {
                listener.onCode(code);
            }
        }

        protected final void notifyIdChanged(long id) {
            for (OptionListener listener : listeners) {
                listener.onBitrate(id);
            }
        }

        protected final void notifyStateChanged(boolean state) {
            for (OptionListener listener : listeners) {
                listener.onAudioEnabled(state);
            }
        }

        public final void notifyControlChanged(int control) {
            for (OptionListener listener : listeners) {
                listener.onControl(control);
            }
        }

        protected final void notifyQualityChanged(int quality) {
            for (OptionListener listener : listeners) {
                listener.onQuality(quality);
            }
        }

        protected final void notifyResolutionChanged(Point resolution) {
            for (OptionListener listener : listeners) {
                listener.onResolution(resolution);
            }
        }
    }

    /**
     * Pushes one value to each callback in a fixed order. Every cast expects the boxed type that
     * get returns for that key. In PreferenceSettings, keys 0, 4, 6, 15 and 18 have no case, so
     * those callbacks receive null.
     */
    private void sendInitialValues(@NonNull OptionListener listener) {
        listener.onName((String) get(0));
        listener.onAddress((String) get(1));
        listener.onCode((String) get(18));
        listener.onTransportType((AuthType) get(4));
        listener.onEnabled((Boolean) get(5));
        listener.onResolution((Point) get(6));
        listener.onQuality((Integer) get(7));
        listener.onDeviceType((AudioCapture.AudioSourceType) get(15));
        listener.onBitrate((Long) get(19));
        listener.onLocked((Boolean) get(20));
        listener.onMuted((Boolean) get(17));
        listener.onAudioEnabled((Boolean) get(13));
        listener.onLockChanged((Boolean) get(14));
    }

    public StreamerSettings(Context context) {
        this.context = context;
    }

    @Override
    public void addListener(OptionListener listener) {
        // Replaces any earlier single listener and does not join the registered list, so it
        // receives no initial values or change notifications.
        this.listener = listener;
    }

    @Override
    public final void removeListener(OptionListener listener) {
        if (listener == null) {
            return;
        }
        try {
            // ArrayList.remove matches by equals, so a listener that was never registered leaves
            // the list unchanged.
            listeners.remove(listener);
        } catch (Exception e) {
            LOG.warn("Failed to remove callback - {}", e.getMessage());
        }
    }

    @Override
    public final void registerListener(OptionListener listener) {
        if (listener == null) {
            return;
        }
        // A second registration of the same listener is ignored, so initial values are sent once
        // per listener.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            sendInitialValues(listener);
        }
    }

    public final void notifyName() {
        // Reports key 1 to onAddress; in PreferenceSettings that value is the device serial
        // number.
        String name = (String) get(1);
        for (OptionListener callback : listeners) {
            callback.onAddress(name);
        }
    }

    @Override
    public void release() {

    }

    @NonNull
    public abstract AccountInfo loadAccount(ManagementMode vendor);

    public abstract void setEnabled(boolean enabled);

    public enum ManagementMode {
        DEFAULT,
        USER,
        MDM,
        RMM,
    }

    public enum AuthType {
        DEFAULT,
        GOOGLE,
    }

    public Context getContext() {
        return this.context;
    }
}

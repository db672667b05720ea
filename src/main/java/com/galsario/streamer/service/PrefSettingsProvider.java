/*
 * Serves StreamerSettings values by integer id, reading most of them from StreamerPreferences, and
 * for unknown ids falls back to the superclass. A SharedPreferences listener maps each watched key
 * to an id, reads the value back through get, and calls the matching notify method. loadAccount
 * builds cloud account info from the stored server URLs and the deploy code. set writes through to
 * the superclass first and then saves only some ids.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.account.TeamAccountInfo;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.preference.DeployPreferences;
import com.galsario.streamer.preference.StreamerPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link StreamerSettings.PreferenceSettings} that access user preferences
 */
public class PrefSettingsProvider extends StreamerSettings.PreferenceSettings {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");
    private final StreamerPreferences preferences;
    /**
     * Supplies the deploy code, from which the region is taken, and the team code used for team
     * accounts.
     */
    private final DeployPreferences accountSettings;

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly; a listener held
     * nowhere else could be garbage collected and stop receiving changes.
     */
    private final SettingsChangeListener preferenceListener = new SettingsChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @Nullable String key) {
            // A null key is ignored, so clearing all preferences sends no notifications.
            if (key == null) {
                return;
            }

            // Each case reads the value through get with its id and casts it, so the value sent
            // matches what get returns for that id. A key not listed here sends nothing.
            switch (key) {
                case "KEY_DEVICE_NAME": {
                    notifyNameChanged((String) get(0));
                    break;
                }

                case "KEY_COMPATIBLE_MODE": {
                    notifyAccountType((AuthType) get(4));
                    break;
                }

                case "KEY_DISABLE_SCREEN_DIM": {
                    notifyEnableChanged((Boolean) get(5));
                    break;
                }

                case "KEY_VIDEO_RESOLUTION": {
                    notifyResolutionChanged((Point) get(6));
                    break;
                } case "KEY_VIDEO_QUALITY": {
                    notifyQualityChanged((Integer) get(7));
                    break;
                }
                case "KEY_VIDEO_FRAMERATE_CONTROL": {
                    notifyControlChanged((Integer) get(8));
                    break;
                }

                case "KEY_TOUCH_EMULATION": {
                    notifyStateChanged((Boolean) get(13));
                    break;
                }

                case "KEY_WATCH_PHONE_STATE": {
                    notifyLockChanged((Boolean) get(14));
                    break;
                }

                case "KEY_AUDIO_SOURCE": {
                    notifyDeviceType((AudioCapture.AudioSourceType) get(15));
                    break;
                }

                case "KEY_HIDE_TRAY_ICON": {
                    notifyFlagChanged((Boolean) get(17));
                    break;
                }

                case "KEY_USER_SECURITY_CODE": {
                    notifyCodeChanged((String) get(18));
                    break;
                }

                case "KEY_SESSION_IDLE_TIMEOUT": {
                    notifyIdChanged((Long) get(19));
                    break;
                }

                case "KEY_DIRECT_CONNECT": {
                    notifyModeChanged((Boolean) get(20));
                    break;
                }
            }
        }
    };

    public PrefSettingsProvider(Context context, StreamerPreferences preferences, DeployPreferences accountSettings) {
        super(context);
        logger.trace("");
        this.preferences = preferences;
        // The listener is registered before accountSettings is assigned, so a change that arrives
        // in that gap and reaches loadAccount would find it null.
        preferences.get().registerOnSharedPreferenceChangeListener(preferenceListener);
        this.accountSettings = accountSettings;
    }

    /**
     * super.get runs for every id, but its value is returned only for ids this switch does not
     * handle. Ids 9, 10, 35 and 36 always return true, 23 returns 1, and 11, 12 and 38 return
     * fixed strings.
     */
    @Override
    public Object get(int id) {
        final Object fromSuper = super.get(id);
        Object result = null;

        switch (id) {
            case 0: {
                result = preferences.getDeviceNameOrDefault();
                break;
            }

            case 4: {
                // The boolean preference becomes an AuthType: GOOGLE when compatible mode is on,
                // DEFAULT otherwise.
                result = preferences.isCompatibleModeEnabled() ? AuthType.GOOGLE : AuthType.DEFAULT;
                break;
            }

            case 6: {
                result = preferences.getResolution();
                break;
            }

            case 7: {
                result = preferences.getVideoQuality();
                break;
            }

            case 8: {
                result = preferences.getVideoFramerateControl();
                break;
            }

            case 5: {
                result = preferences.isCertificateCheckEnabled();
                break;
            }

            case 17: {
                result = preferences.isHideTrayIconEnabled();
                break;
            }

            case 11: {
                result = "com.galsario.streamer.addon.root";
                break;
            }

            case 12: {
                result = "com.galsario.streamer.addon.knox";
                break;
            }

            case 13: {
                result = preferences.isDeviceNamingEnabled();
                break;
            }

            case 14: {
                result = preferences.isWatchPhoneStateEnabled();
                break;
            }

            case 15: {
                result = preferences.getAudioSource();
                break;
            }

            case 16: {
                result = preferences.isAudioSourceEnabled();
                break;
            }

            case 23: {
                result = 1;
                break;
            }

            case 9: {
                result = true;
                break;
            }

            case 10: {
                result = true;
                break;
            }

            case 35: {
                result = true;
                break;
            }

            case 36: {
                result = true;
                break;
            }

            case 18: {
                result = preferences.getVideoResolution();
                break;
            }

            case 19: {
                result = preferences.getIdleTimeoutSeconds();
                break;
            }

            case 21: {
                result = preferences.getCustomId();
                break;
            }

            case 38: {
                result = "3.7.4.16";
                break;
            }

            case 20: {
                result = preferences.isLocalDeployEnabled();
                break;
            }

            case 24: {
                result = preferences.isOsSync();
                break;
            }

            case 37:{
                result = preferences.isOnPremiseEnabled();
                break;
            }

            default:
                result = fromSuper;
                break;
        }

        return result;
    }

    /**
     * Server, relay and custom host addresses come straight from preferences and may be empty. The
     * account is always of type CLOUD with certificate checks left on.
     */
    @Override
    public AccountInfo loadAccount(ManagementMode type) {
        final String address = preferences.getServerUrl();
        final String addressRelay = preferences.getRelayUrl();
        final StreamerApp app = (StreamerApp) getContext().getApplicationContext();
        final String code = accountSettings.getCode();
        // The default is used unless the code is longer than 12 characters; for example, a
        // 14-character code gives its last 2 characters as the region.
        String regionSuffix = "US";
        // the region follows the first 12 characters of the deploy code
        if (!TextUtils.isEmpty(code) && code.length() > 12) {
            try {
                final String suffix = code.substring(12);
                regionSuffix = suffix;
            } catch (Exception e) {
                logger.warn("Failed to parse region suffix - {}", e.getMessage());
            }
        }

        // The custom host is only logged when non-empty, but it is passed to the builder either
        // way.
        String addressRfe = preferences.getCustomHost();
        if (!TextUtils.isEmpty(addressRfe)) {
            logger.info("Settings rfe:{}", addressRfe);
        }

        final AccountInfo accountInfo = new AccountInfo.AccountInfoBuilder()
            .setUsername("account@vendor.example")
            .setAccountCode("YOUR_ACCOUNT_CODE")
            .setAddress(address)
            .setAddressRelay(addressRelay)
            .setAddressRfe(addressRfe)
            .setIgnoreCert(false)
            .setRegion(regionSuffix)
            .setType(AccountInfo.AccountType.CLOUD)
            .build();

        // RMM mode copies the account and sets the RMM auth type. Every other mode wraps it as a
        // team account with the stored team code.
        return ManagementMode.RMM == type ?
                new AccountInfo.AccountInfoBuilder(accountInfo).setAuthType(AccountInfo.AuthType.RMM).build() :
                new TeamAccountInfo.TeamAccountInfoBuilder(accountInfo).setTeamCode(accountSettings.getTeamCode()).build();
    }

    /**
     * super.set runs for every id. Only ids 0, 21, 22 and 36 are also saved here, and each case
     * casts value to its own type, so a value of the wrong type throws ClassCastException.
     */
    @Override
    public void set(int id, Object value) {
        super.set(id, value);
        switch (id) {
            case 0: {
                final String deviceName = (String) value;
                preferences.setDeviceName(deviceName);
                // An empty name is still saved to preferences, but it is passed to the Manual
                // provider only when non-empty and when the app has a settings chain.
                final StreamerApp app = (StreamerApp) getContext().getApplicationContext();
                final ProviderChain settings = app.getSettings();
                if (settings != null && !TextUtils.isEmpty(deviceName)) {
                    final ManualNameSetting manual = (ManualNameSetting) settings.getProvider("Manual");
                    if (manual != null) {
                        manual.setName(deviceName);
                    }
                }
                break;
            }
            case 21: {
                preferences.setCustomId((String) value);
                break;
            }
            case 22: {
                Integer policyLevel = (Integer)value;
                preferences.setPolicyLevel(policyLevel);
                break;
            }
            case 36:{
                Boolean reset = (Boolean)value;
                preferences.recordActivationTime(reset);
                break;
            }
        }
    }
}

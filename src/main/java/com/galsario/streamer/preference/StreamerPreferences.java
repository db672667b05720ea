/*
 * Wraps the app's default SharedPreferences in typed getters and setters for streaming,
 * deployment, security and device settings. It also keeps a process-wide cache that gives each
 * policy type a value and an access level. Most setters write one key through apply(), and most
 * getters return a fixed default when the key is absent. Keys come either from resource strings or
 * from literal constants. The constructor seeds the cache with defaults; applyDeployJson clears
 * and rebuilds it, and applyPrefPolicy and applyEmmStreamerPolicy then lay entries over it from
 * JSON strings without clearing it. migrateDeployPreferences moves legacy keys into
 * DeployPreferences and then runs a certificate migration.
 */
package com.galsario.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.os.LocaleListCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.galsario.fulong.json.FulongDeployJson;
import com.galsario.fulong.json.FulongEMMStreamerPolicyJson;
import com.galsario.fulong.json.FulongPrefPolicyJson;
import com.galsario.lookup.json.RegionInfoJson.Fqdn;
import com.galsario.streamer.AppResources;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.preference.PolicyEntry.PolicyAccess;
import com.galsario.streamer.preference.PolicyEntry.PolicyToggle;
import com.galsario.streamer.preference.PolicyEntry.PolicyType;
import com.galsario.streamer.service.ServiceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provider.Provider;

/**
 * Implements Provider so that code needing raw access gets the same SharedPreferences object these
 * accessors read and write.
 */
public class StreamerPreferences implements Provider<SharedPreferences> {
    /**
     * Used only for the deploy-data migration message and for warnings when a policy number fails
     * to parse.
     */
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final Context context;
    /**
     * Used to turn resource ids into preference keys and to load the default arrays and integers.
     */
    private final Resources resources;
    /**
     * Taken from the application context, so every instance shares one preferences file whatever
     * context is passed to the constructor.
     */
    private final SharedPreferences preferences;
    /**
     * Deploy modes stored by setDeployMode; MODE_NONE is the default of getDeployMode and the
     * value isDeployModeSet treats as unset.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    /**
     * Values understood by getResolutionForMode; RESOLUTION_FHD is also the default that the
     * framerate settings parse when nothing is stored.
     */
    public static final int RESOLUTION_FHD = 1;
    public static final int RESOLUTION_AUTO = 2;
    /**
     * Literal keys, unlike the resource-string keys most accessors use; renaming one leaves any
     * value already stored under the old name unreachable.
     */
    private static final String TRACKING_KEY = "KEY_TRACKING";
    private static final String IS_FIRST_RUN_KEY = "KEY_IS_FIRST_RUN";
    private static final String RESOLUTION_WIDTH_KEY = "KEY_RESOLUTION_WIDTH";
    private static final String RESOLUTION_HEIGHT_KEY = "KEY_RESOLUTION_HEIGHT";
    private static final String ON_PREMISE_ADDRESS_KEY = "KEY_ON_PREMISE_ADDRESS";
    private static final String ON_PREMISE_RELAY_KEY = "KEY_ON_PREMISE_RELAY";

    /**
     * Holds whether hostname verification is on, and an absent key means on; the setter and getter
     * invert it so their API speaks of disabling.
     */
    private static final String VERIFY_HOSTNAME_KEY = "KEY_ENABLE_VERIFY_HOSTNAME";

    /**
     * Public, so code outside this class can name these keys directly.
     */
    public static final String CUSTOM_ID_KEY = "KEY_CUSTOM_ID";
    public static final String DEVICE_NAME_KEY = "KEY_DEVICE_NAME";
    public static final String VIDEO_RESOLUTION_KEY = "KEY_VIDEO_RESOLUTION";
    public static final String VIDEO_QUALITY_KEY = "KEY_VIDEO_QUALITY";
    public static final String VIDEO_FRAMERATE_CONTROL_KEY = "KEY_VIDEO_FRAMERATE_CONTROL";
    public static final String AUDIO_SOURCE_KEY = "KEY_AUDIO_SOURCE";
    public static final String AUDIO_REDIRECTION_KEY = "KEY_AUDIO_REDIRECTION";
    public static final String DISABLE_SCREEN_DIM_KEY = "KEY_DISABLE_SCREEN_DIM";
    public static final String TOUCH_EMULATION_KEY = "KEY_TOUCH_EMULATION";
    public static final String SESSION_IDLE_TIMEOUT_KEY = "KEY_SESSION_IDLE_TIMEOUT";
    public static final String HIDE_TRAY_ICON_KEY = "KEY_HIDE_TRAY_ICON";
    public static final String DIRECT_CONNECT_KEY = "KEY_DIRECT_CONNECT";
    public static final String USER_SECURITY_CODE_KEY = "KEY_USER_SECURITY_CODE";
    public static final String WATCH_PHONE_STATE_KEY = "KEY_WATCH_PHONE_STATE";
    public static final String COMPATIBLE_MODE_KEY = "KEY_COMPATIBLE_MODE";
    public static final String RANDOM_UUID_MODE_KEY = "KEY_RANDOM_UUID_MODE";
    public static final String CUSTOM_SERIAL_NUMBER_KEY = "KEY_CUSTOM_SERIAL_NUMBER";
    public static final String ENABLE_CONFIG_SYSTEM_SETTING_KEY = "KEY_ENABLE_CONFIG_SYSTEM_SETTING";
    public static final String CUSTOM_TOKEN_RULE_KEY = "KEY_CUSTOM_TOKEN_RULE";
    private static final String OS_SYNC_KEY = "KEY_OS_SYNC";
    private static final String DEVICE_OPTION_KEY = "KEY_DEVICE_OPTION";
    private static final String EMM_POLICY_APPLIED_KEY = "KEY_EMM_POLICY_APPLIED";
    private static final String APPLIED_EMM_POLICY_KEY = "KEY_APPLIED_EMM_POLICY";
    private static final String APPLIED_PREF_POLICY_KEY = "KEY_APPLIED_PREF_POLICY";
    private static final String AUTO_UPDATE_KEY = "KEY_AUTO_UPDATE";
    private static final String UPDATE_OPTION_KEY = "KEY_UPDATE_OPTION";
    private static final String PUSH_NOTIFICATION_KEY = "KEY_PUSH_NOTIFICATION";
    private static final String REGION_KEY = "KEY_REGION";

    /**
     * Static, so it is shared by every instance and outlives any one object. It is indexed by
     * PolicyType ordinal, so each type holds at most one entry.
     */
    private static final SparseArray<PolicyEntry> POLICY_CACHE = new SparseArray<>();


    /**
     * Seeding the cache here lets getPolicy work right after construction. Seeding happens only
     * when the cache is empty, so a new instance keeps entries that earlier policy calls stored.
     */
    public StreamerPreferences(Context context) {
        this.context = context;
        this.resources = context.getResources();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        initDefaultPolicies();
    }

    private void initDefaultPolicies() {
        // Seven default entries: auto start is true with RW access, device naming is RW with no
        // value, and the other five are HIDDEN with no value. POLICY_DIRECT_CONNECTION and
        // POLICY_MAX_FPS get no entry here, so getPolicy returns null for them until a policy sets
        // one.
        if (POLICY_CACHE.size() == 0) {
            POLICY_CACHE.append(PolicyType.POLICY_DEVICE_NAMING.ordinal(), new PolicyEntry(PolicyType.POLICY_DEVICE_NAMING, null, PolicyAccess.RW));
            POLICY_CACHE.append(PolicyType.POLICY_AUTO_START.ordinal(), new PolicyEntry(PolicyType.POLICY_AUTO_START, true, PolicyAccess.RW));
            POLICY_CACHE.append(PolicyType.POLICY_REQUEST_PERMISSION.ordinal(), new PolicyEntry(PolicyType.POLICY_REQUEST_PERMISSION, null, PolicyAccess.HIDDEN));
            POLICY_CACHE.append(PolicyType.POLICY_GROUPING.ordinal(), new PolicyEntry(PolicyType.POLICY_GROUPING, null, PolicyAccess.HIDDEN));
            POLICY_CACHE.append(PolicyType.POLICY_SESSION_IDLE.ordinal(), new PolicyEntry(PolicyType.POLICY_SESSION_IDLE, null, PolicyAccess.HIDDEN));
            POLICY_CACHE.append(PolicyType.POLICY_LOCK_SETTINGS.ordinal(), new PolicyEntry(PolicyType.POLICY_LOCK_SETTINGS, null, PolicyAccess.HIDDEN));
            POLICY_CACHE.append(PolicyType.POLICY_HIDE_TRAY_ICON.ordinal(), new PolicyEntry(PolicyType.POLICY_HIDE_TRAY_ICON, null, PolicyAccess.HIDDEN));
        }
    }

    private void putPolicy(PolicyType policyType, Object value, PolicyAccess access) {
        if (policyType != null) {
            // SparseArray.append replaces the value when the key already exists, so a later call
            // for the same type overwrites an earlier one; a null type is ignored without effect.
            POLICY_CACHE.append(policyType.ordinal(), new PolicyEntry(policyType, value, access));
        }
    }


    @Override
    public SharedPreferences get() {
        return preferences;
    }


    private void migrateIgnoreCertificate() {
        // Legacy key, read and possibly removed only in this method.
        final String IGNORE_CERTIFICATE_URL_KEY = "KEY_IGNORE_CERTIFICATE_URL";
        String ignoreUrl = preferences.getString(IGNORE_CERTIFICATE_URL_KEY, null);
        boolean verifyHostname = preferences.getBoolean(StreamerPreferences.VERIFY_HOSTNAME_KEY, true);
        String serverUrl = getOnPremiseAddress();
        // The legacy entry is used up only when it names the current on-premise address and
        // verification is still on; then verification is turned off and the key is removed. With a
        // different address, or with verification already off, the key stays and is checked again
        // on every call. A null on-premise address never matches a non-null legacy URL.
        if (ignoreUrl != null) {
            if (TextUtils.equals(ignoreUrl, serverUrl) && verifyHostname) {
                setVerifyHostnameDisabled(true);
                preferences.edit().remove(IGNORE_CERTIFICATE_URL_KEY).apply();
            }
        }
    }

    /**
     * Each legacy key is copied into deployPreferences and then removed, so a second call finds
     * nothing to move. The contains test means a key is moved whenever it exists, not only when
     * its value is non-null. Each removal uses its own editor and apply(). The certificate
     * migration runs last, whether or not any deploy key was present.
     */
    public void migrateDeployPreferences(@NonNull DeployPreferences deployPreferences) {
        // Migrate from old entries
        if (preferences.contains("KEY_CSRS_DEPLOY_CODE")) {
            deployPreferences.setCode(preferences.getString("KEY_CSRS_DEPLOY_CODE", null));
            preferences.edit().remove("KEY_CSRS_DEPLOY_CODE").apply();
        }
        if (preferences.contains("KEY_CSRS_DEPLOY_TEAM_CODE")) {
            deployPreferences.setTeamCode(preferences.getString("KEY_CSRS_DEPLOY_TEAM_CODE", null));
            preferences.edit().remove("KEY_CSRS_DEPLOY_TEAM_CODE").apply();
        }
        if (preferences.contains("KEY_CSRS_DEPLOY_TEAM_NAME")) {
            deployPreferences.setTeamName(preferences.getString("KEY_CSRS_DEPLOY_TEAM_NAME", null));
            preferences.edit().remove("KEY_CSRS_DEPLOY_TEAM_NAME").apply();
        }
        if (preferences.contains("KEY_CSRS_DEPLOY_TEAM_OWNER")) {
            deployPreferences.setTeamOwner(preferences.getString("KEY_CSRS_DEPLOY_TEAM_OWNER", null));
            preferences.edit().remove("KEY_CSRS_DEPLOY_TEAM_OWNER").apply();
        }

        // Only this move writes a log line.
        if (preferences.contains("KEY_CSRS_DEPLOY_DATA")) {
            deployPreferences.setDeployJson(preferences.getString("KEY_CSRS_DEPLOY_DATA", null));
            preferences.edit().remove("KEY_CSRS_DEPLOY_DATA").apply();
            logger.info("Deploy preferences separated");
        }

        migrateIgnoreCertificate();
    }


    /**
     * Boolean indicating if this application is running for the first time.
     *
     * @return Returns true if this is the first time this application is ran, false otherwise.
     */
    public boolean isFirstRun() {
        // An absent key counts as a first run, so a fresh install or cleared data returns true
        // until setFirstRun(false) is called.
        return preferences.getBoolean(IS_FIRST_RUN_KEY, true);
    }

    /**
     * Set if this is the first time this application is ran or not.
     *
     * @param firstRun If this is the first run this should be true, false otherwise.
     */
    public void setFirstRun(boolean firstRun) {
        preferences.edit().putBoolean(IS_FIRST_RUN_KEY, firstRun).apply();
    }

    /**
     * Reads the decimal string stored under the RESOLUTION_HEIGHT resource key. When that key is
     * absent, it parses the first element of RESOLUTION_HEIGHT_VALUES instead. A stored value that
     * is not an integer makes Integer.parseInt throw NumberFormatException, which is not caught.
     * Both clear methods remove this key, after which the array default applies again.
     */
    public int getRequestPermission() {
        String defaultValue = resources.getStringArray(AppResources.ArrayIds.RESOLUTION_HEIGHT_VALUES)[0];
        return Integer.parseInt(preferences.getString(resources.getString(AppResources.StringIds.RESOLUTION_HEIGHT), defaultValue));
    }

    /**
     * Stored as a string so that getRequestPermission can read it with getString and parse it
     * back.
     */
    public void setRequestPermission(int requestPermission) {
        preferences.edit().putString(resources.getString(AppResources.StringIds.RESOLUTION_HEIGHT), String.valueOf(requestPermission)).apply();
    }

    /**
     * Stores the activation flag together with the current time in seconds, only on the first activation.
     */
    public void recordActivationTime(boolean activated) {
        // Writes only on the change from not activated to activated. Once the flag is true, later
        // calls keep the first timestamp, and passing false never clears the flag. The flag and
        // the time share one editor, so they are stored together.
        if (!isActivated() && activated) {
            // Milliseconds are divided by 1000 and truncated, so a clock reading of 5,999 ms gives
            // 5 seconds.
            long currentTimestamp = System.currentTimeMillis() / 1000L;
            preferences.edit()
                    .putBoolean(resources.getString(AppResources.StringIds.ACTIVATED), activated)
                    .putLong(resources.getString(AppResources.StringIds.ACTIVATION_TIME), currentTimestamp)
                    .apply();
        }
    }

    public boolean isActivated() {
        return preferences.getBoolean(resources.getString(AppResources.StringIds.ACTIVATED), false);
    }

    /**
     * Switches getServerUrl and getRelayUrl at once, because both read this flag on every call.
     */
    public void setQaEnvironment(boolean isQa) {
        preferences.edit().putBoolean(resources.getString(AppResources.StringIds.QA_ENVIRONMENT), isQa).apply();
    }

    /**
     * Stores the name under the SERVER_URL resource key, the same key getDeviceNameOrDefault reads
     * first.
     */
    public void setDeviceName(String name) {
        preferences.edit().putString(resources.getString(AppResources.StringIds.SERVER_URL), name).apply();
    }

    public void setVerifyHostnameDisabled(boolean disable) {
        preferences.edit().putBoolean(VERIFY_HOSTNAME_KEY, !disable).apply();
    }

    /**
     * An absent key reads as verification on, so this returns false until
     * setVerifyHostnameDisabled(true) is called.
     */
    public boolean isVerifyHostnameDisabled() {
        return !preferences.getBoolean(VERIFY_HOSTNAME_KEY, true);
    }

    public void setDeployTeamCode(String value) {
        preferences.edit().putString(resources.getString(AppResources.StringIds.TEAM_CODE), value).apply();
    }

    /**
     * Defaults to false, so getServerUrl and getRelayUrl use their non-QA results until the flag
     * is set.
     */
    public boolean isQaEnvironment() {
        return preferences.getBoolean(resources.getString(AppResources.StringIds.QA_ENVIRONMENT), false);
    }


    /**
     * Null when nothing is stored; callers must handle that.
     */
    public String getVideoResolution() {
        return preferences.getString(resources.getString(AppResources.StringIds.VIDEO_RESOLUTION), null);
    }

    public void setVideoResolution(String resolution) {
        preferences.edit().putString(resources.getString(AppResources.StringIds.VIDEO_RESOLUTION), resolution).apply();
    }

    public void setOnPremiseAddress(String value) {
        preferences.edit().putString(ON_PREMISE_ADDRESS_KEY, value).apply();
    }

    /**
     * @return Returns the on-premise address saved in preferences, or null if none is set.
     */
    public String getOnPremiseAddress() {
        // Read by migrateIgnoreCertificate to match against the legacy ignore-certificate URL.
        return preferences.getString(ON_PREMISE_ADDRESS_KEY, null);
    }

    public void setOnPremiseRelay(String value) {
        preferences.edit().putString(ON_PREMISE_RELAY_KEY, value).apply();
    }

    /**
     * @return Returns the on-premise relay saved in preferences, or null if none is set.
     */
    public String getOnPremiseRelay() {
        return preferences.getString(ON_PREMISE_RELAY_KEY, null);
    }

    /**
     * Returns null in the QA environment and a fixed relay address otherwise; the result depends
     * only on the QA flag.
     */
    public String getRelayUrl() {
        return isQaEnvironment() ? null : "https://relay.backend.example";
    }

    /**
     * Picks one of two fixed server addresses by the QA flag, which defaults to false.
     */
    public String getServerUrl() {
        return isQaEnvironment() ? "https://qa.backend.example" : "https://api.backend.example";
    }

    /**
     * Passes the stored VIDEO_FRAMERATE setting through getResolutionForMode; with nothing stored,
     * the default "1" gives 1920x1080.
     */
    public Point getResolution() {
        return getResolutionForMode(getVideoFramerateSetting());
    }

    /**
     * Mode 1 gives 1920x1080 and mode 2 gives a zero-sized point. Every other value, including 0
     * and 3, falls back to 1280x720.
     */
    public Point getResolutionForMode(int mode) {
        switch (mode) {
            case RESOLUTION_FHD:
                return new Point(1920, 1080);
            case RESOLUTION_AUTO:
                return new Point(0, 0);
            default:
                return new Point(1280, 720);
        }
    }

    public int getVideoQuality() {
        // Stored as a string; when absent, "1" parses to 1. A non-numeric stored string makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(preferences.getString(resources.getString(AppResources.StringIds.VIDEO_QUALITY), "1"));
    }

    public int getDefaultAudioSourceOrdinal() {
        return AudioCapture.AudioSourceType.VOICE.ordinal();
    }

    /**
     * Always VOICE: the ordinal comes from getDefaultAudioSourceOrdinal, which returns VOICE's
     * ordinal, and no stored value is read.
     */
    public AudioCapture.AudioSourceType getAudioSource() {
        int ordinal = getDefaultAudioSourceOrdinal();
        return AudioCapture.AudioSourceType.values()[ordinal];
    }

    public boolean isLocalDeployEnabled() {
        // Defaults to true; both clear methods remove this key, so after either one it reads true
        // again.
        return preferences.getBoolean(resources.getString(AppResources.StringIds.LOCAL_DEPLOY), true);
    }

    public boolean isUnlockedSettings() {
        // Defaults to false, so settings count as locked until setUnlockedSettings(true) is
        // called.
        return preferences.getBoolean(resources.getString(AppResources.StringIds.UNLOCKED_SETTINGS), false);
    }

    public void setUnlockedSettings(boolean unlocked) {
        preferences.edit().putBoolean(resources.getString(AppResources.StringIds.UNLOCKED_SETTINGS), unlocked).apply();
    }

    public boolean isWatchPhoneStateEnabled() {
        // Defaults to true; the compatible-mode flag below defaults to false.
        return preferences.getBoolean(resources.getString(AppResources.StringIds.WATCH_PHONE_STATE), true);
    }

    public boolean isCompatibleModeEnabled() {
        return preferences.getBoolean(resources.getString(AppResources.StringIds.COMPATIBLE_MODE), false);
    }

    public int getVideoFramerateControl() {
        // Reads the literal VIDEO_FRAMERATE_CONTROL_KEY rather than a resource key; when absent,
        // RESOLUTION_FHD gives 1.
        return Integer.parseInt(preferences.getString(VIDEO_FRAMERATE_CONTROL_KEY, "" + RESOLUTION_FHD));
    }

    public String getTeamCode() {
        // Returns "0" when absent, including after clearTeamSettings removes the key.
        return preferences.getString(resources.getString(AppResources.StringIds.TEAM_CODE), "0");
    }

    public String getAccessCode() {
        // Returns an empty string rather than null when no access code is stored.
        return preferences.getString(resources.getString(AppResources.StringIds.ACCESS_CODE), "");
    }

    public int getVideoFramerateSetting() {
        // Parsed from a stored string with default "1"; getResolution passes this value to
        // getResolutionForMode.
        return Integer.parseInt(preferences.getString(resources.getString(AppResources.StringIds.VIDEO_FRAMERATE), "" + RESOLUTION_FHD));
    }

    /**
     * Check if random UUID is used.
     *
     * @return Returns true if the random UUID is being used, false otherwise.
     */
    public boolean isRandomUuidMode() {
        return preferences.getBoolean(RANDOM_UUID_MODE_KEY, false);
    }

    /**
     * Set if random UUID is being used.
     *
     * @param random If random UUID mode should be used then this should be true, false otherwise.
     */
    public void setRandomUuidMode(boolean random) {
        preferences.edit().putBoolean(RANDOM_UUID_MODE_KEY, random).apply();
    }

    public int getPolicyLevel() {
        // Returns 3 when never set; stored with putInt, so it must not be written as a string
        // under the same key.
        return preferences.getInt(resources.getString(AppResources.StringIds.POLICY_LEVEL), 3);
    }

    public void setPolicyLevel(int mode) {
        preferences.edit().putInt(resources.getString(AppResources.StringIds.POLICY_LEVEL), mode).apply();
    }

    public boolean isAccessEnabled() {
        // Access and notifications both default to off until their setters store true.
        return preferences.getBoolean(resources.getString(AppResources.StringIds.ACCESS_ENABLED), false);
    }

    public void setAccessEnabled(boolean enabled) {
        preferences.edit().putBoolean(resources.getString(AppResources.StringIds.ACCESS_ENABLED), enabled).apply();
    }

    public boolean isNotificationsEnabled() {
        return preferences.getBoolean(resources.getString(AppResources.StringIds.NOTIFICATIONS), false);
    }

    public void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(resources.getString(AppResources.StringIds.NOTIFICATIONS), enabled).apply();
    }

    /**
     * @return Returns the configured idle session timeout, or 0 if it is unset or invalid.
     */
    public long getIdleTimeoutSeconds() {
        // Null, empty and unparseable values all give 0: "300" returns 300, while "" and "abc"
        // return 0. The catch absorbs any parse failure, so callers never see an exception from
        // here.
        String timeoutSecondsString = preferences.getString(resources.getString(AppResources.StringIds.IDLE_SESSION_TIMEOUT), null);
        if (!TextUtils.isEmpty(timeoutSecondsString)) {
            try {
                return Long.parseLong(timeoutSecondsString);
            } catch (Exception e) {
            }
        }
        return 0;
    }


    public void setIdleSessionTimeout(long minutes) {
        // Stored as a decimal string because getIdleTimeoutSeconds reads it with getString and
        // parses it; both clear methods remove this key.
        preferences.edit().putString(resources.getString(AppResources.StringIds.IDLE_SESSION_TIMEOUT), String.valueOf(minutes)).apply();
    }


    public boolean isLegacyModeEnabled() {
        return preferences.getBoolean(resources.getString(AppResources.StringIds.LEGACY_MODE), false);
    }


    /** Whether the EMM policy took the settings over (the preference policy then leaves them). */
    public boolean isEmmPolicyApplied() {
        return preferences.getBoolean(EMM_POLICY_APPLIED_KEY, false);
    }

    public void setEmmPolicyApplied(boolean applied) {
        preferences.edit().putBoolean(EMM_POLICY_APPLIED_KEY, applied).apply();
    }

    /** The EMM policy JSON last applied to the settings. */
    public void setAppliedEmmPolicy(String json) {
        preferences.edit().putString(APPLIED_EMM_POLICY_KEY, json).apply();
    }

    /** The preference policy JSON last applied to the settings, or null. */
    public String getAppliedPrefPolicy() {
        return preferences.getString(APPLIED_PREF_POLICY_KEY, null);
    }

    public void setAppliedPrefPolicy(String json) {
        preferences.edit().putString(APPLIED_PREF_POLICY_KEY, json).apply();
    }

    public String getIdentityToken() {
        // Null when absent, including after clearDeviceSettings removes it.
        return preferences.getString(resources.getString(AppResources.StringIds.IDENTITY_TOKEN), null);
    }

    public void setIdentityToken(String token) {
        preferences.edit().putString(resources.getString(AppResources.StringIds.IDENTITY_TOKEN), token).apply();
    }


    public void applyDeployJson(FulongDeployJson json) {
        // Resets the cache to its defaults first, so entries left by earlier deploy, preference or
        // EMM calls are dropped. Calling applyPrefPolicy or applyEmmStreamerPolicy before this
        // loses their effect.
        POLICY_CACHE.clear();
        initDefaultPolicies();

        // A null document leaves only the default entries.
        if (json == null) {
            return;
        }

        // Each setting is parsed in its own try block, so a bad number in one only logs a warning
        // and the others still apply. Only NumberFormatException is caught. A null mode value, or
        // one past the end of PolicyAccess.values(), throws out of the method and keeps the
        // entries written so far.
        try {
            FulongDeployJson.FulongDeploySettingNode autoLaunchSettingNode = json.getDeploymentSettings().getAutoLaunch();
            if (autoLaunchSettingNode != null) {
                // Auto start is stored as a boolean: true when the parsed setting equals the
                // ENABLED ordinal of the node's own setting enum. The mode value indexes
                // PolicyAccess.values(), so mode 0 picks the first declared access.
                boolean enabled = Integer.parseInt(autoLaunchSettingNode.getSetting()) == FulongDeployJson.FulongDeploySettingNode.SETTING_ENUM.ENABLED.ordinal();
                Integer policyLevel = autoLaunchSettingNode.getModeValue();
                putPolicy(PolicyType.POLICY_AUTO_START, enabled, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse AutoLaunch - {}", e.getMessage());
        }

        try {
            FulongDeployJson.FulongDeploySettingNode connectionPermissionSettingNode = json.getDeploymentSettings().getConnPerm();
            if (connectionPermissionSettingNode != null) {
                int settings = Integer.parseInt(connectionPermissionSettingNode.getSetting());
                Integer policyLevel = connectionPermissionSettingNode.getModeValue();
                // Connection permission keeps the parsed integer itself rather than turning it
                // into a boolean.
                putPolicy(PolicyType.POLICY_REQUEST_PERMISSION, settings, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse ConnectionPermission - {}", e.getMessage());
        }

        try {
            FulongDeployJson.FulongDeploySettingNode idleSessionNode = json.getDeploymentSettings().getIdleSessionTimeout();
            if (idleSessionNode != null) {
                // Parsed as a long, so timeouts beyond the int range are accepted.
                long settings = Long.parseLong(idleSessionNode.getSetting());
                Integer policyLevel = idleSessionNode.getModeValue();
                putPolicy(PolicyType.POLICY_SESSION_IDLE, settings, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse IdleSessionTimeout - {}", e.getMessage());
        }

        try {
            FulongDeployJson.FulongDeploySettingNode adminOnlySettingNode = json.getDeploymentSettings().getAdminOnly();
            if (adminOnlySettingNode != null) {
                int settings = Integer.parseInt(adminOnlySettingNode.getSetting());
                Integer policyLevel = adminOnlySettingNode.getModeValue();
                // Admin-only maps to POLICY_LOCK_SETTINGS, which is true only when the setting
                // equals PolicyToggle.ENABLED's ordinal; any other number, known or not, gives
                // false.
                boolean enabled = settings == PolicyToggle.ENABLED.ordinal();
                putPolicy(PolicyType.POLICY_LOCK_SETTINGS, enabled, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse AdminOnly - {}", e.getMessage());
        }

        try {
            FulongDeployJson.FulongDeploySettingNode deviceNamingSettingNode = json.getDeploymentSettings().getDevName();
            if (deviceNamingSettingNode != null) {
                resources.getInteger(AppResources.IntegerIds.DEVICE_NAME_LIMIT);
                Integer policyLevel = deviceNamingSettingNode.getModeValue();
                // The entry's value is the current device name from preferences, not anything in
                // the node; the node supplies only the access level.
                String settings = getDeviceNameOrDefault();
                putPolicy(PolicyType.POLICY_DEVICE_NAMING, settings, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse DeviceNaming - {}", e.getMessage());
        }

        try {
            FulongDeployJson.FulongDeploySettingNode hideTrayIconNode = json.getDeploymentSettings().getHideTrayIcon();
            if (hideTrayIconNode != null) {
                int settings = Integer.parseInt(hideTrayIconNode.getSetting());
                Integer policyLevel = hideTrayIconNode.getModeValue();
                // Hide-tray-icon keeps the raw integer as its value, like connection permission.
                putPolicy(PolicyType.POLICY_HIDE_TRAY_ICON, settings, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse HideTrayIcon - {}", e.getMessage());
        }

        try {
            FulongDeployJson.FulongDeploySettingNode directConnectionNode = json.getDeploymentSettings().getDirectConnection();
            if (directConnectionNode != null) {
                int settings = Integer.parseInt(directConnectionNode.getSetting());
                Integer policyLevel = directConnectionNode.getModeValue();
                boolean enabled = settings == PolicyToggle.ENABLED.ordinal();
                // Direct connection has no default entry, so this is where its deploy entry is
                // first created.
                putPolicy(PolicyType.POLICY_DIRECT_CONNECTION, enabled, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse DirectConnection - {}", e.getMessage());
        }
    }


    public void applyPrefPolicy(String prefs) {
        // Lays entries over the cache without clearing it, so types missing from the JSON keep
        // whatever the defaults or applyDeployJson left. A null string does nothing.
        if (prefs == null) {
            return;
        }

        Gson gson = new Gson();
        // Gson throws on malformed JSON, and that exception is not caught here; a parsed object
        // without a settings block is ignored.
        FulongPrefPolicyJson policyJson = gson.fromJson(prefs, FulongPrefPolicyJson.class);
        if (policyJson == null || policyJson.getPrefPolicySettings() == null) {
            return;
        }

        // Parsing here follows applyDeployJson: each setting has its own try block, toggles
        // compare with PolicyToggle.ENABLED's ordinal, and mode values index
        // PolicyAccess.values().
        try {
            FulongPrefPolicyJson.FulongPrefPolicySettingNode directConnectionNode = policyJson.getPrefPolicySettings().getDirectConnection();
            if (directConnectionNode != null) {
                int settings = Integer.parseInt(directConnectionNode.getSetting());
                Integer policyLevel = directConnectionNode.getModeValue();
                boolean enabled = settings == PolicyToggle.ENABLED.ordinal();
                putPolicy(PolicyType.POLICY_DIRECT_CONNECTION, enabled, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse DirectConnection - {}", e.getMessage());
        }

        try {
            FulongPrefPolicyJson.FulongPrefPolicySettingNode adminOnlySettingNode = policyJson.getPrefPolicySettings().getAdminOnly();
            if (adminOnlySettingNode != null) {
                int settings = Integer.parseInt(adminOnlySettingNode.getSetting());
                Integer policyLevel = adminOnlySettingNode.getModeValue();
                boolean enabled = settings == PolicyToggle.ENABLED.ordinal();
                putPolicy(PolicyType.POLICY_LOCK_SETTINGS, enabled, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse AdminOnly - {}", e.getMessage());
        }

        try {
            FulongPrefPolicyJson.FulongPrefPolicySettingNode idleSessionNode = policyJson.getPrefPolicySettings().getIdleSessionTimeout();
            if (idleSessionNode != null) {
                long settings = Long.parseLong(idleSessionNode.getSetting());
                Integer policyLevel = idleSessionNode.getModeValue();
                putPolicy(PolicyType.POLICY_SESSION_IDLE, settings, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse IdleSessionTimeout - {}", e.getMessage());
        }

        try {
            FulongPrefPolicyJson.FulongPrefPolicySettingNode maxFpsNode = policyJson.getPrefPolicySettings().getMaxFps();
            if (maxFpsNode != null) {
                int settings = Integer.parseInt(maxFpsNode.getSetting());
                Integer policyLevel = maxFpsNode.getModeValue();
                // Max FPS has no default entry, so getPolicy returns null for it until this or the
                // EMM policy stores the parsed integer.
                putPolicy(PolicyType.POLICY_MAX_FPS, settings, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse Max FPS - {}", e.getMessage());
        }

        try {
            FulongPrefPolicyJson.FulongPrefPolicySettingNode deviceNamingSettingNode = policyJson.getPrefPolicySettings().getDevName();
            if (deviceNamingSettingNode != null) {
                String syncOs = deviceNamingSettingNode.getOsSync();
                String settings = getDeviceNameOrDefault();

                // When the OS-sync flag parses to PolicyToggle.ENABLED's ordinal, naming is forced
                // to RO whatever the mode value says. An empty flag falls through to the mode
                // value, and a null mode value leaves the existing entry untouched. A non-numeric
                // flag throws inside the try, so nothing is written for device naming.
                if (!TextUtils.isEmpty(syncOs) && Integer.parseInt(syncOs) == PolicyToggle.ENABLED.ordinal()) {
                    putPolicy(PolicyType.POLICY_DEVICE_NAMING, settings, PolicyAccess.RO);
                } else {
                    Integer policyLevel = deviceNamingSettingNode.getModeValue();
                    if (policyLevel != null) {
                        putPolicy(PolicyType.POLICY_DEVICE_NAMING, settings, PolicyAccess.values()[policyLevel]);
                    }
                }

            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse OS sync - {}", e.getMessage());
        }

        try {
            FulongPrefPolicyJson.FulongPrefPolicySettingNode connectionPermissionSettingNode = policyJson.getPrefPolicySettings().getConnPerm();
            if (connectionPermissionSettingNode != null) {
                int settings = Integer.parseInt(connectionPermissionSettingNode.getSetting());
                Integer policyLevel = connectionPermissionSettingNode.getModeValue();
                putPolicy(PolicyType.POLICY_REQUEST_PERMISSION, settings, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse ConnectionPermission - {}", e.getMessage());
        }

    }

    /**
     * @return Returns true if watermark is enabled, false otherwise.
     */
    public boolean isWatermarkEnabled() {
        // Watermark and display dim default to on; the disable-screen-dim and touch-emulation
        // flags below default to off.
        return preferences.getBoolean(resources.getString(AppResources.StringIds.WATERMARK), true);
    }

    /**
     * @return Returns true if display dim is enabled, false otherwise.
     */
    public boolean isDisplayDimEnabled() {
        return preferences.getBoolean(resources.getString(AppResources.StringIds.DISPLAY_DIM), true);
    }

    public boolean isScreenDimDisabled() {
        return preferences.getBoolean(resources.getString(AppResources.StringIds.DISABLE_SCREEN_DIM), false);
    }

    /**
     * @return Returns true if touch emulation is enabled, false otherwise.
     */
    public boolean isTouchEmulationEnabled() {
        return preferences.getBoolean(resources.getString(AppResources.StringIds.TOUCH_EMULATION), false);
    }

    /**
     * @return Returns true if tracking is enabled, false otherwise.
     */
    public boolean isTrackingEnabled() {
        // Stored under a literal key and defaults to true until setTrackingEnabled(false) is
        // called.
        return preferences.getBoolean(TRACKING_KEY, true);
    }

    public void setTrackingEnabled(boolean enable) {
        preferences.edit().putBoolean(TRACKING_KEY, enable).apply();
    }

    public boolean isSystemSettingConfigEnabled() {
        // Defaults to true when the key has never been written.
        return preferences.getBoolean(ENABLE_CONFIG_SYSTEM_SETTING_KEY, true);
    }

    public void setSystemSettingsEnabled(boolean enabled) {
        preferences.edit().putBoolean(ENABLE_CONFIG_SYSTEM_SETTING_KEY, enabled).apply();
    }

    public boolean isAutoStartEnabled() {
        // Shares the AUTO_START key with setAutoLaunch and defaults to true, the same as the
        // default auto-start policy entry.
        return preferences.getBoolean(resources.getString(AppResources.StringIds.AUTO_START), true);
    }

    public void setAutoLaunch(boolean enabled) {
        preferences.edit().putBoolean(resources.getString(AppResources.StringIds.AUTO_START), enabled).apply();
    }

    /** The audio effect switches of the settings screen, all on until the user turns one off. */
    public boolean getAudioGain() {
        return preferences.getBoolean(resources.getString(AppResources.Strings.key_audio_agc), true);
    }

    public boolean getNoiseSuppression() {
        return preferences.getBoolean(resources.getString(AppResources.Strings.key_audio_ns), true);
    }

    public boolean getEchoCancellation() {
        return preferences.getBoolean(resources.getString(AppResources.Strings.key_audio_aec), true);
    }

    public int getDeviceOption() {
        // Read from a literal key as an int, with 0 when absent.
        return preferences.getInt(DEVICE_OPTION_KEY, 0);
    }


    public String getDeviceNameOrDefault() {
        // The application context must be a ServiceContext, or the cast throws ClassCastException.
        // Its settings value is only the fallback: a name saved with setDeviceName under the
        // SERVER_URL key wins. The fallback is fetched on every call, even when a stored name
        // exists.
        String deviceName =  ((ServiceContext) context.getApplicationContext()).getSettings().get();
        return preferences.getString(resources.getString(AppResources.StringIds.SERVER_URL), deviceName);
    }

    public boolean isDeviceNamingEnabled() {
        // Defaults to true; the audio-source flag below defaults to false.
        return preferences.getBoolean(resources.getString(AppResources.StringIds.DEVICE_NAMING), true);
    }


    public boolean isAudioSourceEnabled() {
        return preferences.getBoolean(resources.getString(AppResources.StringIds.AUDIO_SOURCE), false);
    }

    public String getCustomId() {
        // Null until setCustomId stores a value.
        return preferences.getString(CUSTOM_ID_KEY, null);
    }

    public void setCustomId(String customId) {
        preferences.edit().putString(CUSTOM_ID_KEY, customId).apply();
    }

    public LocaleListCompat getAppLocales() {
        // Reads the tag string stored by setLanguage; when absent, the empty string makes
        // parseLocales return an empty list.
        String tags = preferences.getString(resources.getString(AppResources.Strings.key_localization), "");
        return parseLocales(tags);
    }

    /**
     * Stored under the localization setting's key, so the settings screen shows it and
     * getAppLocales reads it back.
     */
    public void setLanguage(String tags) {
        preferences.edit().putString(resources.getString(AppResources.Strings.key_localization), tags).apply();
    }

    /**
     * Null or empty input gives the empty list. Otherwise the string is read as comma-separated
     * language tags, so "en-US,fr" gives two locales in that order.
     */
    public LocaleListCompat parseLocales(String tags) {
        if (TextUtils.isEmpty(tags)) {
            return LocaleListCompat.getEmptyLocaleList();
        }
        return LocaleListCompat.forLanguageTags(tags);
    }


    public String getDeviceAlias() {
        // Returns "0" when absent, including after clearDeviceSettings removes the key.
        return preferences.getString(resources.getString(AppResources.StringIds.DEVICE_ALIAS), "0");
    }

    public void setDeviceAlias(String alias) {
        preferences.edit().putString(resources.getString(AppResources.StringIds.DEVICE_ALIAS), alias).apply();
    }

    public int getFramerateFromSetting() {
        // The quality index is stored as a string with default "3" and selects an element of the
        // FRAMERATE_VALUES integer array. With nothing stored, this returns the fourth element. A
        // non-numeric index throws NumberFormatException, and an index past the end throws
        // ArrayIndexOutOfBoundsException.
        String qualityIndex = getQualityIndex();
        int index = Integer.parseInt(qualityIndex);
        int[] framerates = resources.getIntArray(AppResources.ArrayIds.FRAMERATE_VALUES);
        return framerates[index];
    }

    public String getQualityIndex() {
        return preferences.getString(resources.getString(AppResources.StringIds.QUALITY_INDEX), "3");
    }

    /**
     * Does the same overlay as applyPrefPolicy for the same six settings, but only when the parsed
     * settings report isEnabled(). Like applyPrefPolicy it never clears the cache, so it belongs
     * after applyDeployJson. This method does not record its result through setEmmPolicyApplied or
     * setAppliedEmmPolicy.
     */
    public void applyEmmStreamerPolicy(String prefs) {
        if (prefs == null) {
            return;
        }

        Gson gson = new Gson();
        FulongEMMStreamerPolicyJson policyJson = gson.fromJson(prefs, FulongEMMStreamerPolicyJson.class);
        // A null string, a null parse result, a missing settings block or a disabled policy each
        // end the method before any entry is written.
        if (policyJson == null || policyJson.getEMMStreamerPrefPolicySettings() == null || !policyJson.getEMMStreamerPrefPolicySettings().isEnabled()) {
            return;
        }

        try {
            FulongEMMStreamerPolicyJson.FulongEMMStreamerPolicySettingNode directConnectionNode = policyJson.getEMMStreamerPrefPolicySettings().getDirectConnection();
            if (directConnectionNode != null) {
                int settings = Integer.parseInt(directConnectionNode.getSetting());
                Integer policyLevel = directConnectionNode.getModeValue();
                boolean enabled = settings == PolicyToggle.ENABLED.ordinal();
                putPolicy(PolicyType.POLICY_DIRECT_CONNECTION, enabled, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse DirectConnection - {}", e.getMessage());
        }

        try {
            FulongEMMStreamerPolicyJson.FulongEMMStreamerPolicySettingNode adminOnlySettingNode = policyJson.getEMMStreamerPrefPolicySettings().getAdminOnly();
            if (adminOnlySettingNode != null) {
                int settings = Integer.parseInt(adminOnlySettingNode.getSetting());
                Integer policyLevel = adminOnlySettingNode.getModeValue();
                boolean enabled = settings == PolicyToggle.ENABLED.ordinal();
                putPolicy(PolicyType.POLICY_LOCK_SETTINGS, enabled, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse AdminOnly - {}", e.getMessage());
        }

        try {
            FulongEMMStreamerPolicyJson.FulongEMMStreamerPolicySettingNode idleSessionNode = policyJson.getEMMStreamerPrefPolicySettings().getIdleSessionTimeout();
            if (idleSessionNode != null) {
                long settings = Long.parseLong(idleSessionNode.getSetting());
                Integer policyLevel = idleSessionNode.getModeValue();
                putPolicy(PolicyType.POLICY_SESSION_IDLE, settings, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse IdleSessionTimeout - {}", e.getMessage());
        }

        try {
            FulongEMMStreamerPolicyJson.FulongEMMStreamerPolicySettingNode maxFpsNode = policyJson.getEMMStreamerPrefPolicySettings().getMaxFps();
            if (maxFpsNode != null) {
                int settings = Integer.parseInt(maxFpsNode.getSetting());
                Integer policyLevel = maxFpsNode.getModeValue();
                putPolicy(PolicyType.POLICY_MAX_FPS, settings, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse Max FPS - {}", e.getMessage());
        }

        try {
            FulongEMMStreamerPolicyJson.FulongEMMStreamerPolicySettingNode devNameNode = policyJson.getEMMStreamerPrefPolicySettings().getDevName();
            if (devNameNode != null) {
                String syncOs = devNameNode.getOsSync();
                String settings = getDeviceNameOrDefault();
                // Same OS-sync rule as in applyPrefPolicy: an enabled flag forces RO access, and
                // an empty flag defers to the mode value.
                if (!TextUtils.isEmpty(syncOs) && Integer.parseInt(syncOs) == PolicyToggle.ENABLED.ordinal()) {
                    putPolicy(PolicyType.POLICY_DEVICE_NAMING, settings, PolicyAccess.RO);
                } else {
                    Integer policyLevel = devNameNode.getModeValue();
                    if (policyLevel != null) {
                        putPolicy(PolicyType.POLICY_DEVICE_NAMING, settings, PolicyAccess.values()[policyLevel]);
                    }
                }
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse OS sync - {}", e.getMessage());
        }

        try {
            FulongEMMStreamerPolicyJson.FulongEMMStreamerPolicySettingNode connectionPermissionSettingNode = policyJson.getEMMStreamerPrefPolicySettings().getConnPerm();
            if (connectionPermissionSettingNode != null) {
                int settings = Integer.parseInt(connectionPermissionSettingNode.getSetting());
                Integer policyLevel = connectionPermissionSettingNode.getModeValue();
                putPolicy(PolicyType.POLICY_REQUEST_PERMISSION, settings, PolicyAccess.values()[policyLevel]);
            }
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse ConnectionPermission - {}", e.getMessage());
        }
    }

    public String getCustomSerialNumber() {
        // Null until a custom serial number is stored; the token rule below defaults to 0.
        return preferences.getString(CUSTOM_SERIAL_NUMBER_KEY, null);
    }

    public void setCustomSerialNumber(String customSerialNumber) {
        preferences.edit().putString(CUSTOM_SERIAL_NUMBER_KEY, customSerialNumber).apply();
    }

    public int getCustomTokenRule() {
        return preferences.getInt(CUSTOM_TOKEN_RULE_KEY, 0);
    }

    public void setCustomTokenRule(int rule) {
        preferences.edit().putInt(CUSTOM_TOKEN_RULE_KEY, rule).apply();
    }

    public boolean isDirectConnectEnabled() {
        // Defaults to false and is stored under a resource key shared with
        // setDirectConnectEnabled.
        return preferences.getBoolean(resources.getString(AppResources.StringIds.DIRECT_CONNECT), false);
    }

    public void setDirectConnectEnabled(boolean directConnect) {
        preferences.edit().putBoolean(resources.getString(AppResources.StringIds.DIRECT_CONNECT), directConnect).apply();
    }

    public boolean isLegacyAuthEnabled() {
        // Legacy authentication is stored under the show-legacy-options key, so that settings
        // entry and this flag are the same value.
        return preferences.getBoolean(resources.getString(AppResources.Strings.key_show_legacy_options), false);
    }

    public void setLegacyAuthEnabled(boolean enabled) {
        preferences.edit().putBoolean(resources.getString(AppResources.Strings.key_show_legacy_options), enabled).apply();
    }

    /**
     * The deploy's hide-tray-icon flags; any flag set hides it.
     */
    public void setHideTrayIcon(int flags) {
        // Stored as a boolean, so 0 gives false and any non-zero value, such as 4 or -1, gives
        // true; the individual flags are not kept.
        preferences.edit().putBoolean(resources.getString(AppResources.StringIds.HIDE_TRAY_ICON), flags != 0).apply();
    }

    public boolean isHideTrayIconEnabled() {
        return preferences.getBoolean(resources.getString(AppResources.StringIds.HIDE_TRAY_ICON), false);
    }


    public void clearDeviceSettings() {
        // Removes device identity and deployment keys through one editor, so they go together in
        // one apply. Afterwards the getters return their defaults: alias "0", secondary name "",
        // identity token null, local deploy true, idle timeout 0, on-premise false, and
        // getRequestPermission the first array element. The policy cache and the literal-key
        // settings are not touched.
        preferences.edit()
                .remove(resources.getString(AppResources.StringIds.DEVICE_ALIAS))
                .remove(resources.getString(AppResources.StringIds.SECONDARY_NAME))
                .remove(resources.getString(AppResources.StringIds.IDENTITY_TOKEN))
                .remove(resources.getString(AppResources.StringIds.LOCAL_DEPLOY))
                .remove(resources.getString(AppResources.StringIds.IDLE_SESSION_TIMEOUT))
                .remove(resources.getString(AppResources.StringIds.ON_PREMISE_ENABLED))
                .remove(resources.getString(AppResources.StringIds.RESOLUTION_HEIGHT))
                .apply();
    }

    public void clearTeamSettings() {
        // Removes the same last four keys as clearDeviceSettings and also drops the team code,
        // team name and security code. Afterwards getTeamCode gives "0", getDeployAuthCode "", and
        // getSecurityCodeValue null.
        preferences.edit()
                .remove(resources.getString(AppResources.StringIds.TEAM_CODE))
                .remove(resources.getString(AppResources.StringIds.TEAM_NAME))
                .remove(resources.getString(AppResources.StringIds.SECURITY_CODE))
                .remove(resources.getString(AppResources.StringIds.LOCAL_DEPLOY))
                .remove(resources.getString(AppResources.StringIds.IDLE_SESSION_TIMEOUT))
                .remove(resources.getString(AppResources.StringIds.ON_PREMISE_ENABLED))
                .remove(resources.getString(AppResources.StringIds.RESOLUTION_HEIGHT))
                .apply();
    }

    public PolicyEntry getPolicy(PolicyType policyType) {
        // Returns the cached entry for the type, or null when neither the defaults nor a policy
        // created one; a null type throws because ordinal() is called on it.
        return POLICY_CACHE.get(policyType.ordinal());
    }

    public String getDeployAuthCode() {
        // Reads the TEAM_NAME key, which setTeamName writes and clearTeamSettings removes; returns
        // "" when absent.
        return preferences.getString(resources.getString(AppResources.StringIds.TEAM_NAME), "");
    }

    public int getDeployMode() {
        // Stored as an int; returns MODE_NONE when absent.
        return preferences.getInt(resources.getString(AppResources.StringIds.DEPLOY_MODE), MODE_NONE);
    }

    public void setDeployMode(int mode) {
        preferences.edit().putInt(resources.getString(AppResources.StringIds.DEPLOY_MODE), mode).apply();
    }

    public void setTeamName(String teamName) {
        preferences.edit().putString(resources.getString(AppResources.StringIds.TEAM_NAME), teamName).apply();
    }

    public void setSecurityCode(String code) {
        preferences.edit().putString(resources.getString(AppResources.StringIds.SECURITY_CODE), code).apply();
    }

    public void setCustomHost(String host) {
        preferences.edit().putString(resources.getString(AppResources.StringIds.CUSTOM_HOST), host).apply();
    }

    /** The host override (RFE) the cloud account carries, or null when none is set. */
    public String getCustomHost() {
        // Stored through setCustomHost under the same resource key.
        return preferences.getString(resources.getString(AppResources.StringIds.CUSTOM_HOST), null);
    }

    /** Whether the device name follows the system's name (the deploy's OS-sync flag). */
    public boolean isOsSync() {
        // Defaults to false; kept under a literal key that neither clear method removes.
        return preferences.getBoolean(OS_SYNC_KEY, false);
    }

    public void setOsSync(boolean sync) {
        preferences.edit().putBoolean(OS_SYNC_KEY, sync).apply();
    }

    public boolean isOnPremiseEnabled() {
        // Defaults to false; both clear methods remove this key.
        return preferences.getBoolean(resources.getString(AppResources.StringIds.ON_PREMISE_ENABLED), false);
    }

    public void setOnPremiseEnabled(boolean enable) {
        preferences.edit().putBoolean(resources.getString(AppResources.StringIds.ON_PREMISE_ENABLED), enable).apply();
    }

    public String getSecondaryName() {
        // Returns "" when absent, including after clearDeviceSettings.
        return preferences.getString(resources.getString(AppResources.StringIds.SECONDARY_NAME), "");
    }

    public void setSecondaryName(String secondaryName) {
        preferences.edit().putString(resources.getString(AppResources.StringIds.SECONDARY_NAME), secondaryName).apply();
    }

    public boolean isDeployModeSet() {
        // Compares the stored mode with MODE_NONE, so only a stored non-zero mode counts as set;
        // MODE_FIRST and MODE_SECOND both give true.
        return preferences.getInt(resources.getString(AppResources.StringIds.DEPLOY_MODE), 0) != StreamerPreferences.MODE_NONE;
    }

    public void setNotifyEnabled(boolean enable) {
        preferences.edit().putBoolean(resources.getString(AppResources.StringIds.NOTIFY_ENABLED), enable).apply();
    }

    public boolean isNotifyEnabled() {
        // Defaults to true until setNotifyEnabled(false) is called.
        return preferences.getBoolean(resources.getString(AppResources.StringIds.NOTIFY_ENABLED), true);
    }

    public boolean isSecureConnectionEnabled() {
        // Secure connection defaults to off, while screen lock and certificate check default to
        // on.
        return preferences.getBoolean(resources.getString(AppResources.StringIds.SECURE_CONNECTION), false);
    }

    public boolean isScreenLockEnabled() {
        return preferences.getBoolean(resources.getString(AppResources.StringIds.SCREEN_LOCK), true);
    }

    public void setLocalDeployEnabled(boolean enable) {
        preferences.edit().putBoolean(resources.getString(AppResources.StringIds.LOCAL_DEPLOY), enable).apply();
    }

    public boolean isCertificateCheckEnabled() {
        return preferences.getBoolean(resources.getString(AppResources.StringIds.CERTIFICATE_CHECK), true);
    }

    /**
     * Trusting a refused server certificate is offered while the certificate check is on; with
     * the check off no certificate is refused.
     */
    public boolean isCertTrustAllowed() {
        return isCertificateCheckEnabled();
    }

    public String getSecurityCodeValue() {
        return preferences.getString(resources.getString(AppResources.StringIds.SECURITY_CODE), null);
    }

    /**
     * Set the desired resolution of the streamer video.
     *
     * @param width  Target width in pixels.
     * @param height Target height in pixels.
     */
    public void setResolution(int width, int height) {
        // Width and height go through one editor, so they are stored together. getResolution does
        // not read these keys; it derives its point from the VIDEO_FRAMERATE setting.
        preferences.edit().putInt(RESOLUTION_WIDTH_KEY, width).putInt(RESOLUTION_HEIGHT_KEY, height).apply();
    }

    /** Whether updates are looked for on their own; on unless set. */
    public boolean isAutoUpdate() {
        return preferences.getBoolean(AUTO_UPDATE_KEY, true);
    }

    /** UpdateManager.setUpdateOption's value; 0 (install where allowed) unless set. */
    public int getUpdateOption() {
        // Stored as an int under a literal key.
        return preferences.getInt(UPDATE_OPTION_KEY, 0);
    }

    /** The lookup region kept in the settings (its JSON), or null. */
    public Fqdn getRegion() {
        final String json = preferences.getString(REGION_KEY, null);
        // Returns null when nothing is stored; otherwise Gson builds an Fqdn from the JSON, and
        // malformed JSON makes Gson throw.
        return json != null ? new Gson().fromJson(json, Fqdn.class) : null;
    }

    /** The deploy's push notification status for the portal sync; 0 for none. */
    public int getPushNotification() {
        return preferences.getInt(PUSH_NOTIFICATION_KEY, 0);
    }

    public void setPushNotification(int status) {
        // Stored as an int under a literal key, so getPushNotification reads back exactly this
        // status.
        preferences.edit().putInt(PUSH_NOTIFICATION_KEY, status).apply();
    }
}

/*
 * Builds the JSON payload objects a device sends to a server: an init message, a policy tree and a
 * status report, each through a fluent builder that fills one underlying model object. Static
 * helpers supply hardware details from Build and the default display, build policy items, and turn
 * a schedule-style field string into a concrete timestamp. Date text is produced with a US-locale
 * SimpleDateFormat on the current clock, and buildDateParts relies on the fixed character
 * positions of DATE_TIME_ZONE_FORMAT. The builders hand back their own model instance rather than
 * a copy, so with-calls made after build or getPolicy still change what was returned.
 */
package com.galsario.streamer.utils;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;

import com.galsario.fulong.Capability;
import com.galsario.fulong.json.FulongNetworkInterfaceJson;
import com.galsario.fulong.json.FulongOSLogon;
import com.galsario.fulong.json.FulongPolicyScheduleJson;
import com.galsario.fulong.json.FulongPolicySystemAlert;
import com.galsario.fulong.json.FulongPolicysJson;
import com.galsario.fulong.json.FulongReportStatusParamJson;
import com.galsario.fulong.json.FulongServerExtraInfoJson;
import com.galsario.fulong.json.FulongServerInitJson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerPayloadUtils {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    /**
     * buildDateParts cuts fields out of text in this pattern by character offset, so changing it
     * breaks those substring positions.
     */
    public static final String DATE_TIME_ZONE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String LOCAL_NOT_EXIST_TEXT = "local not exist";

    /**
     * Combines Build constants with the real pixel size of the default display; if the display
     * lookup fails the width and height stay 0 and only a warning is logged.
     */
    public static FulongServerExtraInfoJson.FulongServerHardwareInfoJson getHardwareInfo(Context context) {
        int resH = 0;
        int resW = 0;
        // Any exception is caught, including a null manager or a null Display from getDisplay, so
        // the hardware info is still returned.
        try {
            Point size = new Point();
            DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            manager.getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
            resH = size.y;
            resW = size.x;
        } catch (Exception ex) {
            LOG.warn("Failed to get default display size - {}", ex.getMessage());
        }

        final FulongServerExtraInfoJson.FulongServerHardwareInfoJson info = new FulongServerExtraInfoJson.FulongServerHardwareInfoJson();
        info.setManufacturer(Build.MANUFACTURER);
        info.setBrand(Build.BRAND);
        info.setModel(Build.MODEL);
        info.setDevice(Build.DEVICE);
        info.setProduct(Build.PRODUCT);
        info.setBoard(Build.BOARD);
        info.setHardware(Build.HARDWARE);
        info.setResW(resW);
        info.setResH(resH);
        return info;
    }


    /**
     * Stores the enum constant's name as the mode text; a null mode throws NullPointerException
     * from mode.name().
     */
    public static FulongPolicysJson.FulongPolicyItemJson createPolicyItem(String setting, FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE mode) {
        final FulongPolicysJson.FulongPolicyItemJson item = new FulongPolicysJson.FulongPolicyItemJson();
        item.setSetting(setting);
        item.setMode(mode.name());
        return item;
    }

    /**
     * Takes the mode as raw text, so values that are not POLICY_MODE names pass through unchecked.
     */
    public static FulongPolicysJson.FulongPolicyItemJson createPolicyItemFromText(String setting, String mode) {
        final FulongPolicysJson.FulongPolicyItemJson item = new FulongPolicysJson.FulongPolicyItemJson();
        item.setSetting(setting);
        item.setMode(mode);
        return item;
    }

    /**
     * Returns seven strings: year, month, day, hour, minute, seconds and zone offset, taking each
     * field from the input when given and from the current time when it is a star. Fewer than six
     * whitespace-separated tokens makes nextToken throw NoSuchElementException; tokens after the
     * sixth are ignored.
     */
    private static List<String> buildDateParts(String initValues) {
        final List<String> part = new ArrayList<>(7);
        final String strDate = new SimpleDateFormat(DATE_TIME_ZONE_FORMAT, Locale.US).format(new Date());

        // Fields may be separated by any run of spaces or tabs.
        final StringTokenizer tokenizer = new StringTokenizer(initValues, " \t");

        // Format:
        //  MIN HOUR DAY MONTH <unused> YEAR
        //  1   2    3    4    5        6
        String min = tokenizer.nextToken();
        String hour = tokenizer.nextToken();
        String day = tokenizer.nextToken();
        String month = tokenizer.nextToken();
        // The fifth field is read only to advance to the year and its value is discarded.
        tokenizer.nextToken();
        String year = tokenizer.nextToken();

        // Offsets match yyyy-MM-dd HH:mm:ss Z: year 0 to 3, month 5 to 6, day 8 to 9, hour 11 to
        // 12, minute 14 to 15; explicit tokens are used verbatim, without padding or range checks.
        String year_str = year.equals("*") ? strDate.substring(0, 4) : year;
        String month_str = month.equals("*") ? strDate.substring(5, 7) : month;
        String day_str = day.equals("*") ? strDate.substring(8, 10) : day;
        String hour_str = hour.equals("*") ? strDate.substring(11, 13) : hour;
        String min_str = min.equals("*") ? strDate.substring(14, 16) : min;
        // Seconds are always 00 and are never taken from the input or the clock.
        String sec_str = "00";
        // The zone is always taken from the clock, offsets 20 to 24, such as +0100, since the
        // input has no zone field.
        String timezone_str = strDate.substring(20, 25);

        part.add(year_str);
        part.add(month_str);
        part.add(day_str);
        part.add(hour_str);
        part.add(min_str);
        part.add(sec_str);
        part.add(timezone_str);

        return part;
    }

    /**
     * For input "5 14 * * x *" the minute is "5" and the hour is "14" while year, month and day
     * come from today, giving a result that ends in " 14:5:00".
     */
    public static String formatDateTime(String initValues) {
        final List<String> part = buildDateParts(initValues);
        // yyyy-MM-dd HH:mm:ss

        return part.get(0) + "-" + part.get(1) + "-" + part.get(2) + " " +                 // yyyy-MM-dd
                part.get(3) + ":" + part.get(4) + ":" + part.get(5);                       // HH:mm:ss
    }

    /**
     * Same as formatDateTime with a space and the device's current zone offset appended, even when
     * the other fields were given explicitly.
     */
    public static String formatDateTimeWithZone(String initValues) {
        final List<String> part = buildDateParts(initValues);
        // yyyy-MM-dd HH:mm:ss Z

        return part.get(0) + "-" + part.get(1) + "-" + part.get(2) + " " +                 // yyyy-MM-dd
                part.get(3) + ":" + part.get(4) + ":" + part.get(5) + " " +                // HH:mm:ss
                part.get(6);                                                               // +0000
    }

    /**
     * Fills one FulongServerInitJson; business-team fields collect in businessNode and extra
     * fields in extraInfo, and both are attached only in build.
     */
    public static class ServerInitBuilder {
        private final FulongServerInitJson init = new FulongServerInitJson();
        private final FulongServerInitJson.FulongServerBusinessNode businessNode;
        private final FulongServerExtraInfoJson extraInfo;

        public ServerInitBuilder() {
            // The local time is stamped at construction, not when build is called.
            final String strDate = new SimpleDateFormat(DATE_TIME_ZONE_FORMAT, Locale.US).format(new Date());
            init.setLocalTime(strDate);
            businessNode = new FulongServerInitJson.FulongServerBusinessNode();
            extraInfo = new FulongServerExtraInfoJson();
        }

        public ServerInitBuilder withDevUuid(String uuid) {
            init.setDevUuid(uuid);
            return this;
        }

        public ServerInitBuilder withUptime(long timestamp) {
            init.setUptime(timestamp);
            return this;
        }

        /**
         * Each call attaches the same businessNode and extraInfo and returns the same init
         * instance, so a repeated call gives back one shared object.
         */
        public FulongServerInitJson build() {
            init.setBusinessTeam(businessNode);
            init.setExtraInfo(extraInfo);
            return init;
        }

        public ServerInitBuilder withCapability(final Capability capability) {
            init.setCapability(capability);
            return this;
        }

        public ServerInitBuilder withDeployPrefPolicyId(String policyId) {
            businessNode.setDeployPrefPolicyId(policyId);
            return this;
        }

        public ServerInitBuilder withDeployAlertProfileId(String profileId) {
            businessNode.setDeployAlertProfileId(profileId);
            return this;
        }

        public ServerInitBuilder withDeployedTag(String deployTag) {
            businessNode.setDeployedTag(deployTag);
            return this;
        }

        public ServerInitBuilder withDeployed(boolean deployed) {
            businessNode.setDeployed(deployed);
            return this;
        }

        /**
         * Only the first ABI is used; a null or empty array throws inside the try and leaves the
         * architecture unset.
         */
        public ServerInitBuilder withArchitecture(String[] supportedAbis) {
            try {
                init.setArchitecture(supportedAbis[0]);
            } catch (Exception ex) {
                // no-op
            }
            return this;
        }

        public ServerInitBuilder withCapabilityFlags(long capability) {
            extraInfo.setCapability(capability);
            return this;
        }

        public ServerInitBuilder withForceAuthRmm(int flag) {
            extraInfo.setForceAuthRmm(flag);
            return this;
        }

        public ServerInitBuilder withExtraOs(int os) {
            extraInfo.setOs(os);
            return this;
        }

        public ServerInitBuilder withForceAuth(int flag) {
            extraInfo.setForceAuth(flag);
            return this;
        }

        public ServerInitBuilder withHwInfo(FulongServerExtraInfoJson.FulongServerHardwareInfoJson hwInfo) {
            extraInfo.setHwInfo(hwInfo);
            return this;
        }

        public ServerInitBuilder withHostName(String hostName) {
            init.setHostName(hostName);
            return this;
        }

        public ServerInitBuilder withInfraGenStatus(int status) {
            init.setInfraGenStatus(status);
            return this;
        }

        public ServerInitBuilder withName(String name) {
            init.setName(name);
            return this;
        }

        public ServerInitBuilder withNetworkInterfaces(List<FulongNetworkInterfaceJson> netInters) {
            init.setNetworkInterfaces(netInters);
            return this;
        }

        public ServerInitBuilder withOsBuild(String build) {
            init.setOsBuild(build);
            return this;
        }

        public ServerInitBuilder withOsBuildRev(String osBuildRev) {
            init.setOsBuildRev(osBuildRev);
            return this;
        }

        public ServerInitBuilder withOs(int os) {
            init.setOs(os);
            return this;
        }

        /**
         * Each call replaces the logon object, with the domain always set to an empty string.
         */
        public ServerInitBuilder withOsLogonUser(String user) {
            final FulongOSLogon osLogon = new FulongOSLogon();
            osLogon.setDomain("");
            osLogon.setUser(user);
            extraInfo.setOsLogon(osLogon);
            return this;
        }

        public ServerInitBuilder withOsProduct(String osProduct) {
            init.setOsProduct(osProduct);
            return this;
        }

        public ServerInitBuilder withPolicy(FulongPolicysJson.FulongPolicy policy) {
            businessNode.setPolicy(policy);
            return this;
        }

        public ServerInitBuilder withPremise(final FulongServerInitJson.FulongServerPremise premise) {
            init.setPremise(premise);
            return this;
        }

        /**
         * Wraps the raw key body in PEM BEGIN and END lines; a null or empty key leaves the
         * existing value untouched.
         */
        public ServerInitBuilder withPublicKey(String publicKey) {
            if (!TextUtils.isEmpty(publicKey)) {
                final String prefix = "-----BEGIN PUBLIC KEY-----\n";
                final String suffix = "\n-----END PUBLIC KEY-----";
                init.setPublicKey(prefix + publicKey + suffix);
            }
            return this;
        }

        public ServerInitBuilder withSubUuid(String subUuid) {
            init.setSubUuid(subUuid);
            return this;
        }

        public ServerInitBuilder withTeamCode(String teamCode) {
            businessNode.setTeamCode(teamCode);
            return this;
        }

    }

    /**
     * Lets code that needs a policy take any source of it, with PolicyBuilder as one
     * implementation.
     */
    public interface PolicyProvider {
        FulongPolicysJson.FulongPolicy getPolicy();
    }

    /**
     * Each with-call replaces one field of a single FulongPolicy, and getPolicy returns that same
     * instance rather than a copy.
     */
    public static class PolicyBuilder implements PolicyProvider {
        private final FulongPolicysJson.FulongPolicy policy = new FulongPolicysJson.FulongPolicy();

        /**
         * Numeric session settings are stored as their decimal text with HIDDEN mode, so 3 becomes
         * setting "3".
         */
        public PolicyBuilder withChatSession(int value) {
            policy.setChatSession(createPolicyItem(String.valueOf(value), FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE.HIDDEN));
            return this;
        }

        public PolicyBuilder withCmptSession(int value) {
            policy.setCmptSession(createPolicyItem(String.valueOf(value), FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE.HIDDEN));
            return this;
        }

        public PolicyBuilder withCustomHttpHeader(String value) {
            policy.setCustomHttpHeader(value);
            return this;
        }

        /**
         * Unlike the other items, this one also carries a team id and takes its mode as text.
         */
        public PolicyBuilder withCustomizedTokenAccess(String setting, String mode, String teamId) {
            final FulongPolicysJson.FulongPolicyItemJson instance = createPolicyItemFromText(setting, mode);
            instance.setTeamId(teamId);
            policy.setCustomizedTokenAccess(instance);
            return this;
        }

        public PolicyBuilder withDevName(String devName) {
            // Defaults the device name mode to RW, while withSharing defaults to RO.
            return withDevNameAndMode(devName, FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE.RW);
        }

        public PolicyBuilder withDevNameAndMode(String devName, FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE mode) {
            policy.setDevName(createPolicyItem(devName, mode));
            return this;
        }

        public PolicyBuilder withDiagnosisSession(int value) {
            policy.setDiagnosisSession(createPolicyItem(String.valueOf(value), FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE.HIDDEN));
            return this;
        }

        public PolicyBuilder withFileSession(int value) {
            policy.setFileSession(createPolicyItem(String.valueOf(value), FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE.HIDDEN));
            return this;
        }

        public PolicyBuilder withGoogleFcm(String value) {
            final FulongPolicysJson.FulongPolicyItemJson instance = createPolicyItem(value, FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE.HIDDEN);
            policy.setGoogleFcm(instance);
            return this;
        }

        public PolicyBuilder withInventory(String value) {
            policy.setInventory(createPolicyItem(value, FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE.HIDDEN));
            return this;
        }

        public PolicyBuilder withRemoteRelayRecording(String value) {
            policy.setRemoteRelayRecording(createPolicyItem(value, FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE.HIDDEN));
            return this;
        }

        @Override
        public FulongPolicysJson.FulongPolicy getPolicy() {
            return policy;
        }

        public PolicyBuilder withRemoteSession(int value) {
            policy.setRemoteSession(createPolicyItem(String.valueOf(value), FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE.HIDDEN));
            return this;
        }

        /**
         * Schedule-type entries carry only an MD5 value; a new entry replaces any earlier one.
         */
        public PolicyBuilder withScheduledApk(String md5) {
            final FulongPolicyScheduleJson instance = new FulongPolicyScheduleJson();
            instance.setMd5(md5);
            policy.setScheduledApk(instance);
            return this;
        }

        public PolicyBuilder withScheduleFile(String md5) {
            final FulongPolicyScheduleJson instance = new FulongPolicyScheduleJson();
            instance.setMd5(md5);
            policy.setScheduleFile(instance);
            return this;
        }

        public PolicyBuilder withScheduledReboot(String md5) {
            final FulongPolicyScheduleJson instance = new FulongPolicyScheduleJson();
            instance.setMd5(md5);
            policy.setScheduledReboot(instance);
            return this;
        }

        public PolicyBuilder withScheduleCommand(String md5) {
            final FulongPolicyScheduleJson instance = new FulongPolicyScheduleJson();
            instance.setMd5(md5);
            policy.setScheduleCommand(instance);
            return this;
        }

        public PolicyBuilder withSharing(String setting) {
            // Defaults sharing to read-only mode.
            return withSharingAndMode(setting, FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE.RO);
        }


        public PolicyBuilder withSharingAndMode(String setting, FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE mode) {
            policy.setSharing(createPolicyItem(setting, mode));
            return this;
        }

        /**
         * The three sharing methods all write the same field, so the last one called wins.
         */
        public PolicyBuilder withSharingModeText(String setting, String mode) {
            policy.setSharing(createPolicyItemFromText(setting, mode));
            return this;
        }

        public PolicyBuilder withSmartAction(String md5) {
            final FulongPolicyScheduleJson instance = new FulongPolicyScheduleJson();
            instance.setMd5(md5);
            policy.setSmartAction(instance);
            return this;
        }

        /**
         * The MD5 goes into the profile field of the alert, next to its setting.
         */
        public PolicyBuilder withSystemAlert(String md5, String setting) {
            final FulongPolicySystemAlert instance = new FulongPolicySystemAlert();
            instance.setProfileMD5(md5);
            instance.setSetting(setting);
            policy.setSystemAlert(instance);
            return this;
        }
    }

    /**
     * Collects status entries in a list that is handed to setStatusUpdate once in the constructor;
     * later adds go into that same list instead of a new one.
     */
    public static class ReportStatusBuilder {
        private final List<FulongReportStatusParamJson.Status> statusList;
        private final FulongReportStatusParamJson param;

        public ReportStatusBuilder() {
            statusList = new ArrayList<>();
            param = new FulongReportStatusParamJson();
            param.setStatusUpdate(statusList);
        }

        public FulongReportStatusParamJson build() {
            return param;
        }

        /**
         * Every call appends a further entry, so calling it twice for one session gives two
         * entries.
         */
        public ReportStatusBuilder addCredentialCheckStatus(String sessionId) {
            final FulongReportStatusParamJson.Status status = new FulongReportStatusParamJson.Status();
            status.setStatusCode("credential_check");

            // Timestamps here use the pattern without a zone, unlike the init local time.
            final String strDate = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
            status.setTimestamp(strDate);

            final FulongReportStatusParamJson.Status.DataObject statusData = new FulongReportStatusParamJson.Status.DataObject();
            statusData.setCheckSessionId(sessionId);
            // The result is always recorded as 1; the builder never records any other outcome.
            statusData.setResult(1);
            status.setData(statusData);

            statusList.add(status);
            return this;
        }

        public ReportStatusBuilder withDevUuid(String uuid) {
            param.setDevUUID(uuid);
            return this;
        }

        public ReportStatusBuilder withEmail(String email) {
            param.setEmail(email);
            return this;
        }
    }
}

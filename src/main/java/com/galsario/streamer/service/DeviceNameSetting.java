/*
 * Builds a device name from a deployment setting node. setSetting stores the setting text and a
 * numeric prefix code, and setNamePrefix maps that code to a NameMode. get then combines these
 * with the default name from the ValueProvider base. When isEnabled() is false, or in DEFAULT
 * mode, the default name comes back unchanged. OVERRIDE uses the setting text instead when it is
 * non-empty, and PREFIX joins the setting text and the default with a dash, cut to the length
 * given to setMaxLength.
 */
package com.galsario.streamer.service;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.Nullable;

import com.galsario.fulong.json.FulongDeployJson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceNameSetting extends ValueProvider {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    public static final String DEPLOY_SETTING_KEY = "DeploySetting";
    private String settingName;
    private NameMode mode = NameMode.DEFAULT;
    /**
     * Upper bound on the PREFIX result length; zero or negative, including the initial -1, means
     * no truncation.
     */
    private int prefixLength = -1;

    @Override
    protected void reset() {
        // Returns to default-name behaviour; prefixLength is not touched, so a limit set by
        // setMaxLength survives reset.
        mode = NameMode.DEFAULT;
        settingName = null;
    }

    @Override
    public String get() {
        String name = getDefault();
        if (!isEnabled()) {
            return name;
        }
        switch (mode) {
            case OVERRIDE:
                name = (settingName != null && !settingName.isEmpty()) ? settingName : name;
                break;
            case PREFIX:
                String repex;
                if (settingName != null && !settingName.isEmpty()) {
                    repex = settingName + " - " + name;
                } else {
                    repex = "- " + name;
                }
                // Example: setting "Lab" and default "Pixel" give "Lab - Pixel" (11 chars); with a
                // limit of 8 this becomes "Lab - Pi". Truncation applies only in PREFIX mode.
                if (prefixLength > 0 && repex.length() > prefixLength) {
                    repex = repex.substring(0, prefixLength);
                }
                name = repex;
                break;
        }
        return name;
    }

    public DeviceNameSetting setSetting(@Nullable FulongDeployJson.FulongDeploySettingNode node) {
        // A null node leaves both the setting text and the mode unchanged.
        if (node != null) {
            setValue(node.getSetting());
            setNamePrefix(node.getPrefix());
        }
        return this;
    }

    public enum NameMode {
        DEFAULT,
        OVERRIDE,
        PREFIX
    }

    public DeviceNameSetting setMaxLength(int length) {
        this.prefixLength = length;
        return this;
    }

    @VisibleForTesting
    public void setNamePrefix(String namePrefix) {
        if (namePrefix != null && !namePrefix.isEmpty()) {
            try {
                int prefix = Integer.parseInt(namePrefix);
                // Only these two ordinals change the mode; any other number keeps the current
                // mode, and a non-numeric string is logged and ignored.
                if (FulongDeployJson.FulongDeploySettingNode.DEV_NAME_PREFIX_ENUM.SETTING_NAME_AS_CSRS_NAME.ordinal() == prefix) {
                    mode = NameMode.OVERRIDE;
                } else if (FulongDeployJson.FulongDeploySettingNode.DEV_NAME_PREFIX_ENUM.SETTING_NAME_AND_DEV_NAME.ordinal() == prefix) {
                    mode = NameMode.PREFIX;
                }
            } catch (Exception e) {
                LOG.warn("Failed to parse custom name - {}", e.getMessage());
            }
        }
    }


    public void setValue(String settingName) {
        this.settingName = settingName;
    }
}

/*
 * Holds one policy setting: which policy it is, an untyped value, and whether the user may see or
 * change it. The type is fixed at construction, while the value and the access level can be
 * replaced later. Callers must cast the value to whatever type the policy expects.
 */
package com.galsario.streamer.preference;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PolicyEntry {
    public enum PolicyType {
        POLICY_DEVICE_NAMING,
        POLICY_AUTO_START,
        POLICY_REQUEST_PERMISSION,
        POLICY_GROUPING,
        POLICY_SESSION_IDLE,
        POLICY_LOCK_SETTINGS,
        POLICY_HIDE_TRAY_ICON,
        POLICY_DIRECT_CONNECTION,
        POLICY_MAX_FPS
    }
    public enum PolicyAccess {
        HIDDEN,
        RO,  // read only
        RW,  // read write
    }

    public enum PolicyToggle {
        DISABLED,
        ENABLED
    }

    public interface PolicyConstants {
        int VALUE_0 = 0;
        int VALUE_1 = 1;
        int VALUE_2 = 2;

        /**
         * Source retention means this annotation is dropped during compilation and is never
         * present at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface ConstantSource {
        }
    }

    private PolicyType type;
    private PolicyAccess access;
    private Object value;

    /**
     * Arguments come in the order type, value, access, which is not the order in which the fields
     * are declared.
     */
    public PolicyEntry(PolicyType type, Object value, PolicyAccess access) {
        this.type = type;
        this.value = value;
        this.access = access;
    }

    public PolicyAccess getAccess() {
        return this.access;
    }
    public PolicyType getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }

    public void setAccess(PolicyAccess access) {
        this.access = access;
    }
    public void setValue(Object value) {
        this.value = value;
    }
}

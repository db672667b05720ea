/*
 * Mutable holder of public fields for one streamer session: per-kind connection limits, SRS host,
 * port and identity strings, authentication values, and feature and policy switches. Callers read
 * and write the fields directly. The four set…SessionConcurrent methods also report whether a
 * limit changed. describe renders the state as one bracketed line, putting the identity, token,
 * password and security code fields only in verbose mode.
 */
package com.galsario.streamer;

/**
 * Holds the configuration parameters of a streamer session.
 */
public class SessionConfig {
    /**
     * srsPort starts with this value until a caller assigns another.
     */
    public static final int DEFAULT_SRS_PORT = 6783;

    /** The remote connection limit for concurrence. */
    public int remoteSessionConcurrent = 1;
    /** The chat connection limit for concurrence. */
    public int chatSessionConcurrent = 1;
    /** The cmpt connection limit for concurrence. */
    public int cmptSessionConcurrent = 1;
    /** The file transfer connection limit for concurrence. */
    public int fileSessionConcurrent = 0;

    /** The SRS host and port number */
    public String srsHost;
    public int srsPort = DEFAULT_SRS_PORT;
    public int forceAuth = 0;
    /**
     * These strings start null, and describe then prints each of them as [null].
     */
    public String srsUuid = null;
    public String srsRelayKey = null;
    public String scUuid = null;
    public String displayName = null;
    public String sharingToken = null;
    public String customToken = null;

    /**
     * Remote-management authentication settings; only the verbose form of describe prints them.
     */
    public int rmmForceAuth = 0;
    public String rmmPassword = null;
    public String rmmSecurityCode = null;

    /** streamer connection type. */
    public int connectionType = 2;
    /**
     * Feature switches: enableChat and enableCmpt start on, and every other switch here starts
     * off.
     */
    public boolean enableInet = false;
    public boolean enableRecording = false;
    /** whether file transfer is allowed */
    public boolean enableFileTransfer = false;
    public boolean enableChat = true;
    public boolean enableCmpt = true;
    public boolean enablePolicyRelayRecord = false;
    public boolean enablePolicyRemoteControl = false;
    public boolean enablePolicyKeyStroke = false;
    public boolean csrAspBackend = false;

    /**
     * Has no initializer, so it is null until assigned; describe prints it only when verbose.
     */
    public String userSecurityCode;

    /** Disables file transfer. */
    public void disableFileTransfer() {
        // Only clears the flag; fileSessionConcurrent keeps whatever limit it holds.
        enableFileTransfer = false;
    }

    /**
     * Builds one line that opens with "<" and the hexadecimal identity hash, so log lines can tell
     * instances apart. It follows with name:[value] pairs and closes with ">", for example "<hash
     * forceAuth:[0] display_name:[null] … file session concurrent:[0]>" for a default instance in
     * non-verbose form.
     */
    public String describe(boolean verbose) {
        StringBuffer sb = new StringBuffer();

        sb.append("<").append(Integer.toHexString(hashCode()));

        // Verbose mode adds the identity, token, password and security code fields; rmmForceAuth
        // also appears only here.
        if (verbose) {
            sb.append(" srs_uuid:" + "[" + srsUuid + "]");
            sb.append(" srs_relay_key:" + "[" + srsRelayKey + "]");
            sb.append(" sc_uuid:" + "[" + scUuid + "]");
            sb.append(" sharingToken:" + "[" + sharingToken + "]");
            sb.append(" customToken:" + "[" + customToken + "]");
            sb.append(" userSecurityCode:" + "[" + userSecurityCode + "]");
            sb.append(" rmm_force_auth:" + "[" + rmmForceAuth + "]");
            sb.append(" rmm_pwd:" + "[" + rmmPassword + "]");
            sb.append(" rmm_security_code:" + "[" + rmmSecurityCode + "]");
        }
        // These fields are printed in both modes. srsHost, srsPort and connectionType are never
        // printed.
        sb.append(" forceAuth:" + "[" + forceAuth + "]");
        sb.append(" display_name:" + "[" + displayName + "]");
        sb.append(" enable_inet:" + "[" + enableInet + "]");
        sb.append(" enable_recording:" + "[" + enableRecording +"]");
        sb.append(" enable_filetransfer:" + "[" + enableFileTransfer + "]");
        sb.append(" enable_chat:" + "[" + enableChat + "]");
        sb.append(" enable_cmpt:" + "[" + enableCmpt + "]");
        sb.append(" enable_policy_relay_record:" + "[" + enablePolicyRelayRecord + "]");
        sb.append(" enable_policy_remote_control:" + "[" + enablePolicyRemoteControl + "]");
        sb.append(" enable_policy_key_stroke:" + "[" + enablePolicyKeyStroke + "]");
        sb.append(" csr_asp_backend:" + "[" + csrAspBackend + "]");
        sb.append(" remote session concurrent:" + "[" + remoteSessionConcurrent + "]");
        sb.append(" chat session concurrent:" + "[" + chatSessionConcurrent + "]");
        sb.append(" cmpt session concurrent:" + "[" + cmptSessionConcurrent + "]");
        sb.append(" file session concurrent:" + "[" + fileSessionConcurrent + "]");
        sb.append(">");
        return sb.toString();
    }

    /**
     * Each set…SessionConcurrent method stores the new limit only when it differs, and returns
     * true only then. With the default of 1, setChatSessionConcurrent(1) returns false and
     * setChatSessionConcurrent(3) returns true. No range is checked, so zero or negative limits
     * are stored as given.
     */
    public boolean setChatSessionConcurrent(int chatSessionConcurrent) {
        boolean changed = false;
        if (this.chatSessionConcurrent != chatSessionConcurrent) {
            this.chatSessionConcurrent = chatSessionConcurrent;
            changed = true;
        }
        return changed;
    }
    public boolean setCmptSessionConcurrent(int cmptSessionConcurrent) {
        boolean changed = false;
        if (this.cmptSessionConcurrent != cmptSessionConcurrent) {
            this.cmptSessionConcurrent = cmptSessionConcurrent;
            changed = true;
        }
        return changed;
    }
    public boolean setFileSessionConcurrent(int fileSessionConcurrent) {
        boolean changed = false;
        if (this.fileSessionConcurrent != fileSessionConcurrent) {
            this.fileSessionConcurrent = fileSessionConcurrent;
            changed = true;
        }
        return changed;
    }
    public boolean setRemoteSessionConcurrent(int remoteSessionConcurrent) {
        boolean changed = false;
        if (this.remoteSessionConcurrent != remoteSessionConcurrent) {
            this.remoteSessionConcurrent = remoteSessionConcurrent;
            changed = true;
        }
        return changed;
    }

    @Override
    public String toString() {
        // toString uses the non-verbose form, so the string it returns omits the password and
        // security code fields.
        return describe(false);
    }
}

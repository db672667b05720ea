/*
 * Keeps one mutable FulongPolicysJson for a device and folds partial policy updates into it. The
 * constructor builds that document from the policy, preference and EMM parts, the device id, and a
 * system-info block holding the time zone and an OS version string. mergePolicy walks the sections
 * of an incoming policy. For each section that is present, it replaces the stored one with what
 * the PolicyMerger returns and records the outcome in PolicyChanges flags. The setters either
 * replace the whole stored document or swap one part of it in place, so later merges work on
 * whatever the last setter left.
 */
package policy

import com.galsario.fulong.FulongEnv
import com.galsario.fulong.json.FulongAlertProfileJson
import com.galsario.fulong.json.FulongCustomHttpHeader
import com.galsario.fulong.json.FulongPolicyScheduleJson
import com.galsario.fulong.json.FulongPolicySystemAlert
import com.galsario.fulong.json.FulongPolicysJson
import util2.TimeUtils

class PolicyManager(
    policy: FulongPolicysJson.FulongPolicy,
    preferencePolicy: FulongPolicysJson.FulongPreferencePolicy,
    emmPolicy: FulongPolicysJson.FulongEMMPolicy,
    uid: String,
    merger: PolicyMerger?
) {
    /**
     * Starts empty and is filled by the init block. setPolicyJson and setLocalPolicy replace the
     * reference outright, so the device id and sysInfo set in init survive only if the new object
     * already carries them.
     */
    private var mPolicy: FulongPolicysJson = FulongPolicysJson()

    init {
        mPolicy.policy = policy
        mPolicy.preferencePolicy = preferencePolicy
        mPolicy.emmPolicies = emmPolicy
        mPolicy.setDevUuid(uid)
        // The flag starts false here, and mergePolicy sets it to true as its first step.
        mPolicy.setReadonly(false)
        val sysInfo = FulongPolicysJson.FulongSysInfo().apply {
            timeZone = TimeUtils.getTimeZone()
            // Yields a string such as "Android 13" when the device info reports "13".
            osVersion = "Android ${FulongEnv.getInstance().getDeviceInfo().getOsVersion()}"
        }
        mPolicy.setSysInfo(sysInfo)
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this is assigned
     * after init and the init block cannot use the merger. A null constructor argument falls back
     * to DefaultPolicyMerger.
     */
    private val merger: PolicyMerger = merger ?: DefaultPolicyMerger()

    /**
     * Returns the live stored object, not a copy, so changes the caller makes to it show up in
     * later merges and reads.
     */
    fun getPolicyJson(): FulongPolicysJson {
        return mPolicy
    }

    fun mergePolicy(policyJson: FulongPolicysJson?): PolicyChanges {
        // This runs before the null checks. A null argument, or one without a policy section,
        // still leaves the document marked readonly and returns PolicyChanges with every flag
        // false.
        mPolicy.setReadonly(true)
        val changes = PolicyChanges()
        policyJson?.let {
            // Only the policy section of the argument is merged. Its alertProfile is read just to
            // feed mergeSystemAlert, and other top-level parts are ignored.
            it.policy?.let { pl ->
                pl.sharing?.also {sharing->
                    changes.isChanged = true
                    // The setting is a numeric string. Integer.parseInt throws
                    // NumberFormatException for a non-numeric value, which aborts the whole merge
                    // before any section is stored, though the readonly flag is already set.
                    val oldSettings = Integer.parseInt(mPolicy.policy.sharing.setting)
                    mPolicy.policy.sharing = merger.mergeSharing(mPolicy.policy.sharing, sharing)
                    val newSettings = Integer.parseInt(mPolicy.policy.sharing.setting)
                    // Stopped is set only when the setting actually changes and the new value
                    // equals NOT_SHARED's ordinal. An unchanged setting leaves both sharing flags
                    // false, while isChanged is still true.
                    changes.isSharingStopped = oldSettings != newSettings &&
                        newSettings == FulongPolicysJson.FulongPolicyItemJson.SHARING_SETTINGS.NOT_SHARED.ordinal
                    // This compares against NOT_SHARED, not against the old value. Moving from one
                    // shared level to a lower shared level also sets the flag. Moving from
                    // NOT_SHARED to any higher ordinal sets it while isSharingStopped stays false.
                    changes.isSharingIncreased = oldSettings != newSettings &&
                        newSettings > FulongPolicysJson.FulongPolicyItemJson.SHARING_SETTINGS.NOT_SHARED.ordinal
                }
                pl.devName?.also {
                    // Every present section sets isChanged before merging, even when the merger
                    // returns a value equal to the stored one. The flag therefore means a section
                    // was supplied, not that the content differs.
                    changes.isChanged = true
                    mPolicy.policy.devName = merger.mergeDevName(mPolicy.policy.devName, it)
                }
                pl.inventory?.also {
                    changes.isChanged = true
                    mPolicy.policy.inventory = merger.mergeInventory(mPolicy.policy.inventory, it)
                }
                pl.customHttpHeader?.also {
                    changes.isChanged = true
                    // The merger returns a FulongCustomHttpHeader, but the stored policy takes its
                    // JSON form via toJson().
                    mPolicy.policy.setCustomHttpHeader(
                        merger.mergeCustomHttpHeader(mPolicy.policy.customHttpHeader, it).toJson())
                }
                pl.scheduledReboot?.also {
                    changes.isChanged = true
                    mPolicy.policy.scheduledReboot =
                        merger.mergeScheduledReboot(mPolicy.policy.scheduledReboot, it)
                }
                pl.scheduledApk?.also {
                    changes.isChanged = true
                    mPolicy.policy.scheduledApk =
                        merger.mergeScheduledApk(mPolicy.policy.scheduledApk, it)
                }
                pl.scheduleFile?.also {
                    changes.isChanged = true
                    mPolicy.policy.scheduleFile =
                        merger.mergeScheduleFile(mPolicy.policy.scheduleFile, it)
                }
                pl.scheduleCommand?.also {
                    changes.isChanged = true
                    mPolicy.policy.scheduleCommand =
                        merger.mergeScheduleCommand(mPolicy.policy.scheduleCommand, it)
                }
                pl.remoteSession?.also {
                    changes.isChanged = true
                    mPolicy.policy.remoteSession =
                        merger.mergeRemoteSession(mPolicy.policy.remoteSession, it)
                }
                pl.fileSession?.also {
                    changes.isChanged = true
                    mPolicy.policy.fileSession =
                        merger.mergeFileSession(mPolicy.policy.fileSession, it)
                }
                pl.chatSession?.also {
                    changes.isChanged = true
                    mPolicy.policy.chatSession =
                        merger.mergeChatSession(mPolicy.policy.chatSession, it)
                }
                pl.cmptSession?.also {
                    changes.isChanged = true
                    mPolicy.policy.cmptSession =
                        merger.mergeCmptSession(mPolicy.policy.cmptSession, it)
                }
                pl.diagnosisSession?.also {
                    changes.isChanged = true
                    mPolicy.policy.diagnosisSession =
                        merger.mergeDiagnosisSession(mPolicy.policy.diagnosisSession, it)
                }
                pl.remoteRelayRecording?.also {
                    changes.isChanged = true
                    mPolicy.policy.remoteRelayRecording =
                        merger.mergeRemoteRelayRecording(mPolicy.policy.remoteRelayRecording, it)
                }
                pl.systemAlert?.also {
                    changes.isChanged = true
                    // Unlike the other sections, this merge also receives the incoming document's
                    // top-level alertProfile, which is null when the update carries none.
                    mPolicy.policy.systemAlert = merger.mergeSystemAlert(
                        mPolicy.policy.systemAlert,
                        it,
                        policyJson.alertProfile
                    )
                }
                pl.smartAction?.also {
                    changes.isChanged = true
                    mPolicy.policy.smartAction =
                        merger.mergeSmartAction(mPolicy.policy.smartAction, it)
                }
                pl.googleFcm?.also {
                    changes.isChanged = true
                    mPolicy.policy.googleFcm = merger.mergeGoogleFcm(mPolicy.policy.googleFcm, it)
                }
                pl.customizedTokenAccess?.also {
                    changes.isChanged = true
                    mPolicy.policy.customizedTokenAccess =
                        merger.mergeCustomizedTokenAccess(mPolicy.policy.customizedTokenAccess, it)
                }


            }
        }
        return changes
    }

    /**
     * Replaces the whole document, dropping the devUuid, readonly flag and sysInfo set in init
     * unless the argument has them. It acts the same as setLocalPolicy.
     */
    fun setPolicyJson(policyJson: FulongPolicysJson) {
        mPolicy = policyJson
    }

    fun setEmmPolicies(emmPolicy: FulongPolicysJson.FulongEMMPolicy) {
        // Replaces only the EMM part inside the current document.
        mPolicy.setEmmPolicies(emmPolicy)
    }

    fun setEmmStreamerPolicy(emmStreamerPolicy: FulongPolicysJson.FulongEMMPolicyItemJson) {
        // Writes into the emmPolicies object already held, so it changes whatever the constructor
        // or setEmmPolicies last put there.
        mPolicy.emmPolicies.setStreamerPolicy(emmStreamerPolicy)
    }

    fun setLocalPolicy(policy: FulongPolicysJson) {
        mPolicy = policy
    }

    fun setPreferencePolicy(preferencePolicy: FulongPolicysJson.FulongPreferencePolicy) {
        mPolicy.setPreferencePolicy(preferencePolicy)
    }


    /**
     * Each method receives the stored value, which may be null, and the non-null incoming value.
     * It returns the value mergePolicy writes back in place of the stored one.
     */
    interface PolicyMerger {
        fun mergeRemoteSession(
            old: FulongPolicysJson.FulongPolicyItemJson?,
            policyItem: FulongPolicysJson.FulongPolicyItemJson
        ): FulongPolicysJson.FulongPolicyItemJson

        fun mergeCustomizedTokenAccess(
            old: FulongPolicysJson.FulongPolicyItemJson?,
            policyItem: FulongPolicysJson.FulongPolicyItemJson
        ): FulongPolicysJson.FulongPolicyItemJson

        fun mergeChatSession(
            old: FulongPolicysJson.FulongPolicyItemJson?,
            policyItem: FulongPolicysJson.FulongPolicyItemJson
        ): FulongPolicysJson.FulongPolicyItemJson

        fun mergeInventory(
            old: FulongPolicysJson.FulongPolicyItemJson?,
            policyItem: FulongPolicysJson.FulongPolicyItemJson
        ): FulongPolicysJson.FulongPolicyItemJson

        fun mergeSharing(
            old: FulongPolicysJson.FulongPolicyItemJson?,
            policyItem: FulongPolicysJson.FulongPolicyItemJson
        ): FulongPolicysJson.FulongPolicyItemJson

        fun mergeScheduleFile(
            old: FulongPolicyScheduleJson?,
            policyItem: FulongPolicyScheduleJson
        ): FulongPolicyScheduleJson

        fun mergeSmartAction(
            old: FulongPolicyScheduleJson?,
            policyItem: FulongPolicyScheduleJson
        ): FulongPolicyScheduleJson

        fun mergeCustomHttpHeader(
            old: FulongCustomHttpHeader?,
            policyItem: FulongCustomHttpHeader
        ): FulongCustomHttpHeader

        fun mergeScheduleCommand(
            old: FulongPolicyScheduleJson?,
            policyItem: FulongPolicyScheduleJson
        ): FulongPolicyScheduleJson

        fun mergeRemoteRelayRecording(
            old: FulongPolicysJson.FulongPolicyItemJson?,
            policyItem: FulongPolicysJson.FulongPolicyItemJson
        ): FulongPolicysJson.FulongPolicyItemJson

        fun mergeFileSession(
            old: FulongPolicysJson.FulongPolicyItemJson?,
            policyItem: FulongPolicysJson.FulongPolicyItemJson
        ): FulongPolicysJson.FulongPolicyItemJson

        fun mergeDiagnosisSession(
            old: FulongPolicysJson.FulongPolicyItemJson?,
            policyItem: FulongPolicysJson.FulongPolicyItemJson
        ): FulongPolicysJson.FulongPolicyItemJson

        fun mergeSystemAlert(
            old: FulongPolicySystemAlert?,
            policy: FulongPolicySystemAlert,
            alertProfileJson: FulongAlertProfileJson?
        ): FulongPolicySystemAlert

        fun mergeCmptSession(
            old: FulongPolicysJson.FulongPolicyItemJson?,
            policyItem: FulongPolicysJson.FulongPolicyItemJson
        ): FulongPolicysJson.FulongPolicyItemJson

        fun mergeScheduledApk(
            old: FulongPolicyScheduleJson?,
            policyItem: FulongPolicyScheduleJson
        ): FulongPolicyScheduleJson

        fun mergeScheduledReboot(
            old: FulongPolicyScheduleJson?,
            policyItem: FulongPolicyScheduleJson
        ): FulongPolicyScheduleJson

        fun mergeGoogleFcm(
            old: FulongPolicysJson.FulongPolicyItemJson?,
            policyItem: FulongPolicysJson.FulongPolicyItemJson
        ): FulongPolicysJson.FulongPolicyItemJson

        fun mergeDevName(
            old: FulongPolicysJson.FulongPolicyItemJson?,
            policyItem: FulongPolicysJson.FulongPolicyItemJson
        ): FulongPolicysJson.FulongPolicyItemJson
    }

    /**
     * A new instance is made for each mergePolicy call, and all its flags start false.
     */
    class PolicyChanges {
        var isSharingIncreased = false
            set(value) {
                field = value
            }
        var isSharingStopped = false
        var isChanged = false
    }
}

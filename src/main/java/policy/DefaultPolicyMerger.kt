package policy

import com.galsario.fulong.json.FulongAlertProfileJson
import com.galsario.fulong.json.FulongCustomHttpHeader
import com.galsario.fulong.json.FulongPolicyScheduleJson
import com.galsario.fulong.json.FulongPolicySystemAlert
import com.galsario.fulong.json.FulongPolicysJson.FulongPolicyItemJson

/**
 * The merger PolicyManager uses when it is given none: the incoming section replaces the current
 * one.
 */
class DefaultPolicyMerger : PolicyManager.PolicyMerger {
    override fun mergeRemoteSession(old: FulongPolicyItemJson?, policyItem: FulongPolicyItemJson) = policyItem
    override fun mergeCustomizedTokenAccess(old: FulongPolicyItemJson?, policyItem: FulongPolicyItemJson) = policyItem
    override fun mergeChatSession(old: FulongPolicyItemJson?, policyItem: FulongPolicyItemJson) = policyItem
    override fun mergeInventory(old: FulongPolicyItemJson?, policyItem: FulongPolicyItemJson) = policyItem
    override fun mergeSharing(old: FulongPolicyItemJson?, policyItem: FulongPolicyItemJson) = policyItem
    override fun mergeScheduleFile(old: FulongPolicyScheduleJson?, policyItem: FulongPolicyScheduleJson) = policyItem
    override fun mergeSmartAction(old: FulongPolicyScheduleJson?, policyItem: FulongPolicyScheduleJson) = policyItem
    override fun mergeCustomHttpHeader(old: FulongCustomHttpHeader?, policyItem: FulongCustomHttpHeader) = policyItem
    override fun mergeScheduleCommand(old: FulongPolicyScheduleJson?, policyItem: FulongPolicyScheduleJson) = policyItem
    override fun mergeRemoteRelayRecording(old: FulongPolicyItemJson?, policyItem: FulongPolicyItemJson) = policyItem
    override fun mergeFileSession(old: FulongPolicyItemJson?, policyItem: FulongPolicyItemJson) = policyItem
    override fun mergeDiagnosisSession(old: FulongPolicyItemJson?, policyItem: FulongPolicyItemJson) = policyItem
    override fun mergeSystemAlert(
        old: FulongPolicySystemAlert?,
        policy: FulongPolicySystemAlert,
        alertProfileJson: FulongAlertProfileJson?
    ) = policy
    override fun mergeCmptSession(old: FulongPolicyItemJson?, policyItem: FulongPolicyItemJson) = policyItem
    override fun mergeScheduledApk(old: FulongPolicyScheduleJson?, policyItem: FulongPolicyScheduleJson) = policyItem
    override fun mergeScheduledReboot(old: FulongPolicyScheduleJson?, policyItem: FulongPolicyScheduleJson) = policyItem
    override fun mergeGoogleFcm(old: FulongPolicyItemJson?, policyItem: FulongPolicyItemJson) = policyItem
    override fun mergeDevName(old: FulongPolicyItemJson?, policyItem: FulongPolicyItemJson) = policyItem
}

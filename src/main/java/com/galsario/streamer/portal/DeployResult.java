/*
 * Builds the outcome objects sent to DeployerCallback. The factories translate lookup codes and
 * deploy task codes into one shared numbering, and attach error details and certificates when an
 * error object is given. success carries the deploy JSON with team and code info. A result of 0
 * means success, and the no-argument constructor gives -3.
 */
package com.galsario.streamer.portal;

import com.galsario.fulong.task.TaskResult;
import com.galsario.streamer.portal.lookup.LookupError;

import java.security.cert.X509Certificate;

public class DeployResult extends ApiResult {
    /**
     * Deploy-specific codes start at 100 and do not overlap the small codes the factories produce.
     */
    public final static int RESULT_REGION_BLOCKED = 100;
    public final static int RESULT_LOOKUP_TIMEOUT = 101;
    public final static int RESULT_REGION_FOUND   = 102;
    public final static int RESULT_SERVICE_BUSY   = 103;
    private String address;
    private String data;
    private boolean ignoreCert;
    private DeployClient.CodeInfo deployInfo;
    private DeployClient.TeamInfo teamInfo;

    public DeployResult() {
        this(-3);
    }

    public DeployResult(int result) {
        super(result);
    }

    /**
     * Maps lookup codes. For example, -1 becomes RESULT_LOOKUP_TIMEOUT, 2 and 7 both become 2, 3
     * becomes 7 and 8 becomes 3; 5 and 6 swap, and any unlisted code becomes -3.
     */
    static public DeployResult fromLookupError(int result, LookupError error, boolean ignoreCert, String address) {
        final int deployResult;
        switch (result) {
            case -1:
                deployResult = RESULT_LOOKUP_TIMEOUT;
                break;

            case 2:
            case 7:
                deployResult = 2;
                break;

            case 3:
                deployResult = 7;
                break;

            case 4:
                deployResult = 4;
                break;

            case 5:
                deployResult = 6;
                break;

            case 6:
                deployResult = 5;
                break;
            case 8:
                deployResult = 3;
                break;

            default:
                deployResult = -3;
                break;
        }

        DeployResult deployResultUpdate = new DeployResult(deployResult);
        // Error code, text and certificates are copied only when an error is present. ignoreCert
        // and address are set either way.
        if (error != null) {
            deployResultUpdate.setErrorCode(error.getErrorCode());
            deployResultUpdate.setErrorStr(error.getErrorStr());
            deployResultUpdate.setCertificates(error.certificates);
        }

        deployResultUpdate.ignoreCert = ignoreCert;
        deployResultUpdate.address = address;

        return deployResultUpdate;
    }

    /**
     * Maps DeployTask codes with a default of 2. For example, 7 becomes 3, 15 becomes 8, 11 stays
     * 4 and DeployTask.RESULT_SERVICE_BUSY becomes RESULT_SERVICE_BUSY.
     * DeployTask.RESULT_DEPLOY_CODE_BLOCKED is not listed, so it becomes 2.
     */
    static public DeployResult fromDeployError(int result, TaskResult error, X509Certificate[] certificates, boolean ignoreCert, String address) {
        final int deployResult;
        switch (result) {
            case 7:
                deployResult = 3;
                break;
            case 15:
                deployResult = 8;
                break;
            case DeployTask.RESULT_SERVICE_BUSY:
                deployResult = RESULT_SERVICE_BUSY;
                break;

            case 11:
                deployResult = 4;
                break;

            case 12:
                deployResult = 6;
                break;

            case 13:
                deployResult = 5;
                break;

            default: deployResult = 2; break;
        }

        DeployResult deployResultUpdate = new DeployResult(deployResult);
        // Certificates are passed in separately but are attached only when the task result object
        // is non-null.
        if (error != null) {
            deployResultUpdate.setErrorCode(error.getResultCode());
            deployResultUpdate.setErrorStr(error.getSummary());
            deployResultUpdate.setCertificates(certificates);
        }

        deployResultUpdate.ignoreCert = ignoreCert;
        deployResultUpdate.address = address;

        return deployResultUpdate;
    }

    /**
     * On success, address and ignoreCert keep their defaults.
     */
    static public DeployResult success(String data, DeployClient.TeamInfo tInfo, DeployClient.CodeInfo cInfo) {
        DeployResult deployResultUpdate = new DeployResult(0);
        deployResultUpdate.data = data;
        deployResultUpdate.teamInfo = tInfo;
        deployResultUpdate.deployInfo = cInfo;
        return deployResultUpdate;
    }

    public String getAddress() {
        return address;
    }

    public DeployClient.CodeInfo getDeployInfo() {
        return deployInfo;
    }

    public String getData() {
        return data;
    }

    public DeployClient.TeamInfo getTeamInfo() {
        return teamInfo;
    }

    public boolean isIgnoreCert() {
        return ignoreCert;
    }

    public boolean isSuccess() {
        return 0 == result;
    }

    @Override
    public String toString() {
        return "DeployResult{" +
                "success='" + isSuccess() + '\'' +
                ", result=" + result +
                ", errCode=" + this.getErrorCode() +
                ", errStr=" + this.getErrorStr() +
                '}';
    }
}

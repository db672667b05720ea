package com.galsario.fulong.json;

import com.galsario.fulong.Capability;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server init (device registration) payload: the device's identity, OS, network interfaces,
 * capability, public key, team deployment and current policy. The network-change payload is the
 * same object with only the interfaces set.
 */
public class FulongServerInitJson {
    @SerializedName("capability")
    private Long capability;
    @SerializedName("capability_hex")
    private String capabilityHex;
    @SerializedName("local_time")
    private String localTime;
    @SerializedName("dev_uuid")
    private String devUuid;
    @SerializedName("sub_uuid")
    private String subUuid;
    @SerializedName("name")
    private String name;
    @SerializedName("host_name")
    private String hostName;
    @SerializedName("os")
    private int os;
    @SerializedName("os_product")
    private String osProduct;
    @SerializedName("os_build")
    private String osBuild;
    @SerializedName("os_build_rev")
    private String osBuildRev;
    @SerializedName("architecture")
    private String architecture;
    @SerializedName("uptime")
    private long uptime;
    @SerializedName("infra_gen_status")
    private int infraGenStatus;
    @SerializedName("public_key")
    private String publicKey;
    @SerializedName("network_interfaces")
    private List<FulongNetworkInterfaceJson> networkInterfaces;
    @SerializedName("business_team")
    private FulongServerBusinessNode businessTeam;
    @SerializedName("extra_info")
    private FulongServerExtraInfoJson extraInfo;
    @SerializedName("premise")
    private FulongServerPremise premise;
    @SerializedName("rmm")
    private FulongServerRmmNode rmm;

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    public void setDevUuid(String devUuid) {
        this.devUuid = devUuid;
    }

    public void setSubUuid(String subUuid) {
        this.subUuid = subUuid;
    }

    public String getSubUuid() {
        return subUuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setOs(int os) {
        this.os = os;
    }

    public void setOsProduct(String osProduct) {
        this.osProduct = osProduct;
    }

    public void setOsBuild(String osBuild) {
        this.osBuild = osBuild;
    }

    public void setOsBuildRev(String osBuildRev) {
        this.osBuildRev = osBuildRev;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public void setInfraGenStatus(int infraGenStatus) {
        this.infraGenStatus = infraGenStatus;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setNetworkInterfaces(List<FulongNetworkInterfaceJson> networkInterfaces) {
        this.networkInterfaces = networkInterfaces;
    }

    public void setBusinessTeam(FulongServerBusinessNode businessTeam) {
        this.businessTeam = businessTeam;
    }

    public void setExtraInfo(FulongServerExtraInfoJson extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setPremise(FulongServerPremise premise) {
        this.premise = premise;
    }

    public void setRmm(FulongServerRmmNode rmm) {
        this.rmm = rmm;
    }

    public void setCapability(Capability capability) {
        this.capability = capability.getValue();
        this.capabilityHex = capability.getHex();
    }

    /** The team the device was deployed to and its policy. */
    public static class FulongServerBusinessNode {
        @SerializedName("deployed")
        private boolean deployed;
        @SerializedName("deployed_tag")
        private String deployedTag;
        @SerializedName("deploy_alert_profile_id")
        private String deployAlertProfileId;
        @SerializedName("deploy_pref_policy_id")
        private String deployPrefPolicyId;
        @SerializedName("team_code")
        private String teamCode;
        @SerializedName("policy")
        private FulongPolicysJson.FulongPolicy policy;

        public void setDeployed(boolean deployed) {
            this.deployed = deployed;
        }

        public void setDeployedTag(String deployedTag) {
            this.deployedTag = deployedTag;
        }

        public void setDeployAlertProfileId(String deployAlertProfileId) {
            this.deployAlertProfileId = deployAlertProfileId;
        }

        public void setDeployPrefPolicyId(String deployPrefPolicyId) {
            this.deployPrefPolicyId = deployPrefPolicyId;
        }

        public void setTeamCode(String teamCode) {
            this.teamCode = teamCode;
        }

        public void setPolicy(FulongPolicysJson.FulongPolicy policy) {
            this.policy = policy;
        }
    }

    /** The on-premise server the device goes through. */
    public static class FulongServerPremise {
        @SerializedName("host_addr")
        private String hostAddr;
        @SerializedName("host_port")
        private int hostPort;

        public void setHostAddr(String hostAddr) {
            this.hostAddr = hostAddr;
        }

        public void setHostPort(int hostPort) {
            this.hostPort = hostPort;
        }
    }

    public static class FulongServerRmmNode {
        @SerializedName("rmm_code")
        private String rmmCode;

        public void setRmmCode(String rmmCode) {
            this.rmmCode = rmmCode;
        }
    }
}

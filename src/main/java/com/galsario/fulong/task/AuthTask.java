/*
 * Runs a chained sequence of requests for one account, driven entirely by onResult callbacks. When
 * onResult is called with step 0, it submits a user verify request. A 20200 verify response saves
 * any auth and JWT tokens through the config's auth manager and submits an InitSrc request. A
 * 20200 InitSrc response submits a feature request, whose own 20200 response stores the features
 * and, only if a policy request was given, submits a policy request. The Builder fills the private
 * fields before the task runs, and the getters expose the user, features and policy gathered along
 * the way.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.UserVerifyApi;
import com.galsario.fulong.api.src.FeatureRequest;
import com.galsario.fulong.api.src.InitSrcRequest;
import com.galsario.fulong.api.src.PolicySrcRequest;
import com.galsario.fulong.auth.AuthToken;
import com.galsario.fulong.auth.JwtToken;
import com.galsario.fulong.json.FulongFeaturesJson;
import com.galsario.fulong.json.FulongPolicySRCJson;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.response.ApiResponse;
import util2.StringUtils;

public class AuthTask extends FulongTask {
    public static final int STATE_DEVICE_CHECK = 30;
    public static final int STATE_PASSWORD_RESET = 31;
    public static final int STATE_COMPLETE = 32;

    /**
     * Step ids passed to submitRequest and given back as the step argument of onResult. Step 0 is
     * not one of them and is handled after the switch.
     */
    private static final int STEP_DEVICE_INFO = 1;
    private static final int STEP_VERIFY = 2;
    private static final int STEP_FEATURES = 3;
    private static final int STEP_POLICY = 4;


    private String accountName;
    /**
     * Each of these is filled in by onResult when its step's 20200 response arrives, and stays
     * null if the chain never gets that far.
     */
    private FulongFeaturesJson features;
    private FulongVerifyJson.FulongUserJson user;
    private FulongPolicySRCJson policy;
    /**
     * Passed to the verify request builder at step 0. The Builder sets it to true unless
     * withDeviceAuth changes it.
     */
    private boolean deviceAuth;
    private String host;
    /**
     * Sent as the InitSrc infra-gen status. It is null when the builder never set it.
     */
    private Integer versionCode;
    private Integer port;
    /**
     * When null, the policy step is never submitted, so getPolicy keeps returning null.
     */
    private FulongPolicySRCJson policyRequest;

    /**
     * These static setters let the nested Builder write the private fields. They do no checks, so
     * a null host, port or version code is stored as given.
     */
    static void setVersionCode(AuthTask task, Integer versionCode) {
        task.versionCode = versionCode;
    }

    static void setDeviceAuth(AuthTask task, boolean deviceAuth) {
        task.deviceAuth = deviceAuth;
    }

    static void setPolicyRequest(AuthTask task, FulongPolicySRCJson policyRequest) {
        task.policyRequest = policyRequest;
    }

    static void setAccountName(AuthTask task, String accountName) {
        task.accountName = accountName;
    }

    static void setHost(AuthTask task, String host) {
        task.host = host;
    }

    static void setPort(AuthTask task, Integer port) {
        task.port = port;
    }

    public FulongFeaturesJson getFeatures() {
        return features;
    }

    public FulongPolicySRCJson getPolicy() {
        return policy;
    }

    public FulongVerifyJson.FulongUserJson getUser() {
        return user;
    }

    /**
     * Each with call changes the one task created in the constructor, and build returns that same
     * instance. Calls made after build therefore still change the returned task.
     */
    public static class Builder {
        AuthTask task;

        /**
         * Device auth starts as true here, and only withDeviceAuth(false) turns it off.
         */
        public Builder(FulongContext context, String accountName) {
            task = new AuthTask(context);
            setDeviceAuth(task, true);
            setAccountName(task, accountName);
        }

        public Builder withDeviceAuth(boolean enabled) {
            setDeviceAuth(task, enabled);
            return this;
        }

        public AuthTask build() {
            return task;
        }

        public Builder withVersionCode(Integer versionCode) {
            setVersionCode(task, versionCode);
            return this;
        }

        public Builder withPolicyRequest(FulongPolicySRCJson policyRequest) {
            setPolicyRequest(task, policyRequest);
            return this;
        }

        public Builder withHost(String host) {
            setHost(task, host);
            return this;
        }

        public Builder withPort(Integer port) {
            setPort(task, port);
            return this;
        }
    }

    /**
     * Builds the on-premise host string. A null or empty host gives null, a null port gives the
     * bare host, and otherwise host and port are joined by a colon, so host h with port 443 gives
     * h:443.
     */
    private String hostAndPort() {
        if (StringUtils.isEmpty(host)) {
            return null;
        } else {
            if (port == null) {
                return host;
            } else {
                return host + ":" + port;
            }
        }
    }

    /**
     * Branches first on the step that produced the response, then on the result code. It reads the
     * response's own code only when the result code is 2. Every path ends by returning the value
     * of super.onResult.
     */
    @Override
    protected boolean onResult(int step, BaseApi api, int code, ApiResponse response) {
        switch (step) {
            case STEP_DEVICE_INFO:
                switch (code) {
                    case 2:
                        switch (response.getCode()) {
                            // A 20200 device-info response moves the chain on by submitting the
                            // feature request under STEP_FEATURES.
                            case 20200:
                                submitRequest(STEP_FEATURES, new FeatureRequest(getConfig()));
                                break;
                            case 40417:
                            case 40422:
                            case 41401:
                            case 41403:
                            case 41404:
                                // These codes only call sleep(2000) and submit nothing further
                                // from this step.
                                sleep(2000);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case STEP_VERIFY:
                switch (code) {
                    case 2:
                        switch (response.getCode()) {
                            case 20200: {
                                // The data is cast with no instance check, so a 20200 verify
                                // response must carry a FulongVerifyJson.
                                FulongVerifyJson verifyJson = (FulongVerifyJson) response.getData();
                                user = verifyJson.getUser();
                                // A null user skips saving tokens, but the chain still moves on to
                                // the InitSrc request below.
                                if (user != null) {
                                    // The auth token and the JWT set are saved separately, so
                                    // either, both or neither may be stored.
                                    if (!StringUtils.isEmpty(user.getAuthToken())) {
                                        getConfig().getAuthManager().save(new AuthToken(getConfig(), user.getAuthToken()));
                                    }
                                    if (user.getJWTTokens() != null) {
                                        getConfig().getAuthManager().save(new JwtToken(getConfig(), user.getJWTTokens().getAccessToken(), user.getJWTTokens().getAccessTokenTTL(), user.getJWTTokens().getRefreshToken(), user.getJWTTokens().getRefreshTokenTTL()));
                                    }
                                }
                                // The account name from the builder goes out as the RMM code,
                                // together with the host:port string and the version code.
                                submitRequest(STEP_DEVICE_INFO, new InitSrcRequest.InitSrcRequestBuilder(getConfig())
                                        .setRmmCode(accountName)
                                        .setOnPremiseHost(hostAndPort())
                                        .setInfraGenStatus(versionCode)
                                        .build());
                                break;
                            }
                            case 31301: {
                                FulongVerifyJson verifyJson = (FulongVerifyJson) response.getData();
                                verifyJson.getXauth();
                                break;
                            }
                            // Unlike the other steps, the verify step also sleeps on 40402.
                            case 40402:
                            case 40417:
                            case 40422:
                            case 41401:
                            case 41403:
                            case 41404:
                                sleep(2000);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case STEP_FEATURES:
                switch (code) {
                    case 2:
                        switch (response.getCode()) {
                            case 20200:
                                // Features are stored before the policy check, so getFeatures is
                                // set even when no policy request follows.
                                features = (FulongFeaturesJson) response.getData();
                                if (policyRequest != null) {
                                    submitRequest(STEP_POLICY, new PolicySrcRequest.PolicySrcRequestBuilder(getConfig(), policyRequest)
                                            .build());
                                }
                                break;
                            // 40422 is not in this list, unlike in the device-info and policy
                            // steps, so here it falls to default and does nothing.
                            case 40417:
                            case 41401:
                            case 41403:
                            case 41404:
                                sleep(2000);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case STEP_POLICY:
                switch (code) {
                    case 2:
                        switch (response.getCode()) {
                            case 20200:
                                // This is the last link of the chain, and nothing further is
                                // submitted from here.
                                policy = (FulongPolicySRCJson) response.getData();
                                break;
                            case 40417:
                            case 40422:
                            case 41401:
                            case 41403:
                            case 41404:
                            case 42404:
                                sleep(2000);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }

        // Step 0 matches no case in the switch above. It starts the chain by submitting the verify
        // request with the builder's device-auth flag.
        if (step == 0) {
            submitRequest(STEP_VERIFY, new UserVerifyApi.
                    UserVerifyBuilder(getConfig(), deviceAuth)
                    .build());
        }

        return super.onResult(step, api, code, response);
    }

    /**
     * The constructor is private, so a task is only created through Builder.
     */
    private AuthTask(FulongContext context) {
        super(context);
    }
}

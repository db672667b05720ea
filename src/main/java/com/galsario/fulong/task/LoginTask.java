/*
 * Drives a login as a chain of requests, each submitted from onResult in reaction to the one
 * before. Step 0 submits a user verify request, attaching credentials only when fallback is off. A
 * 20200 verify response saves tokens and submits an InitSrc request, whose 20200 response submits
 * a feature request, whose own 20200 response stores the features and, if a policy request was
 * given, submits it. A failed verify with HTTP 500 detours through a backend status request, which
 * either records a crisis notice or resumes at InitSrc. adjustResultCode maps some response codes
 * to the STATE constants.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.BeStatusApi;
import com.galsario.fulong.api.UserVerifyApi;
import com.galsario.fulong.api.src.FeatureRequest;
import com.galsario.fulong.api.src.InitSrcRequest;
import com.galsario.fulong.api.src.PolicySrcRequest;
import com.galsario.fulong.auth.AuthToken;
import com.galsario.fulong.auth.JwtToken;
import com.galsario.fulong.executor.TaskExecutor;
import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.json.FulongFeaturesJson;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.json.FulongPolicySRCJson;
import com.galsario.fulong.json.FulongRestPassword;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.xml.FulongSystemcrisisXML;
import util2.StringUtils;

public class LoginTask extends FulongTask {
    public static final int STATE_DEVICE_CHECK = 30;
    public static final int STATE_PASSWORD_RESET = 31;
    public static final int STATE_XAUTH_REQUIRED = 32;
    public static final int STATE_ACCOUNT_LOCKED = 33;
    public static final int STATE_CRISIS_CHECK = 34;
    public static final int STATE_POLICY_CHECK = 35;
    public static final int STATE_RESET_PASSWORD = 36;
    public static final int STATE_COMPLETE = 37;

    /**
     * Step ids given to submitRequest and matched in onResult. Step 0 is the entry call and is
     * handled after the switch.
     */
    private static final int STEP_DEVICE_INFO = 1;
    private static final int STEP_VERIFY = 2;
    private static final int STEP_FEATURES = 3;
    private static final int STEP_FORCE_AUTH = 4;
    private static final int STEP_SYSTEM_CRISIS = 5;
    private static final int STEP_POLICY = 6;

    /**
     * Set from the first detail string of a 41405 verify response, and null otherwise.
     */
    private String token;
    private FulongFeaturesJson features;
    /**
     * Holds the latest verify payload from either the 20200 or the 31301 verify branch.
     * getVerifyJson returns it.
     */
    private FulongVerifyJson verifyJson;
    private FulongVerifyJson.FulongUserJson user;
    /**
     * Set only when the crisis step gets a successful execution with HTTP 200. getNotificationJson
     * wraps its info.
     */
    private FulongSystemcrisisXML systemCrisis;
    private FulongPolicySRCJson policy;
    /**
     * Replaced from the command JSON when reset-password is valid. Otherwise, a later 20200 verify
     * response clears the existing object in place.
     */
    private FulongRestPassword restPassword;
    private boolean remember;
    private String userName;
    private String password;
    private String host;
    private Integer versionCode;
    private Integer port;
    private boolean useDeviceAuth;
    private String deviceId;
    private String pushToken;
    /**
     * The Builder sets this to true. While it is true, step 0 sends the verify request without the
     * user name, password and remember flag.
     */
    private boolean useFallback;
    /**
     * When null, the policy request is never submitted and getPolicy stays null.
     */
    private FulongPolicySRCJson policyRequest;

    /**
     * These static setters let the nested Builder write the private fields. They store values as
     * given, with no checks.
     */
    static void setPushToken(LoginTask task, String pushToken) {
        task.pushToken = pushToken;
    }

    static void setVersionCode(LoginTask task, Integer versionCode) {
        task.versionCode = versionCode;
    }

    static void setUseDeviceAuth(LoginTask task, boolean useDeviceAuth) {
        task.useDeviceAuth = useDeviceAuth;
    }

    static void setUseFallback(LoginTask task, boolean useFallback) {
        task.useFallback = useFallback;
    }

    static void setPolicyRequest(LoginTask task, FulongPolicySRCJson policyRequest) {
        task.policyRequest = policyRequest;
    }

    static void setPassword(LoginTask task, String password) {
        task.password = password;
    }

    static void setUserName(LoginTask task, String userName) {
        task.userName = userName;
    }

    static void setRemember(LoginTask task, boolean remember) {
        task.remember = remember;
    }

    static void setHost(LoginTask task, String host) {
        task.host = host;
    }

    static void setPort(LoginTask task, Integer port) {
        task.port = port;
    }

    static void setDeviceId(LoginTask task, String deviceId) {
        task.deviceId = deviceId;
    }

    public String getToken() {
        return token;
    }

    public FulongFeaturesJson getFeatures() {
        return features;
    }

    public FulongPolicySRCJson getPolicy() {
        return policy;
    }

    public FulongRestPassword getRestPassword() {
        return restPassword;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns null until a crisis notice has been stored. Each call builds a new
     * FulongNotificationJson from the notice info.
     */
    public FulongNotificationJson getNotificationJson() {
        if (systemCrisis != null) {
            return new FulongNotificationJson(systemCrisis.getInfo());
        }
        return null;
    }

    public FulongVerifyJson.FulongUserJson getUser() {
        return user;
    }

    /**
     * Each with call changes the single task made in the constructor, and build returns that
     * instance without any checks.
     */
    public static class Builder {
        LoginTask task;

        public Builder(FulongContext context, boolean useDeviceAuth) {
            task = new LoginTask(context);
            setUseDeviceAuth(task, useDeviceAuth);
            // Fallback defaults to true, so credentials passed to withCredentials are only sent
            // after withFallback(false).
            setUseFallback(task, true);
        }

        public Builder withPushToken(String pushToken) {
            setPushToken(task, pushToken);
            return this;
        }

        public LoginTask build() {
            return task;
        }

        public Builder withVersionCode(Integer versionCode) {
            setVersionCode(task, versionCode);
            return this;
        }

        public Builder withFallback(boolean useFallback) {
            setUseFallback(task, useFallback);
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

        public Builder withDeviceId(String deviceId) {
            setDeviceId(task, deviceId);
            return this;
        }

        /**
         * Stores user name, password and remember flag together. They reach the server only
         * through the non-fallback verify request at step 0.
         */
        public Builder withCredentials(String user, String password, boolean remember) {
            setUserName(task, user);
            setPassword(task, password);
            setRemember(task, remember);
            return this;
        }
    }

    /**
     * Empty or null host gives null, and a null port gives the host alone. Otherwise host and port
     * are joined with a colon, so h with 8443 gives h:8443.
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
     * Branches on the step and then on the result code. The response code is read only for result
     * code 2, except in the crisis step and in verify's HTTP 500 check. All paths return
     * super.onResult.
     */
    @Override
    protected boolean onResult(int step, BaseApi api, int code, ApiResponse response) {
        switch (step) {
            case STEP_DEVICE_INFO:
                switch (code) {
                    case 2:
                        switch (response.getCode()) {
                            case 20200:
                                // A 20200 device-info response submits the feature request under
                                // STEP_FORCE_AUTH, and that step's handler below stores the
                                // features.
                                submitRequest(STEP_FORCE_AUTH, new FeatureRequest(getConfig()));
                                break;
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
            case STEP_VERIFY:
                switch (code) {
                    case 2:
                        switch (response.getCode()) {
                            case 20200: {
                                FulongVerifyJson verifyJson = (FulongVerifyJson) response.getData();
                                // Reset-password data is taken only when the command JSON exists
                                // and marks the reset as valid. Otherwise, an object kept from an
                                // earlier response is cleared rather than replaced.
                                if (response.getCommandJson() != null && response.getCommandJson().isResetPwdValid()) {
                                    restPassword = response.getCommandJson().getRestPassword();
                                } else {
                                    if (this.restPassword != null)
                                        this.restPassword.clear();
                                }
                                user = verifyJson.getUser();

                                // A null user skips both token saves. The auth token and the JWT
                                // set are each saved only when present.
                                if (user != null) {
                                    if (!StringUtils.isEmpty(user.getAuthToken())) {
                                        getConfig().getAuthManager().save(new AuthToken(getConfig(), user.getAuthToken()));
                                    }
                                    if (user.getJWTTokens() != null) {
                                        getConfig().getAuthManager().save(new JwtToken(getConfig(), user.getJWTTokens().getAccessToken(), user.getJWTTokens().getAccessTokenTTL(), user.getJWTTokens().getRefreshToken(), user.getJWTTokens().getRefreshTokenTTL()));
                                    }
                                }

                                // verifyJson is stored on the 20200 branch and on the 31301
                                // branch.
                                this.verifyJson = verifyJson;

                                // The crisis step's resume path rebuilds this same InitSrc
                                // request, with deviceId as public key and pushToken as AES key.
                                // Both copies must change together.
                                submitRequest(STEP_DEVICE_INFO, new InitSrcRequest.InitSrcRequestBuilder(getConfig())
                                        .setOnPremiseHost(hostAndPort())
                                        .setInfraGenStatus(versionCode)
                                        .setPublicKey(deviceId)
                                        .setAesKey(pushToken)
                                        .build());
                                break;
                            }
                            // Stores the payload but submits nothing further. adjustResultCode
                            // maps 31301 to STATE_XAUTH_REQUIRED.
                            case 31301: {
                                FulongVerifyJson verifyJson = (FulongVerifyJson) response.getData();
                                verifyJson.getXauth();
                                this.verifyJson = verifyJson;
                                break;
                            }
                            // The token is read from the first detail only when the list is
                            // non-empty. adjustResultCode maps 41405 to STATE_ACCOUNT_LOCKED.
                            case 41405:
                                FulongCommandJson commandJson = response.getCommandJson();
                                if (commandJson != null) {
                                    userName = commandJson.get2SVMethod();
                                }
                                if (response.getDetails() != null && response.getDetails().size() > 0) {
                                    token = response.getDetails().get(0);
                                }
                                break;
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
                        // Any result code other than 2 combined with HTTP 500 switches to the
                        // crisis status request. Other failures submit nothing.
                        if (500 == response.getHttpResult()) {
                            submitRequest(STEP_SYSTEM_CRISIS, new BeStatusApi(getConfig()));
                        }
                        break;
                }
                break;
            case STEP_FORCE_AUTH:
                switch (code) {
                    case 2:
                        switch (response.getCode()) {
                            case 20200:
                                // Features are stored before the policy check, so they are kept
                                // even when no policy request is made.
                                features = (FulongFeaturesJson) response.getData();
                                if (policyRequest != null) {
                                    submitRequest(STEP_POLICY, new PolicySrcRequest.PolicySrcRequestBuilder(getConfig(), policyRequest)
                                            .build());
                                }
                                break;
                            // 40422 is not handled here, unlike in the device-info and policy
                            // steps, so it falls to default.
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
            // This case uses the literal 5, which is the value of STEP_SYSTEM_CRISIS. It checks
            // the execution result and HTTP status rather than the result code.
            case 5:
                TaskExecutor.ExecutionResult executorResult = response.getExecutionResult();
                if (executorResult == TaskExecutor.ExecutionResult.HTTP_RESULT_SUCC && response.getHttpResult() == 200) {
                    systemCrisis = (FulongSystemcrisisXML) response.getData();
                    //treat a received crisis notice as a failed execution
                    response.setExecutionResult(TaskExecutor.ExecutionResult.HTTP_RESULT_FAILED);
                } else {
                    // Any other outcome is marked as success, and the chain resumes with the same
                    // InitSrc request the verify step sends.
                    response.setExecutionResult(TaskExecutor.ExecutionResult.HTTP_RESULT_SUCC);
                    submitRequest(STEP_DEVICE_INFO, new InitSrcRequest.InitSrcRequestBuilder(getConfig())
                            .setOnPremiseHost(hostAndPort())
                            .setInfraGenStatus(versionCode)
                            .setPublicKey(deviceId)
                            .setAesKey(pushToken)
                            .build());
                }
                break;
            case STEP_POLICY:
                switch (code) {
                    case 2:
                        switch (response.getCode()) {
                            case 20200:
                                // This is the final link, and nothing further is submitted.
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

        // Step 0 matches no case in the switch and starts the chain. The fallback flag decides
        // whether the stored credentials go with the verify request.
        if (step == 0) {
            if (useFallback) {
                submitRequest(STEP_VERIFY, new UserVerifyApi.
                        UserVerifyBuilder(getConfig(), useDeviceAuth)
                        .build());
            } else {
                submitRequest(STEP_VERIFY, new UserVerifyApi.
                        UserVerifyBuilder(getConfig(), useDeviceAuth)
                        .setSecurity(userName, password, remember)
                        .build());
            }
        }

        return super.onResult(step, api, code, response);
    }

    /**
     * Changes the base result code only when the HTTP status is 200. For example, code 41405
     * becomes STATE_ACCOUNT_LOCKED (33), and 41403 becomes STATE_POLICY_CHECK (35) only when the
     * command JSON marks device auth; otherwise the base code is kept.
     */
    @Override
    protected int adjustResultCode(int baseCode, int httpStatus, int code, ApiResponse response) {
        if (httpStatus != 200) {
            return baseCode;
        }
        switch (code) {
            case 31301:
                return STATE_XAUTH_REQUIRED;
            case 40401:
                return STATE_POLICY_CHECK;
            case 41403:
                if (response.getCommandJson() != null && (response.getCommandJson().isDeviceAuth())) {
                    return STATE_POLICY_CHECK;
                }
                return baseCode;
            case 41405:
                return STATE_ACCOUNT_LOCKED;
            // 41409 maps to STATE_RESET_PASSWORD only with a valid reset command, the same test
            // the verify step uses before reading reset data.
            case 41409:
                if (response.getCommandJson() != null && response.getCommandJson().isResetPwdValid()) {
                    return STATE_RESET_PASSWORD;
                }
                return baseCode;
            case 41407:
                return STATE_COMPLETE;
            default:
                return  baseCode;
        }
    }

    /**
     * The constructor is private, so a task is only created through Builder.
     */
    private LoginTask(FulongContext context) {
        super(context);
    }

    /**
     * Returns null until a 20200 or 31301 verify response has arrived.
     */
    public FulongVerifyJson getVerifyJson() {
        return verifyJson;
    }
}

/*
 * Sends a user verify request with autoLogin fixed to true, and when that request fails with HTTP
 * 500, follows up with a backend status request. Tokens from a successful reply go to the
 * context's auth manager, and getNotification exposes the status info. The status request's
 * outcome is flipped before the base class handles it.
 */
package com.galsario.streamer.portal;

import com.google.common.base.Strings;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.BeStatusApi;
import com.galsario.fulong.api.UserVerifyApi;
import com.galsario.fulong.auth.AuthToken;
import com.galsario.fulong.auth.JwtToken;
import com.galsario.fulong.executor.TaskExecutor;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.xml.FulongSystemcrisisXML;

import java.net.HttpURLConnection;

public class VerifyTask extends FulongTask {
    private final static int REQUEST_VERIFY        = 2;
    private final static int REQUEST_SYSTEMCRISIS  = 4;

    /**
     * Never changed, so every verify request here is built with autoLogin true.
     */
    private boolean autoLogin = true;
    private FulongVerifyJson verifyJson;
    private FulongSystemcrisisXML crisisXml;

    public VerifyTask(FulongContext context) {
        super(context);
    }

    public FulongNotificationJson getNotification() {
        return crisisXml != null ? new FulongNotificationJson(crisisXml.getInfo()) : null;
    }

    public FulongVerifyJson getVerifyJson() {
        return verifyJson;
    }

    @Override
    protected boolean onResult(int requestCode, BaseApi api, int result, ApiResponse response) {
        switch (requestCode) {
            case 0:
                // Request id 0 is the start callback that sends the verify request.
                submitRequest(REQUEST_VERIFY, new UserVerifyApi.UserVerifyBuilder(getConfig(), autoLogin).build());
                break;

            case REQUEST_VERIFY:
                if (result == 2) {
                    switch (response.getCode()) {
                        case 20200:
                            // Tokens are saved only for a non-null user: the auth token when
                            // non-empty and the JWT set when present.
                            verifyJson = (FulongVerifyJson) response.getData();
                            FulongVerifyJson.FulongUserJson user = verifyJson.getUser();

                            if (user != null) {
                                if (!Strings.isNullOrEmpty(user.getAuthToken())) {
                                    getConfig().getAuthManager().save(new AuthToken(getConfig(), user.getAuthToken()));
                                }

                                if (user.getJWTTokens() != null) {
                                    getConfig().getAuthManager().save(new JwtToken(getConfig(),
                                            user.getJWTTokens().getAccessToken(),
                                            user.getJWTTokens().getAccessTokenTTL(),
                                            user.getJWTTokens().getRefreshToken(),
                                            user.getJWTTokens().getRefreshTokenTTL()));
                                }
                            }
                            break;

                        // Keeps the reply's verify data without saving tokens.
                        case 31301:
                            verifyJson = (FulongVerifyJson) response.getData();
                            verifyJson.getXauth();
                            break;

                        // Pause 2000 ms before the base class handles the reply.
                        case 40402:
                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                            sleep(2000);
                            break;
                    }
                } else if (HttpURLConnection.HTTP_INTERNAL_ERROR == response.getHttpResult()) {
                    submitRequest(REQUEST_SYSTEMCRISIS, new BeStatusApi(getConfig()));
                }
                break;

            case REQUEST_SYSTEMCRISIS:
                // Unlike LoginTask, only the HTTP code is checked here, not the execution result.
                // HTTP 200 stores the status and marks the response failed, and anything else
                // marks it succeeded.
                if (HttpURLConnection.HTTP_OK == response.getHttpResult()) {
                    crisisXml = (FulongSystemcrisisXML) response.getData();
                    // override outer result by inner result
                    response.setExecutionResult(TaskExecutor.ExecutionResult.HTTP_RESULT_FAILED);
                } else {
                    // override outer result by inner result
                    response.setExecutionResult(TaskExecutor.ExecutionResult.HTTP_RESULT_SUCC);
                }
                break;
        }

        // The base class sees the execution result after any override above.
        return super.onResult(requestCode, api, result, response);
    }
}

/*
 * Refreshes an account's tokens and reports the outcome through a required Listener, passing the
 * mode back on every callback. In MODE_PRIMARY, step 0 submits a token refresh request as step 1.
 * A 41406 response there either fails directly for an SRS server or falls back to a user verify
 * request with the refresh token as STEP_REFRESH. MODE_SECONDARY goes straight to that verify
 * request. computeResultCode turns the HTTP status and response code into the result code that
 * onResult compares with 2.
 */
package com.galsario.fulong.task;

import androidx.annotation.NonNull;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.TokenRefreshApi;
import com.galsario.fulong.api.UserVerifyApi;
import com.galsario.fulong.json.FulongRefreshToken;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.response.ApiResponse;

public class TokenRefreshTask extends FulongTask {

    private static final int STEP_REFRESH = 2;
    /**
     * A mode other than these two submits nothing at step 0.
     */
    public static final int MODE_PRIMARY = 0;
    public static final int MODE_SECONDARY = 1;
    /**
     * Required, because onResult calls it with no null check. Builder.build rejects a task that
     * has no listener.
     */
    private Listener listener;
    private int mode = MODE_PRIMARY;
    private String account;
    /**
     * The Builder sets this to true and has no method that changes it.
     */
    private boolean deviceAuth;

    static Listener getListener(TokenRefreshTask task) {
        return task.listener;
    }

    static void setMode(TokenRefreshTask task, int mode) {
        task.mode = mode;
    }

    static void setDeviceAuth(TokenRefreshTask task, boolean deviceAuth) {
        task.deviceAuth = deviceAuth;
    }

    static void setListener(TokenRefreshTask task, Listener listener) {
        task.listener = listener;
    }

    static void setAccount(TokenRefreshTask task, String account) {
        task.account = account;
    }

    /**
     * Step 1 is the refresh request and STEP_REFRESH is the verify request. A result code other
     * than 2 calls onNetworkError at step 1 but onCancelled at STEP_REFRESH.
     */
    @Override
    protected boolean onResult(int step, BaseApi api, int resultCode, ApiResponse response) {
        switch (step) {
            case 1:
                if (resultCode == 2) {
                    switch (response.getCode()) {
                        case 20200:
                            FulongRefreshToken body = (FulongRefreshToken) response.getData();
                            listener.onTokenRefreshed(mode, body);
                            break;
                        case 41406:
                            // For server type SRS, this ends in onFailed with no fallback. Any
                            // other type resubmits as a verify request keyed by the account.
                            if (getConfig().getServerType().equals("SRS")) {
                                String details = null;
                                // Details are passed only when the list has at least one entry.
                                // The first entry is used and the rest are ignored.
                                if (!(response.getDetails() == null || response.getDetails().size() <= 0)) {
                                    details = response.getDetails().get(0);
                                }
                                listener.onFailed(mode, details, response.getCode());
                            } else {
                                    submitRequest(STEP_REFRESH, new UserVerifyApi.
                                            UserVerifyBuilder(getConfig(), deviceAuth)
                                            .setRefreshToken(account)
                                            .build());
                            }

                            break;
                    }
                } else {
                    listener.onNetworkError(mode);
                }
                break;
            case STEP_REFRESH:
                if (resultCode == 2) {
                    switch (response.getCode()) {
                        // Response codes not listed in these switches call no listener method.
                        case 20200:
                            FulongVerifyJson verifyJson = (FulongVerifyJson) response.getData();
                            listener.onVerified(mode, verifyJson);
                            break;
                        case 40402:
                        case 41401:
                        case 41403:
                        case 41404:
                        case 41405:
                            String details = null;
                            if (!(response.getDetails() == null || response.getDetails().size() <= 0)) {
                                details = response.getDetails().get(0);
                            }
                            listener.onFailed(mode, details, response.getCode());
                            break;
                    }
                } else {
                    listener.onCancelled(mode);
                }
                break;
        }
        // Both ifs are checked, but mode holds a single value, so at most one request is
        // submitted.
        if (step == 0) {
            if (mode == MODE_PRIMARY) {
                submitRequest(1, new TokenRefreshApi.
                        TokenRefreshBuilder(getConfig(), account).build());
            }
            if (mode == MODE_SECONDARY) {
                submitRequest(STEP_REFRESH, new UserVerifyApi.
                        UserVerifyBuilder(getConfig(), deviceAuth)
                        .setRefreshToken(account)
                        .build());
            }
        }

        return super.onResult(step, api, resultCode, response);
    }

    /**
     * Maps status and code to a result code. Status 200 gives 2 for code 20200 and 3 for 41401,
     * 41403, 41404 or 41409, while other 200 codes fall out of the switch to 8. Status 407 gives
     * 6, 408 gives 7, 500 and 503 give 9, and any other status gives 8; for example, 200 with code
     * 40402 yields 8.
     */
    @Override
    protected int computeResultCode(int httpStatus, int code) {
        switch (httpStatus) {
            case 200:
                switch (code) {
                    case 20200:
                        return 2;
                    case 41401:
                    case 41403:
                    case 41404:
                    case 41409:
                        return 3;
                }
                break;
            case 407:
                return 6;
            case 408:
                return 7;
            case 500:
                return 9;
            case 503:
                return 9;
            default:
                break;
        }
        return 8;
    }

    private TokenRefreshTask(FulongContext context) {
        super(context);
    }

    public interface Listener {

        void onCancelled(int mode);

        void onVerified(int mode, FulongVerifyJson verifyJson);

        void onFailed(int mode, String details, int error_code);

        void onTokenRefreshed(int mode, FulongRefreshToken body);

        void onNetworkError(int mode);
    }

    /**
     * Account is required and device auth starts as true. build throws IllegalArgumentException
     * when no listener was set.
     */
    public static class Builder {
        TokenRefreshTask task;

        public Builder(FulongContext context, @NonNull String account) {
            task = new TokenRefreshTask(context);
            setAccount(task, account);
            setDeviceAuth(task, true);
        }

        /**
         * Accepts any int without checking it against MODE_PRIMARY or MODE_SECONDARY.
         */
        public Builder withMode(int mode) {
            setMode(task, mode);
            return this;
        }

        public TokenRefreshTask build() {
            if (getListener(task) == null) {
                throw new IllegalArgumentException("listener is null");
            }
            return task;
        }

        public Builder withListener(Listener listener) {
            setListener(task, listener);
            return this;
        }
    }
}

/*
 * Builds authentication results on top of ApiResult's integer result code, from a finished login
 * task, a server lookup or an established session. The two failure factories translate their
 * source's own codes into shared result codes and copy error text, error code and certificates.
 * Only the session factory fills the context and auth info. Codes 100 to 102 are defined and named
 * here, and all other codes are named by the parent.
 */
package com.galsario.streamer.portal;

import com.galsario.fulong.FulongContext;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.portal.lookup.LookupError;

import java.security.cert.X509Certificate;

/**
 * create AuthResult from pre-defined error or result
 */
public class AuthResult extends ApiResult {
    public static final int INCOMPLETE_LOGIN_INFO = 100;
    public static final int NOT_FIND_SERVER = 101;
    public static final int LOGGING = 102;

    private AccountInfo account;
    private FulongContext fulongContext;
    private AuthInfo authInfo;

    public AuthResult(int code) {
        super(code);
    }

    public static AuthResult fromTaskResult(int code, String errStr, Integer errCode, X509Certificate[] certificates, AccountInfo account) {
        // map the task result code to the result code
        int result;
        // Example: a task code of 11 becomes result 4, and task codes 4, 8 and 9 all become 2; any
        // code not listed, including 0, becomes -3.
        switch (code) {
            case 3 -> result = 10;
            case 4, 8, 9 -> result = 2;
            case 6 -> result = 7;
            case 7, 15 -> result = 3;
            case 11 -> result = 4;
            case 12 -> result = 6;
            case 13 -> result = 5;
            default -> result = -3;
        }

        AuthResult api = new AuthResult(result);
        api.setErrorStr(errStr);
        api.setErrorCode(errCode);
        api.setCertificates(certificates);
        api.account = account;
        return api;
    }

    public static AuthResult fromLookupResult(int code, LookupError error, AccountInfo account) {
        // map the lookup result code to the result code
        int result;
        // Lookup codes are numbered differently from task codes: lookup code 8 maps to 3 while
        // task code 8 maps to 2, and only -1 leads to NOT_FIND_SERVER (101).
        switch (code) {
            case -1 -> result = AuthResult.NOT_FIND_SERVER;
            case 2, 7 -> result = 2;
            case 3 -> result = 7;
            case 4 -> result = 4;
            case 5 -> result = 6;
            case 6 -> result = 5;
            case 8 -> result = 3;
            default -> result = -3;
        }

        AuthResult api = new AuthResult(result);
        api.account = account;
        // With a null error, only the result code and account are set here.
        if (error != null) {
            api.setErrorCode(error.getErrorCode());
            api.setErrorStr(error.getErrorStr());
            api.setCertificates(error.certificates);
        }

        return api;
    }

    public static AuthResult fromSession(AccountInfo account, FulongContext flContext, AuthInfo authInfo) {
        // Result 0 is the code that RetryingLoginController forwards before it stops retrying;
        // context and auth info stay null on the other factory paths.
        AuthResult api = new AuthResult(0);
        api.account = account;
        api.fulongContext = flContext;
        api.authInfo = authInfo;
        return api;
    }

    @Override
    public String getResultName() {
        switch (result) {
            case INCOMPLETE_LOGIN_INFO -> {return "INCOMPLETE_LOGIN_INFO";}
            case NOT_FIND_SERVER -> {return "NOT_FIND_SERVER";}
            case LOGGING -> {return "LOGGING";}
            default -> {return super.getResultName();}
        }
    }

    public AccountInfo getAccount() {
        return account;
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public FulongContext getFulongContext() {
        return fulongContext;
    }

    @Override
    public String toString() {
        return super.toString() + " AuthResult{" +
                "account=" + account +
                ", flContext=" + fulongContext +
                ", authInfo=" + authInfo +
                '}';
    }
}
